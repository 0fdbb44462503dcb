/*
 * Builds a SQL selection for one conversation from the sender id, the group flag and the user
 * index. The same selection lists the chat rows and marks them read. markReadAndQuery is the
 * refresh path: it runs on opening, on every local message broadcast and after a successful send.
 * Each run reports newly read server indexes on a worker thread and swaps the adapter's cursor.
 * onSend posts the Base64-wrapped text in the background and, on success, stores a local copy so
 * the message appears without waiting for the server. RESULT_OK is set whenever rows changed.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.ViewHolder;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation: with the person whose user index is "sender_id", or with the class group
 * "sender_id" when "extra_group_chat" is true. Messages come from the local chat table, oldest
 * first so the newest is at the bottom. Opening the screen marks them read and reports them to
 * the server; a message arriving while it is open shows up at once.
 */
public class ChatActivity extends Activity {

    /**
     * The other person's user index, or the class index in a group chat. It is -1 when the extra
     * is missing, and onCreate then closes the screen.
     */
    private int mSenderId;
    private boolean mGroupChat;
    private int mUserIndex;
    private String mMyName;
    private String mTitle;

    /**
     * Shared by listing, marking read and reporting, so all three cover the same rows.
     */
    private String mSelection;
    private String[] mSelectionArgs;

    private ListView mListView;
    private EditText mEditor;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSenderId = getIntent().getIntExtra("sender_id", -1);
        mGroupChat = getIntent().getBooleanExtra("extra_group_chat", false);
        // A chat notification passes neither the user index nor the name: the signed-in user's
        // info stands in for them.
        mUserIndex = getIntent().getIntExtra("extra_user_index", 0);
        mMyName = getIntent().getStringExtra("my_name");
        if (App.sUserInfo != null) {
            if (mUserIndex == 0) {
                mUserIndex = App.sUserInfo.optInt("index");
            }
            if (mMyName == null) {
                mMyName = App.sUserInfo.optString("name");
            }
        }
        // Without a partner or a user index there is no conversation to show. The return skips all
        // setup, so onDestroy finds mReceiver and mListView null.
        if (mSenderId == -1 || mUserIndex == 0) {
            finish();
            return;
        }

        if (mGroupChat) {
            mSelection = "group_index = ?";
            mSelectionArgs = new String[]{String.valueOf(mSenderId)};
        } else {
            // A private chat matches rows outside any group, in either direction. The arguments
            // run other then me, then me then other, to follow the placeholders; sender 7 and user
            // 3 give {7,3,3,7}.
            mSelection = "group_index = -1 and ((sender_user_index = ? and receiver_user_index = ?) or (sender_user_index = ? and receiver_user_index = ?))";
            String other = String.valueOf(mSenderId);
            String me = String.valueOf(mUserIndex);
            mSelectionArgs = new String[]{other, me, me, other};
        }

        setContentView(R.layout.activity_chat);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mTitle = queryTitle();
        setTitle(mTitle);

        View senderBar = findViewById(R.id.home_replay_send_bar_ref);
        App.initSenderBar(senderBar);
        mEditor = (EditText) senderBar.findViewById(R.id.chat_et_message);

