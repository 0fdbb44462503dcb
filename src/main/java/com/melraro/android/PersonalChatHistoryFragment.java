/*
 * Shows the current user's conversation list, with one row per one-to-one partner or group and the
 * newest first. queryCursor runs a grouped SQL union on a background thread and hands the result
 * to the CursorAdapter built in onCreateView. Each bindView call then runs its own queries to fill
 * in the row's latest message, unread marker, name, icon and time. The host activity must be a
 * MasterChatHistoryActivity, because its user index and name are read for the queries and for the
 * chat intent. Tapping a row opens ChatActivity for that conversation.
 */
package com.melraro.android;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.lnas.babyonline.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PersonalChatHistoryFragment extends ListFragment {

	/**
	 * Holds the conversation rows from queryCursor, stays null when the query finds no rows, and
	 * is closed in onDestroy.
	 */
	private Cursor mCursor;
	private AsyncTask<Void, Integer, Integer> mTask;

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_list, container, false);

		// The adapter is built with mCursor, which is still null on first creation; the real
		// cursor arrives later through changeCursor in onPostExecute.
		CursorAdapter ca = new CursorAdapter(getActivity(), mCursor, false) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(getActivity()).inflate(
						R.layout.fragment_chat_history_item, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				String sql;
				// These are declared outside the try so the finally block can close whichever of
				// them were opened, even if a lookup throws partway through.
				Cursor person_cursor = null;
				Cursor sms = null;
				try {

				int endpoint_idx = cursor.getInt(cursor
						.getColumnIndex("endpoint"));

				boolean is_sender = cursor.getInt(cursor.getColumnIndex(
						"sender")) == 1;

				int group_idx = cursor
						.getInt(cursor.getColumnIndex("group_index"));

				// A group_index of -1 marks a one-to-one message; any other value names a group.
				boolean is_group_message = !(group_idx == -1);
				
				// Picks a query for the single newest chat row of this conversation. The four
				// cases differ in which column is matched against endpoint and whether the current
				// user's own messages are kept or excluded.
				if (is_sender) {
					if (!is_group_message) {
						// 单聊 发送人
						sql = String
								.format("select * from chat where %s = %d and %s =-1 ORDER BY sendtime desc limit 1;",
										"sender_user_index",
										endpoint_idx, "group_index");
					} else {
						// 聊天室 发送人

						sql = String
								.format("select * from chat where %s = %d and %s != %d ORDER BY sendtime desc limit 1;",
										"group_index",
										endpoint_idx,"sender_user_index",
										((MasterChatHistoryActivity) getActivity()).mUserIndex);
					}
				} else {
					if (!is_group_message) {
						// 单聊 接收人
						sql = String
								.format("select * from chat where %s = %d and %s =-1 ORDER BY sendtime desc limit 1;",
										"receiver_user_index",
										endpoint_idx, "group_index");
					} else {
						// Matches only the messages the current user sent to this group.
						sql = String
								.format("select * from chat where %s = %d and %s = %d ORDER BY sendtime desc limit 1;",
										"group_index",
										endpoint_idx,"sender_user_index",
										((MasterChatHistoryActivity) getActivity()).mUserIndex);
					}
				}

				// Any row returned means at least one message in this conversation has a status
				// other than 1, and that turns on the new-message marker below.
				String query_read_state_sql;

				if (is_group_message) {
					query_read_state_sql = String
							.format("select 1 from chat where %s = %d and %s != %d and status != 1;",
									"group_index", endpoint_idx,"sender_user_index",
									((MasterChatHistoryActivity) getActivity()).mUserIndex);
				} else {
					query_read_state_sql = String
							.format("select 1 from chat where %s = %d and %s =-1 and status != 1;",
									"sender_user_index",
									endpoint_idx, "group_index");
				}

				Log.i("SQL", sql);

				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

				sms = db.rawQuery(sql, null);
				// The list rows were built from chat rows, so this lookup is expected to find one;
				// the content, time and names read next come from it.
				sms.moveToFirst();

				String content = sms.getString(sms.getColumnIndex("content"));
				String sendtime = sms.getString(sms.getColumnIndex("sendtime"));

				TextView from = (TextView) view
						.findViewById(R.id.home_item_topic_user_name);

				if (!is_group_message) {
					from.setText(sms.getString(sms
							.getColumnIndex(is_sender ? "sender_user_name"
									: "receiver_user_name")));
				} else {
					if (is_sender) {
						from.setText(sms.getString(sms
								.getColumnIndex("sender_user_name")));
					} else {
						from.setText("群聊");
					}
				}

				TextView text = (TextView) view.findViewById(R.id.home_item_text);
				text.setText(content);

				Cursor read_state_cursor = db.rawQuery(
						query_read_state_sql, null);

				// moveToFirst is true only when a matching row exists, so an empty result hides
				// the marker; INVISIBLE keeps the marker's space in the layout.
				if (read_state_cursor.moveToFirst()) {
					view.findViewById(R.id.chat_item_message_new)
							.setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.chat_item_message_new)
							.setVisibility(View.INVISIBLE);
				}

				read_state_cursor.close();

				ImageView image = (ImageView) view
						.findViewById(R.id.home_item_topic_user_icon);

				// For one-to-one chats, the person table's name replaces the name set above. If no
				// person row exists, the partner's name from the message and the default icon are used.
				if (!is_group_message) {

					String format = String.format(
							"select %s,%s from %s where %s = %d", "photourl",
							"name", "person", "my_index",
							endpoint_idx);

					person_cursor = db.rawQuery(format, null);

					if (person_cursor.moveToFirst()) {

						String photo = person_cursor.getString(person_cursor
								.getColumnIndex("photourl"));

						from.setText(person_cursor.getString(person_cursor
								.getColumnIndex("name")));

						// An empty or null photourl leaves the image view unchanged and keeps the
						// person-table name set above.
						if (!TextUtils.isEmpty(photo)) {
							Picasso p = Picasso.with(getActivity());
							p.load(App.decodeUrl(photo))
									.resizeDimen(
											R.dimen.chat_history_item_icon_size,
											R.dimen.chat_history_item_icon_size)
									.into(image);
						}
					} else {
						String sender_name = sms.getString(sms
								.getColumnIndex(is_sender ? "sender_user_name" : "receiver_user_name"));

						from.setText(sender_name);
						image.setImageResource(R.drawable.ic_user);
					}

				} else {

					if (is_sender) {
						int send_user_idx = sms.getInt(sms
								.getColumnIndex("sender_user_index"));

						String format = String.format(
								"select %s,%s from %s where %s = %d",
								"photourl", "name", "person",
								"my_index", send_user_idx);

						person_cursor = db.rawQuery(format, null);

					} else {
						String format = String.format(
								"select %s,%s from %s where %s = %d",
								"photourl", "name", "person",
								"my_index",
								((MasterChatHistoryActivity) getActivity()).mUserIndex);

						person_cursor = db.rawQuery(format, null);
					}

					// Group rows always show the group icon.
					image.setImageResource(R.drawable.ic_group);
				}

				TextView send_time = (TextView) view
						.findViewById(R.id.home_item_sendtime);
				send_time.setText(sendtime);

				// The stored sendtime is expected in this pattern. Text that does not parse falls
				// to the catch, which shows News.getCurrentDateTime() instead.
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

				try {

					Calendar now = Calendar.getInstance();

					Date d = null;
					d = df.parse(sendtime);
					Calendar cca = Calendar.getInstance();
					cca.setTime(d);

					// messages from today show only the time
					if (cca.get(Calendar.YEAR) == now.get(Calendar.YEAR)
							&& cca.get(Calendar.MONTH) == now
									.get(Calendar.MONTH)
							&& cca.get(Calendar.DAY_OF_MONTH) == now
									.get(Calendar.DAY_OF_MONTH)) {
						// For example, a message sent today at 08:05:30 is labelled 08:05:30,
						// while a message from any other day keeps its full stored string.
						df = new SimpleDateFormat("HH:mm:ss",
								Locale.getDefault());
						sendtime = df.format(d);

					}
					send_time.setText(sendtime);

				} catch (ParseException e) {
					e.printStackTrace();
					send_time.setText(News.getCurrentDateTime());
				}
				} finally {
					// Closing both lookup cursors on every bind matters, because bindView runs
					// each time a row scrolls into view.
					if(person_cursor != null) {
						person_cursor.close();
					}
					
					if(sms != null) {
						sms.close();
					}
				}
			}
		};
		setListAdapter(ca);

		// This is called after setListAdapter because onPostExecute casts getListAdapter to
		// CursorAdapter.
		queryCursor();

		return rootView;
	}

	@Override
	public void onDestroy() {
		// The cursor last handed to the adapter is closed here and set to null, so the fragment
		// keeps no closed cursor.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}

	/**
	 * Four selects are combined. endpoint is the other user for one-to-one chats and the group
	 * index for group chats. Grouping by endpoint and group_index collapses each conversation to one
	 * row, and all four placeholders take the current user's index.
	 */
	public void queryCursor() {

		// The query runs off the main thread. mCursor is assigned in doInBackground and read in
		// onPostExecute, which runs on the main thread.
		mTask = new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Void... arg0) {

				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

				// Each select tags its rows with sender 1 or 0 and an endpoint column; bindView
				// and onListItemClick read these columns back by name.
				StringBuilder sb = new StringBuilder();
				
				
				
				// max(sendtime) keeps each conversation's newest message as its row.
				sb.append("select *, max(sendtime) from (")
				.append("select _id,1 as sender,sendtime,sender_user_index as endpoint ,group_index from chat where sender_user_index != ? and group_index = -1 UNION ")
				.append("select _id, 0 as sender,sendtime, receiver_user_index as endpoint ,group_index from chat where receiver_user_index != ? and group_index = -1 UNION ")
				//接收者是群，用户接收群消息
				.append("select _id,1 as sender,sendtime,group_index as endpoint ,group_index from chat where sender_user_index != ? and group_index != -1 UNION ")
				//用户发送的群消息
				.append("select _id, 0 as sender,sendtime, group_index as endpoint ,group_index from chat where sender_user_index = ? and group_index != -1")
				.append(")group by endpoint, group_index ORDER BY sendtime desc");

				
				
				String index = String.valueOf(((MasterChatHistoryActivity) getActivity()).mUserIndex);
				Cursor cursor = db
						.rawQuery(
								sb.toString(),
								new String[] { index,index,index,index });
				
				// An empty result leaves mCursor as it was, which is null on the first call, so
				// the empty-text branch below shows.
				if (cursor.moveToFirst()) {
					mCursor = cursor;
				}

				// The result is always 0, so onPostExecute always updates the adapter.
				return 0;
			}

			protected void onPostExecute(Integer integer) {
				super.onPostExecute(integer);
				if (integer == 0) {
					CursorAdapter adapter = (CursorAdapter) getListAdapter();
					// CursorAdapter.changeCursor also closes the cursor it replaces.
					adapter.changeCursor(mCursor);

					if (mCursor == null || mCursor.getCount() == 0) {
						TextView emptyText = (TextView) rootView
								.findViewById(R.id.empty_desc_text);
						emptyText.setText("没有聊天记录");
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The item is the adapter's cursor moved to this position, so its columns are the ones
		// produced by queryCursor's union.
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		
		boolean is_sender = cursor.getInt(cursor.getColumnIndex("sender")) == 1;
		
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		int endpoint_idx = cursor.getInt(cursor.getColumnIndex("endpoint"));
		
		intent.putExtra("sender_id", endpoint_idx);
		// A group_index of -1 means a one-to-one chat, so any other value sets the group flag to
		// true.
		intent.putExtra("extra_group_chat", cursor.getInt(cursor.getColumnIndex("group_index")) == -1 ? false : true);
		intent.putExtra("extra_user_index", ((MasterChatHistoryActivity) getActivity()).mUserIndex);
		intent.putExtra("my_name", ((MasterChatHistoryActivity) getActivity()).mUserName);

		TextView t = (TextView) v.findViewById(R.id.home_item_text);

		// Recolours the tapped row's message text at once, without waiting for the list to rebind.
		t.setTextColor(getResources().getColor(R.color.textColorforItemTitle));

		// The chat is started from the activity rather than the fragment, so the result is
		// delivered to the activity's onActivityResult with REQUEST_CHAT.
		getActivity().startActivityForResult(intent, MasterChatHistoryActivity.REQUEST_CHAT);
	}

}
