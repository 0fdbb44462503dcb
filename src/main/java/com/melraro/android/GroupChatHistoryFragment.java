/*
 * Lists every row of the local grade table and opens the group chat of the class that is tapped.
 * onCreateView sets a CursorAdapter and starts queryCursor, which runs the query on a background
 * thread and hands the cursor to the adapter in onPostExecute, or shows the no-class text when
 * there are no rows. A tap sends the class index plus the user index and name from the hosting
 * MasterChatHistoryActivity, so the fragment must be hosted by that activity.
 */
package com.melraro.android;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

/**班级群聊列表*/
public class GroupChatHistoryFragment extends ListFragment{

	private AsyncTask<Void, Integer, Integer> mTask;
	/**
	 * Owned by this fragment and closed in onDestroy.
	 */
	private Cursor mCursor;
	View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_list, container,false);
		// mCursor is still null on a first creation, so the list starts empty until the query
		// result is swapped in.
		CursorAdapter adapter = new CursorAdapter(getActivity(), mCursor, false) {
			
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat_history_item, parent, false);
			}
			
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				 Cursor localC = null;boolean localCursorOpened = false;
				 Cursor remoteC = null;boolean remoteCursorOpened = false;
				try { 
                 final TextView titleView = (TextView)view.findViewById(R.id.home_item_topic_user_name);
                 // Rows show only the class name with a fixed grade icon; the message text and
                 // time views are hidden.
                 titleView.setText(cursor.getString(cursor.getColumnIndex("name")));
                 ImageView iconview = (ImageView) view.findViewById(R.id.home_item_topic_user_icon);
				 iconview.setImageResource(R.drawable.ic_grade);
                 final TextView tv = (TextView)view.findViewById(R.id.home_item_text);
                 tv.setVisibility(View.INVISIBLE);
                 final TextView timeView = (TextView)view.findViewById(R.id.home_item_sendtime);
                 timeView.setVisibility(View.INVISIBLE);
				}finally {
					if(localCursorOpened) {
						localC.close();
						localC = null;
						localCursorOpened = false;
					}
					if(remoteCursorOpened) {
						remoteC.close();
						remoteC = null;
						remoteCursorOpened = false;
					}
				}
			}
		};
		
		setListAdapter(adapter);
		queryCursor();
		return rootView;
	}
	@Override
	public void onDestroy() {
		if(mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}

	/**查询班级表*/
	public void queryCursor() {
		mTask = new AsyncTask <Void, Integer, Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				String sql = "";
		        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		        
		        // Produces select * from (grade), so every class row is read.
		        sql = String.format(
		    			 "select * from (%s)",   		 			
		     			 "grade"
		     			 );
		        
		        Cursor c = db.rawQuery(sql, null);
		        // With no rows mCursor keeps its earlier value, null on a first run, which leads
		        // to the no-class text.
		        if(!c.moveToFirst()) {
		        	c.close();
		        	c = null;
		        }else {
		        	mCursor = c;
		        }
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result.intValue() == 0) {
					CursorAdapter adapter =(CursorAdapter)getListAdapter();
					// changeCursor closes any previous cursor, which is why onDestroy needs to
					// close only the current one.
					adapter.changeCursor(mCursor);
					if(mCursor == null || mCursor.getCount() == 0) {
						TextView tv = (TextView) rootView.findViewById(R.id.empty_desc_text);
						tv.setText("没有班级");
					}
				}
			}
		};
		// The thread pool lets this query run alongside other tasks instead of waiting on the
		// serial executor.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter's cursor comes back already moved to the tapped row.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		Intent i = new Intent(getActivity(), ChatActivity.class);
		final int classIndex = c.getInt(c.getColumnIndex("class_index"));
		i.putExtra("sender_id", classIndex);
		i.putExtra("extra_group_chat", true);
		i.putExtra("extra_user_index", ((MasterChatHistoryActivity)getActivity()).mUserIndex);
		i.putExtra("my_name", ((MasterChatHistoryActivity)getActivity()).mUserName);
		
		TextView text = (TextView) v.findViewById(R.id.home_item_text);
		text.setTextColor(getResources().getColor(R.color.textColorforItemTitle));
	
		// Started through the activity so the result returns to MasterChatHistoryActivity under
		// REQUEST_CHAT.
		getActivity().startActivityForResult(i, MasterChatHistoryActivity.REQUEST_CHAT);
	}
}