        mListView = (ListView) findViewById(android.R.id.list);
        // The adapter starts without a cursor; markReadAndQuery supplies one.
        mListView.setAdapter(new CursorAdapter(this, null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.fragment_chat_history_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.mContentText = (TextView) v.findViewById(R.id.home_item_text);
                holder.mUserName = (TextView) v.findViewById(R.id.home_item_topic_user_name);
                holder.mHeadIcon = (ImageView) v.findViewById(R.id.home_item_topic_user_icon);
                holder.mNewMessage = v.findViewById(R.id.chat_item_message_new);
                v.setTag(holder);
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // bindChat replaces the name only when the sender is in the person table.
                holder.mUserName.setText(cursor.getString(cursor.getColumnIndex("sender_user_name")));
                App.bindChat(context, view, cursor);
                String content = cursor.getString(cursor.getColumnIndex("content"));
                if (content != null) {
                    holder.mContentText.setText(TheApp.handler(context, holder.mContentText, content, new SpannableString(content)));
                }
                App.bindDateTime(view, cursor);
            }
        });

        // Runs before the receiver is registered, so the first list is built even if no message
        // ever arrives.
        markReadAndQuery();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                markReadAndQuery();
            }
        };
        // The receiver ignores the intent's contents, so every local message broadcast refreshes
        // this conversation, whichever chat it belongs to.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("action-received-message"));
    }

    /** The class name for a group, the person's name otherwise; the sender name as a fallback. */
    private String queryTitle() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor c;
        // A group title comes only from the grade table. A private one tries the person table
        // first, then the sender name on any message the partner sent.
        if (mGroupChat) {
            c = db.rawQuery("select name from grade where class_index = ?", new String[]{String.valueOf(mSenderId)});
        } else {
            c = db.rawQuery("select name from person where my_index = ?", new String[]{String.valueOf(mSenderId)});
        }
        String title = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (TextUtils.isEmpty(title) && !mGroupChat) {
            c = db.rawQuery("select sender_user_name from chat where sender_user_index = ? limit 1",
                    new String[]{String.valueOf(mSenderId)});
            title = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        }
        if (TextUtils.isEmpty(title)) {
            // A fixed label for each kind of chat is used when no name was found.
            title = mGroupChat ? "群聊" : "聊天";
        }
        return title;
    }

    /**
     * Marks the unread messages of this conversation read, reports them to the server and shows
     * the conversation again with the newest message at the bottom.
     */
    private void markReadAndQuery() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Unread means any status other than 1, the value this method writes.
        String unread = mSelection + " and status != 1";
        // Collects the server indexes before the update. Rows without an index are still marked
        // read below but are not reported.
        Cursor c = db.query("chat", new String[]{"my_index"}, unread + " and my_index is not null", mSelectionArgs, null, null, null);
        final StringBuilder indexes = new StringBuilder();
        while (c.moveToNext()) {
            // Joined with commas, e.g. rows with indexes 12 and 15 give "12,15".
            if (indexes.length() > 0) {
                indexes.append(',');
            }
            indexes.append(c.getInt(0));
        }
        c.close();
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        if (db.update("chat", cv, unread, mSelectionArgs) > 0) {
            // The conversation list requeries on RESULT_OK.
            setResult(RESULT_OK);
        }
        // Every caller runs on the main thread, so the network report goes to a plain thread. A
        // failure is only logged, and the rows stay read locally.
        if (indexes.length() > 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        WebHelper.setCommonInfo(getApplicationContext(), "report_chat_state", "index", indexes.toString(), "state", 1);
                    } catch (JSONException e) {
                        App.logException(e);
                    }
                }
            }.start();
        }

        // Ordered by send time, then by insert order for equal times, so the newest row comes
        // last.
        Cursor chats = db.query("chat", null, mSelection, mSelectionArgs, null, null, "sendtime, _id");
        ((CursorAdapter) mListView.getAdapter()).changeCursor(chats);
        mListView.setSelection(chats.getCount() - 1);
    }

    /** The send button of the sender bar (layout onClick). */
    public void onSend(final View v) {
        final String text = mEditor.getText().toString();
        // Whitespace-only text counts as empty, but accepted text is sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            mEditor.requestFocus();
            Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until onPostExecute, so a second tap cannot send the same text
        // again while the first send is running.
        v.setEnabled(false);
        new AsyncTask<Object, Object, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    // The message travels as {"type":"chat","value":{"message":<Base64 text>}},
                    // the form BabyOnlineSQLiteOpenHelper decodes for received chats.
                    JSONObject value = new JSONObject();
                    value.put("message", Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP));
                    JSONObject content = new JSONObject();
                    content.put("type", "chat");
                    content.put("value", value);
                    JSONObject[] result = new JSONObject[1];
                    // The sender is always the user. A private message has the partner as receiver
                    // and -1 as group; a group message is the reverse.
                    int r = WebHelper.sendTxtMessage(getApplicationContext(), result, content.toString(), mUserIndex,
                            mGroupChat ? -1 : mSenderId, mGroupChat ? mSenderId : -1);
                    if (r == 0) {
                        // A missing result is treated as an empty reply: no index is stored and
                        // the device time is used.
                        JSONObject sent = result[0] == null ? new JSONObject() : result[0];
                        ContentValues cv = new ContentValues();
                        // With the server's index, the copy that may come back through get_notify
                        // updates this row instead of adding a second one.
                        if (sent.has("index")) {
                            cv.put("my_index", sent.getInt("index"));
                        }
                        cv.put("group_index", mGroupChat ? mSenderId : -1);
                        cv.put("sender_user_index", mUserIndex);
                        cv.put("sender_user_name", mMyName);
                        cv.put("receiver_user_index", mGroupChat ? -1 : mSenderId);
                        cv.put("receiver_user_name", mGroupChat ? null : mTitle);
                        // The plain text is stored locally, not the Base64 form that was sent.
                        cv.put("content", text);
                        // Uses the server's send time when it gives one, otherwise the device's
                        // current local time in the same format.
                        cv.put("sendtime", sent.optString("sendtime",
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())));
                        // Stored as read, so markReadAndQuery never reports the user's own
                        // message.
                        cv.put("status", 1);
                        BabyOnlineSQLiteOpenHelper.getDB().insert("chat", null, cv);
                    }
                    return r;
                } catch (Exception e) {
                    App.logException(e);
                    return WebHelper.ERROR_RESPONSE;
                }
            }

            @Override
            protected void onPostExecute(Integer r) {
                // Re-enabled in both outcomes. After a failure the text stays in the editor for
                // another try.
                v.setEnabled(true);
                if (r == 0) {
                    mEditor.setText("");
                    setResult(RESULT_OK);
                    markReadAndQuery();
                } else {
                    // DisplayFilter turns the result code into the text shown.
                    Toast.makeText(ChatActivity.this, DisplayFilter.translate(ChatActivity.this, r), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early, in which case there is nothing to unregister.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        // changeCursor with null closes the cursor the adapter held.
        if (mListView != null) {
            ((CursorAdapter) mListView.getAdapter()).changeCursor(null);
        }
        super.onDestroy();
    }
}
