/*
 * Shows a lecture's video screen with its description and a discussion list for one lecture.
 * onCreate reads the lecture row named by the "_id" extra before the base class runs, and keeps
 * "my_index" as the key for every discussion query and post. initListView binds the list to
 * lecture_discuss rows, then runs a background task that shows local rows first, fetches from the
 * server when a network is connected, and shows local rows again. onSend posts the editor text
 * and, on success, fetches and reloads the discussion the same way.
 */
package com.melraro.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.LectureDiscuss;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import org.json.JSONObject;

/**
 * 专家视频讲座的视频播放与讲座讨论
 */
public class LectureRoomLivingActivity extends BabyOnlineLiveVideoActivity {

    /**
     * Taken from the "my_index" extra, or 0 when it is absent. It selects local rows by
     * expert_index and is the expert_index sent to the server, both when fetching and when
     * posting.
     */
    private int mLectureIndex;
    /**
     * Holds the single lecture row read in onCreate. It stays null when no "_id" extra was given.
     */
    Cursor mLectureCursor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An "_id" of 0, which is also the default when the extra is missing, skips the lecture
        // lookup entirely.
        int _id = getIntent().getIntExtra("_id", 0);
        mLectureIndex = getIntent().getIntExtra("my_index", 0);

        if (_id != 0) {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            mLectureCursor = db.query("lecture", null,
                    "_id=?",
                    new String[]{String.valueOf(_id)},
                    null, null, null);

            // Moving to the first row positions the cursor for later getString calls. When nothing
            // matched, the screen finishes, but super.onCreate below still runs.
            if (!mLectureCursor.moveToFirst()) {
                finish();
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitBottomContainer() {
        super.onInitBottomContainer();
        // Makes the audio toggle in the live video bar visible for lectures.
        findViewById(R.id.live_video_bar).findViewById(R.id.live_video_bar_enable_audio).setVisibility(View.VISIBLE);

        // Reads the lecture row that onCreate moved the cursor to. Without _id, or when no row
        // matched it, there is no row and no description.
        String desc = mLectureCursor == null || mLectureCursor.getCount() == 0 ? null
                : mLectureCursor.getString(mLectureCursor.getColumnIndex("description"));
        TextView mTvDesc = (TextView) findViewById(R.id.lecture_desc);
        mTvDesc.setVisibility(View.VISIBLE);
        // A null or empty description shows a fixed placeholder text instead.
        if (TextUtils.isEmpty(desc)) {
            mTvDesc.setText("该视频暂无简介");
        } else {
            mTvDesc.setText(desc);
        }
    }

    @Override
    public void onSend(View v) {
        // The post and reload run on the thread pool executor, so they can overlap the initial
        // load task.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                Object o = null;
                // A result of 0 means the post succeeded. Any other value skips the reload, so o
                // stays null and doneLoadLocal keeps the current list.
                int res = user_discuss_expert(mEditor.getText().toString());
                if (res == 0) {
                    // This merges server rows into the local table. Its null result is ignored,
                    // and the local query that follows produces the cursor.
                    doLoadRemote(null);
                    o = doLoadLocal();
                }
                return o;
            }

            @Override
            protected void onPostExecute(Object o) {
                doneLoadLocal(o);
                // sendOK is reached whether or not the post succeeded.
                sendOK();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void initListView() {
        // The adapter starts with the inherited mCursor. Rows arrive later through swapCursor in
        // doneLoadLocal.
        mAdapter = new CursorAdapter(this, mCursor, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.lecture_discuss_list_item, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView mText1 = (TextView) view.findViewById(android.R.id.text1);
                TextView mText2 = (TextView) view.findViewById(android.R.id.text2);
                TextView mText3 = (TextView) view.findViewById(R.id.send_time);

                mText1.setText(cursor.getString(cursor.getColumnIndex("user_name")));
                String content = (cursor.getString(cursor.getColumnIndex("discuss_content")));
                SpannableString ss = new SpannableString(content);
                mText2.setText(TheApp.handler(LectureRoomLivingActivity.this, mText2, content, ss));
                mText3.setText(cursor.getString(cursor.getColumnIndex("sendtime")));
            }
        };

        mListView.setAdapter(mAdapter);

        // The load runs in two stages: cached rows are published at once, then the server is
        // queried and the final result is delivered to onPostExecute.
        mTask2 = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                Object o;
                // currentThreadTimeMillis counts time this thread has spent running, not
                // wall-clock time. The padding below is therefore based on thread time.
                long timestamp = SystemClock.currentThreadTimeMillis();
                o = doLoadLocal();
                // publishProgress hands the local cursor to onProgressUpdate on the UI thread, so
                // cached rows appear before any network work.
                publishProgress(o);

                //test network
                boolean available = false;
                ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netWorkinfo = connectManager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network, and it counts as
                // unavailable.
                if (netWorkinfo != null) {
                    available = netWorkinfo.isConnected();
                }
                if (available) {
                    o = doLoadRemote(params);
                    long ts = SystemClock.currentThreadTimeMillis() - timestamp;
                    // Pads the stage to about one second of measured time. For example, if 300 ms
                    // were counted, the thread sleeps 700 ms.
                    if (ts < 1000) {
                        try {
                            Thread.sleep(1000 - ts);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    o = null;
                }
                return o;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                doneLoadLocal(values[0]);
            }

            @Override
            protected void onPostExecute(Object o) {
                // The value is ignored. doneLoadRemote re-queries the local table, which now
                // includes any rows just inserted.
                doneLoadRemote(o);
                // Clearing mTask2 marks that no initial load is in progress.
                mTask2 = null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mTask2 = null;
            }

        };
        mTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Object doLoadLocal() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // The lecture index is formatted with %d, so only an integer goes into the SQL. The query
        // returns every lecture_discuss row for this lecture, in table order.
        String sql = String.format("select * from (%s) where (%s)=(%d)",
                "lecture_discuss",
                "expert_index",
                mLectureIndex);
        Cursor c = db.rawQuery(sql, null);
        // An empty result is closed and returned as null. Callers treat null as "keep what is
        // shown".
        if (!c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        // mCursor is updated even when it is null, while the adapter keeps its old cursor.
        // swapCursor hands back the old cursor without closing it.
        mCursor = (Cursor) value;
        if (mCursor != null) {
            mAdapter.swapCursor(mCursor);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Object doLoadRemote(Object[] params) {
        // This one-slot array is an out parameter that WebHelper.getCommonInfo fills with the
        // response.
        JSONObject[] info = new JSONObject[1];
        try {
            int res = WebHelper.getCommonInfo(this, info, "get_expert_discuss",
                    "expert_index", mLectureIndex);
            // Only result code 0 writes anything: the response's "discuss" array is inserted as
            // LectureDiscuss rows. Network and JSON exceptions are printed and swallowed, so
            // callers cannot tell a failed fetch from an empty one.
            if (res == 0) {
                BabyOnlineSQLiteOpenHelper.insert(this, LectureDiscuss.class, info[0].getJSONArray("discuss"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void doneLoadRemote(Object value) {
        doneLoadLocal(doLoadLocal());
    }

    /**
     * Posts the text together with the lecture index and the current user's name from
     * App.sUserInfo. It returns the server's result code, or WebHelper.ERROR_RESPONSE when any
     * exception is thrown, such as a missing "name" key.
     */
    private int user_discuss_expert(final String text) {
        int res = WebHelper.ERROR_RESPONSE;
        try {
            // The content is sent as Base64 of the text's platform-default-charset bytes.
            // Base64.DEFAULT inserts line breaks into long output.
            res = WebHelper.setCommonInfo(this,
                    "user_discuss_expert",
                    "expert_index",
                    mLectureIndex,
                    "discuss_content",
                    Base64.encodeToString(text.getBytes(), Base64.DEFAULT),
                    "user_name",
                    App.sUserInfo.getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

}
