/*
 * Lists expert lectures in a RecyclerView from a cursor over the local lecture table, and opens a
 * live-view screen for the tapped lecture. The base class drives loading. It passes doLoadLocal's
 * cursor to doneLoadLocal. doLoadRemote fetches the lecture list from the server, stores it with
 * BabyOnlineSQLiteOpenHelper.insert and queries the table again, and its cursor goes to
 * doneLoadRemote. mCursor is the shared state: the load callbacks replace it, and onBindViewHolder
 * and onClick read rows from it.
 */
package com.melraro.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Lecture;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LectureRoomActivity extends CursorRecyclerActivity
	implements View.OnClickListener
{
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mRecycler.setHasFixedSize(true);
	}
	@Override
	protected Object doLoadLocal()
	{
		return queryLocalCursor();
	}

	/**
	 * Queries every column and row of the lecture table with no filter or ordering. It serves both
	 * the first local load and the re-read after a remote insert.
	 */
	private Object queryLocalCursor()
	{
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		return db.query("lecture", null, null, null, null, null, null);
	}

	@Override
	protected void doneLoadLocal(Object value)
	{
		super.doneLoadLocal(value);
		Cursor c = (Cursor)value;
		// An empty table leaves mCursor as it was, closes the empty cursor and shows a waiting
		// message while the remote load runs.
		if(c.moveToFirst())
		{
			mCursor = c;
			mRecycler.getAdapter().notifyDataSetChanged();
			setEmptyText(null);
		}
		else
		{
			c.close();
			setEmptyText("正在获取专家讲坛...");
		}
	}

	/**
	 * A null value means the fetch, the parse or the insert produced nothing, so the message
	 * depends on whether an earlier local load left rows to show. A non-null cursor replaces
	 * mCursor, and the cursor held before is closed first.
	 */
	@Override
	protected void doneLoadRemote(Object value)
	{
		super.doneLoadRemote(value);
		if(value != null)
		{
			if(mCursor != null)
			{
				mCursor.close();
			}
			mCursor = (Cursor)value;
			mRecycler.getAdapter().notifyDataSetChanged();
		}
		else if(getItemCount() == 0)
		{
			setEmptyText("暂时没有获取到讲坛");
		}
		else
		{
			setEmptyText(null);
		}
	}

	/**
	 * Returns a new cursor only when getCommonInfo gives 0 and insert stores more than zero rows
	 * from the expertforums array. A non-zero result, a JSONException or zero inserted rows gives
	 * null. content is a one-slot array whose response is read back as content[0] after the call.
	 */
	@Override
	protected Object doLoadRemote(Object[] params)
	{
		try
		{
			JSONObject[] content = new JSONObject[1];
			int result = WebHelper.getCommonInfo(getApplicationContext(), content, "query_expert_forum");
			if(result == 0 && BabyOnlineSQLiteOpenHelper.insert(this, Lecture.class, content[0].getJSONArray("expertforums")) > 0)
			{
				return queryLocalCursor();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			App.logException(e);
		}
		return null;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new LectureRoomViewHolder(LayoutInflater.from(this).inflate(R.layout.lecture_room_item, parent, false));
	}

	/**
	 * The holder found through the view tag carries the adapter position saved at bind time, and
	 * the cursor is moved there. The row's title, puid, idx and icvs2 columns, plus _id and
	 * my_index, go as extras to LectureRoomLivingActivity.
	 */
	@Override
	public void onClick(View v)
	{
		LectureRoomViewHolder lrvh = (LectureRoomViewHolder)v.getTag();
		Cursor c = mCursor;
		c.moveToPosition(lrvh.mPosition);

		//Start activity
		Intent intent = new Intent(LectureRoomActivity.this, LectureRoomLivingActivity.class);
		intent.putExtra("key_camera", c.getString(c.getColumnIndex("title")));

		intent.putExtra("extra_puid", c.getString(c.getColumnIndex("puid")));
		intent.putExtra("extra_res_idx", c.getInt(c.getColumnIndex("idx")));
		intent.putExtra("icvs2_host", c.getString(c.getColumnIndex("icvs2_host")));
		intent.putExtra("icvs2_port", c.getInt(c.getColumnIndex("icvs2_port")));
		intent.putExtra("icvs2_ep", c.getString(c.getColumnIndex("icvs2_epid")));
		intent.putExtra("icvs2_id", c.getString(c.getColumnIndex("icvs2_id")));
		intent.putExtra("icvs2_password", c.getString(c.getColumnIndex("icvs2_password")));

		intent.putExtra("_id", mCursor.getInt(mCursor.getColumnIndex("_id")));
		intent.putExtra("my_index", mCursor.getInt(mCursor.getColumnIndex("my_index")));
		startActivity(intent);
	}

	/**
	 * Nothing here moves mCursor: the three columns are read from whatever row it is on once
	 * super.onBindViewHolder returns. The position is stored on the holder so onClick can find the
	 * same row later.
	 */
	@Override
	protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		super.onBindViewHolder(viewHolder, position);
		LectureRoomViewHolder lrvh = (LectureRoomViewHolder)viewHolder;
		lrvh.mPosition = position;

		lrvh.mOpenTimeText.setText(mCursor.getString(mCursor.getColumnIndex("starttime")));
		lrvh.mNameText.setText(mCursor.getString(mCursor.getColumnIndex("title")));
		lrvh.mDescText.setText(mCursor.getString(mCursor.getColumnIndex("description")));
	}

	/**
	 * Holds the three text views of one lecture_room_item row. The constructor registers the
	 * activity as the click listener and tags the item view with the holder, which lets onClick
	 * reach mPosition.
	 */
	class LectureRoomViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView mNameText;
		public final TextView mDescText;
		public final TextView mOpenTimeText;
		public int mPosition;

		public LectureRoomViewHolder(View itemView)
		{
			super(itemView);
			mNameText = (TextView)itemView.findViewById(android.R.id.text1);
			mDescText = (TextView)itemView.findViewById(android.R.id.text2);
			mOpenTimeText = (TextView)itemView.findViewById(R.id.lecture_room_start_time);
			itemView.setOnClickListener(LectureRoomActivity.this);
			itemView.setTag(this);
		}
	}
}
