/*
 * Lists one row per conversation of the signed-in user, read from the local chat table, and opens
 * that conversation when a row is tapped. onCreate parses the user from the "extra_user_info"
 * extra and installs a CursorAdapter. It then calls queryCursor, which runs the grouping query on
 * a background thread and hands the cursor to the adapter in onPostExecute. For each visible row,
 * bindView runs more queries on the same database to get the newest message, the unread state and
 * the partner's name and photo. The list reloads on an "action-received-message" local broadcast
 * and whenever ChatActivity returns RESULT_OK.
 */
package com.melraro.android;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.lnas.babyonline.R;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryActivity extends ListActivity {
    /**
     * Request code for ChatActivity; onActivityResult reloads the list only for this code combined
     * with RESULT_OK.
     */
    public static final int REQUEST_CHAT = 0x1200;

    private JSONObject mUserInfo;
    private String mUserName;
    /**
     * This user's index, bound into all four placeholders of the conversation query and compared
     * against sender_user_index in the group row queries.
     */
    private int mUserIndex;
    /**
     * Conversation cursor. It is written on the background thread in queryCursor, handed to the
     * adapter on the UI thread in onPostExecute and closed in onDestroy.
     */
    private Cursor mCursor;

    private BroadcastReceiver mReceiver;

    /**
     * Log tag for the per-row SQL printed in bindView.
     */
    private static final String TAG = "SQL";
    private AsyncTask<Void,Integer,Integer> mTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list);

        // If the extra is missing or empty, or its JSON lacks an int "index" or a string "name",
        // the activity finishes; each return keeps the rest of onCreate from running without a
        // user.
        String user_info = getIntent().getStringExtra("extra_user_info");
        if (TextUtils.isEmpty(user_info)) {
            finish();
            return;
        }
        try {
            mUserInfo = new JSONObject(user_info);
            mUserIndex = mUserInfo.getInt("index");
            mUserName = mUserInfo.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
            App.logException(e);

            finish();
            return;
        }


        getActionBar().setDisplayHomeAsUpEnabled(true);

        // mCursor is still null here, so the adapter starts empty and queryCursor supplies rows
        // later through changeCursor; false turns off auto-requery.
        CursorAdapter adapter = new CursorAdapter(this, mCursor, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(ChatHistoryActivity.this).inflate(R.layout.fragment_chat_history_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                Cursor whois = null;
                Cursor chatmessage = null;
                try {

                    // endpoint is the partner's user index for one-to-one rows and the group index
                    // for group rows; sender is the 1/0 flag set by the UNION branch.
                    int sender_index = cursor.getInt(cursor.getColumnIndex("endpoint"));
                    final boolean is_sender = cursor.getInt(cursor.getColumnIndex("sender")) == 1;
                    int group_index = cursor.getInt(cursor.getColumnIndex("group_index"));
                    boolean is_group = group_index != -1;

                    String sql = "";
                    // Example: a one-to-one row with endpoint 7 and sender 1 builds "select * from
                    // chat where sender_user_index = 7 and group_index =-1 ORDER BY sendtime desc
                    // limit 1;", the newest message from user 7. For group rows, sender 1 selects
                    // the newest message from another member, and sender 0 the newest from this
                    // user.
                    if (is_sender) {
                        if (!is_group) {
                            sql = String.format("select * from chat where %s = %d and %s =-1 ORDER BY sendtime desc limit 1;", "sender_user_index", sender_index, "group_index");
                        } else {
                            sql = String.format("select * from chat where %s = %d and %s != %d ORDER BY sendtime desc limit 1;", "group_index", sender_index, "sender_user_index", mUserIndex);
                        }
                    } else {
                        if (!is_group) {
                            sql = String.format("select * from chat where %s = %d and %s =-1 ORDER BY sendtime desc limit 1;", "receiver_user_index", sender_index, "group_index");
                        } else {
                            sql = String.format("select * from chat where %s = %d and %s = %d ORDER BY sendtime desc limit 1;", "group_index", sender_index, "sender_user_index", mUserIndex);
                        }
                    }
                    // Unread test: any message whose status is not 1, sent by another member in
                    // the group, or sent by the partner in a one-to-one chat.
                    String cmdSql;
                    if (is_group) {
                        cmdSql = String.format("select 1 from chat where %s = %d and %s != %d and status != 1;", "group_index", sender_index, "sender_user_index", mUserIndex);
                    } else {
                        cmdSql = String.format("select 1 from chat where %s = %d and %s =-1 and status != 1;", "sender_user_index", sender_index, "group_index");
                    }
                    Log.i(TAG, sql);
                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                    chatmessage = db.rawQuery(sql, null);
                    chatmessage.moveToFirst();
                    String chat_content = chatmessage.getString(chatmessage.getColumnIndex("content"));
                    String sendtime = chatmessage.getString(chatmessage.getColumnIndex("sendtime"));

                    TextView tvMsgBody = (TextView) view.findViewById(R.id.home_item_text);

                    TextView user_name = (TextView) view.findViewById(R.id.home_item_topic_user_name);
                    // One-to-one rows show the partner's name, read from the sender column when
                    // the partner sent the message and from the receiver column otherwise. Group
                    // rows show the member who sent the newest message, or a fixed group label
                    // when this user sent it.
                    if (!is_group) {
                        user_name.setText(chatmessage.getString(chatmessage.getColumnIndex(is_sender ? "sender_user_name" : "receiver_user_name")));
                    } else {
                        if (is_sender) {

                            user_name.setText(chatmessage.getString(chatmessage.getColumnIndex("sender_user_name")));
                        } else {
                            user_name.setText("群聊");
                        }
                    }

                    SpannableString chat ;

                    chat = new SpannableString(chat_content);

                    // Both the raw content and a SpannableString of it go to TheApp.handler, and
                    // its return value is the text the row displays.
                    tvMsgBody.setText(TheApp.handler(getApplicationContext(), tvMsgBody, chat_content, chat));

                    // show the "new" marker while unread messages remain
                    Cursor read_state_cursor = db.rawQuery(cmdSql, null);
                    // moveToFirst succeeds only if at least one unread row exists; INVISIBLE
                    // rather than GONE keeps the marker's space so the row layout does not shift.
                    if (read_state_cursor.moveToFirst()) {
                        view.findViewById(R.id.chat_item_message_new).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.chat_item_message_new).setVisibility(View.INVISIBLE);
                    }
                    read_state_cursor.close();


                    ImageView user_photo = (ImageView) view.findViewById(R.id.home_item_topic_user_icon);
                    if (!is_group) {
                        // A person found by my_index supplies the name and, if its URL is
                        // non-empty, the photo. Otherwise the partner's name from the message and
                        // the default icon are used.
                        String cmd = String.format("select %s,%s from %s where %s = %d", "photourl", "name", "person", "my_index", sender_index);
                        whois = db.rawQuery(cmd, null);
                        if (whois.moveToFirst()) {

                            String photoUrl = whois.getString(whois.getColumnIndex("photourl"));
                            // The name stored for the person replaces the name set from the
                            // message above.
                            user_name.setText(whois.getString(whois.getColumnIndex("name")));
                            if (!TextUtils.isEmpty(photoUrl)) {
                                // The stored URL goes through App.decodeUrl, and the image is
                                // resized to the item icon dimension in both width and height.
                                Picasso.with(ChatHistoryActivity.this).load(App.decodeUrl(photoUrl))
                                        .resizeDimen(R.dimen.chat_history_item_icon_size, R.dimen.chat_history_item_icon_size).into(user_photo);
                            }
                        } else {
                            String sender_user_name = chatmessage.getString(chatmessage.getColumnIndex(is_sender ? "sender_user_name" : "receiver_user_name"));

                            user_name.setText(sender_user_name);
                            user_photo.setImageResource(R.drawable.ic_user);

                        }
                    } else {
                        // Group rows always show the group icon; the person lookup targets the
                        // member who sent the newest message, or this user.
                        if (is_sender) {
                            int user_index = chatmessage.getInt(chatmessage.getColumnIndex("sender_user_index"));
                            String cmd = String.format("select %s,%s from %s where %s = %d", "photourl", "name", "person", "my_index",
                                    user_index);
                            whois = db.rawQuery(cmd, null);

                        } else {
                            String cmd = String.format("select %s,%s from %s where %s = %d", "photourl", "name", "person", "my_index",
                                    mUserIndex);
                            whois = db.rawQuery(cmd, null);
                        }


                        user_photo.setImageResource(R.drawable.ic_group);
                    }

                    TextView tvDate =  (TextView) view.findViewById(R.id.home_item_sendtime);
                    tvDate.setText(sendtime);

                    // A sendtime from today is cut to its time part, so a stored "yyyy-MM-dd
                    // 14:05:09" shows as 14:05:09; older messages keep the full stored string.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Calendar today = Calendar.getInstance();
                        Date date = format.parse(sendtime);
                        Calendar source = Calendar.getInstance();
                        source.setTime(date);
                        if (source.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                                && source.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                                && source.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                            sendtime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
                        }
                        tvDate.setText(sendtime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        tvDate.setText(News.getCurrentDateTime());
                    }
                } finally {
                    // Closes the message cursor and the person cursor even when a lookup throws
                    // partway through binding.
                    if (whois != null)
                        whois.close();
                    if (chatmessage != null) {
                        chatmessage.close();
                    }
                }
            }
        };
        setListAdapter(adapter);

        queryCursor();

        // Reloads the list when a message arrives; registered with LocalBroadcastManager, so only
        // in-process broadcasts reach it, and unregistered in onDestroy.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action-received-message")) {
                    queryCursor();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("action-received-message");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking; onPause pairs with this by calling MobclickAgent.onPause before
        // super.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }


    /**
     * Four UNION branches cover one-to-one chats, where this user is not the sender (sender=1) or
     * not the receiver (sender=0), and group chats from other members (sender=1) or from this user
     * (sender=0). Grouping by endpoint and group_index leaves one row per conversation, its newest
     * message.
     */
    private void queryCursor() {
        // Runs on THREAD_POOL_EXECUTOR, so several loads can overlap; mTask refers to the most
        // recently started one.
        mTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                StringBuilder sbSQl = new StringBuilder();
                // With max(sendtime) in a grouped query, SQLite takes the bare columns from the
                // row holding the maximum, so each conversation carries its newest message's _id,
                // sender flag and sendtime. CursorAdapter needs the _id column.
                sbSQl.append("select *, max(sendtime) from (")
                        .append("select _id,1 as sender,sendtime,sender_user_index as endpoint ,group_index from chat where sender_user_index != ? and group_index = -1 UNION ")
                        .append("select _id, 0 as sender,sendtime, receiver_user_index as endpoint ,group_index from chat where receiver_user_index != ? and group_index = -1 UNION ")
                        .append("select _id,1 as sender,sendtime,group_index as endpoint ,group_index from chat where sender_user_index != ? and group_index != -1 UNION ")
                        .append("select _id, 0 as sender,sendtime, group_index as endpoint ,group_index from chat where sender_user_index = ? and group_index != -1")
                        .append(")group by endpoint, group_index ORDER BY sendtime desc");
                String idx_string = String.valueOf(mUserIndex);
                Cursor cursor = db.rawQuery(sbSQl.toString(), new String[]{idx_string, idx_string, idx_string, idx_string});
                // mCursor is replaced only when the result has at least one row; an empty result
                // leaves the field as it was. doInBackground always returns 0, so onPostExecute
                // always rebinds.
                if (cursor.moveToFirst()) {
                    mCursor = cursor;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                if (integer == 0) {
                    CursorAdapter adapter = (CursorAdapter) getListAdapter();
                    // changeCursor closes the cursor it replaces.
                    adapter.changeCursor(mCursor);
                    // With no conversations, the empty view's text is set to its "no chat history"
                    // message.
                    if (mCursor == null || mCursor.getCount() == 0) {
                        ((TextView) findViewById(R.id.empty_desc_text)).setText("没有聊天记录");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The tapped item is the adapter's cursor moved to that row, so its columns can be read
        // directly.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        final boolean is_sender = cursor.getInt(cursor.getColumnIndex("sender")) == 1;
        Intent intent = new Intent(this, ChatActivity.class);
        int sender_id = cursor.getInt(cursor.getColumnIndex("endpoint"));
        intent.putExtra("sender_id", sender_id);
        // The chat is a group chat whenever group_index is not -1; sender_id then carries the
        // group index instead of a user index.
        intent.putExtra("extra_group_chat", cursor.getInt(cursor.getColumnIndex("group_index")) == -1 ? false : true);
        intent.putExtra("extra_user_index", mUserIndex);
        intent.putExtra("my_name", mUserName);


        TextView user_msg = ((TextView) v.findViewById(R.id.home_item_text));
        // Recolors the tapped row's message text.
        user_msg.setTextColor(getResources().getColor(R.color.textColorforItemTitle));

        startActivityForResult(intent, REQUEST_CHAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CHAT == requestCode) {
            if (resultCode == RESULT_OK) {
                // Reloads the list to pick up the read state after chatting, and passes RESULT_OK
                // on to this activity's caller.
                queryCursor();
                setResult(RESULT_OK);
            }
        }
    }

    /**
     * handle the home (up) button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true to consume the up press after closing the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every finish, including the early exits in onCreate and the up button, plays the
        // slide-out animation.
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            // Nulled after closing so the closed cursor is not used again.
            mCursor.close();
            mCursor = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
