/*
 * Lists the cameras this account may watch, kept in the local key_camera table, and starts live
 * video for one of them. onCreate checks the school index and starts a background fetch of the
 * package expiry. The doLoadLocal/doneLoadLocal and doLoadRemote/doneLoadRemote hooks fill the
 * shared mCursor, and the remote pair first refreshes the table through queryAndSaveCamera. The
 * bind, play and open-time handlers all read that one cursor, moving it to the tapped row first.
 * checkEnabled matches the enabletime JSON against server-corrected time, and packageEnded blocks
 * playback once the stored expiry is before the stored server time.
 */
package com.melraro.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Camera;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamerasActivity extends CursorRecyclerActivity {

    private static final String TAG = "CamerasActivity";
    /**
     * Index extras from the launching intent; 0 means the extra was absent, and a 0 mBabyIdx
     * widens the local query to every stored row.
     */
    private int mBabyIdx;
    private int mSchoolIndex;
    private int mClassIndex;
    private int mUserIndex;
    /**
     * Request code for the live video screen; onActivityResult matches it to rebind the row that
     * was played.
     */
    private static final int REQUEST_PREVIEW_VIDEO = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are read before super.onCreate because mConfirmLoading must already be
        // assigned when that call runs.
        mBabyIdx = getIntent().getIntExtra("extra-baby-idx", 0);
        mSchoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
        mClassIndex = getIntent().getIntExtra("extra-class-idx", 0);
        mUserIndex = getIntent().getIntExtra("extra_user_index", 0);

        // The two literals differ, so this test is false and loading is confirmed only when a
        // non-zero school index arrived; the same constant test picks the school-side branch in
        // doLoadRemote and queryAndSaveCamera.
        if("master".equals("user")) {
            mConfirmLoading = mBabyIdx != 0;
        } else {
            mConfirmLoading = mSchoolIndex != 0;
        }

        super.onCreate(savedInstanceState);

        if (!mConfirmLoading) {
            // The exception is thrown and caught at once only so App.logException records it; the
            // activity then finishes without setting up the list or the expiry fetch.
            try {
                throw new InvalidIndexException("babyindex or schoolindex is empty!!!");
            } catch (Exception e) {
                App.logException(e);
                finish();
            }
        } else {
            mRecycler.setHasFixedSize(true);
            // Until this background fetch stores both times, packageEnded lets playback through.
            queryExpireTime();
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CameraViewHolder(LayoutInflater.from(this).inflate(R.layout.camera_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        CameraViewHolder cvh = (CameraViewHolder) holder;

        // The columns are read from mCursor's current row without moving it, so this relies on
        // super.onBindViewHolder having positioned the cursor at this position.
        String puid = mCursor.getString(mCursor.getColumnIndex("puid"));
        int idx = mCursor.getInt(mCursor.getColumnIndex("idx"));
        Uri uri = getPreviewThumbUri(puid, idx);
        if (uri != null) {
            // The Picasso stable key is read from default preferences under the thumbnail's file
            // name, e.g. "abc-3.jpg" for puid abc and idx 3; when no file exists the default
            // drawable is shown instead.
            String stableKey = PreferenceManager.getDefaultSharedPreferences(this).getString(String.format("%s-%d.jpg", puid, idx), null);
            Picasso.with(this).load(uri).stableKey(stableKey).fit().placeholder(R.drawable.camera_thumb_default).into(cvh.mThumb);
        } else {
            cvh.mThumb.setImageResource(R.drawable.camera_thumb_default);
        }

        cvh.mNameText.setText(mCursor.getString(mCursor.getColumnIndex("name")));

        String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
        StringBuffer sb = new StringBuffer();
        // Only the slot text is wanted here, so no right-side array is passed; an empty enabletime
        // array, or JSON that fails before any slot is appended, leaves sb empty and shows the
        // all-day label.
        checkEnabled(this, enableTimes, sb, null);
        if (sb.length() == 0) {
            cvh.mOpenTimeText.setText("全天开放");
        } else {
            cvh.mOpenTimeText.setText("开放时间:" + sb.toString());
        }

        int played_times = mCursor.getInt(mCursor.getColumnIndex("played_times"));
        // Counts above 10000 are capped in the label, e.g. 12345 shows as "10000+", while exactly
        // 10000 is shown as is.
        cvh.mPlayedTimes.setText(String.format("已观看%s次", played_times > 10000 ? "10000+" : played_times + ""));

    }

    @Override
    protected Object doLoadLocal() {

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        ContentValues cv = new ContentValues();
        // Opening the list clears every key_has_new flag; if any row was changed, RESULT_OK is set
        // for the caller.
        cv.put("key_has_new", 0);
        int result = db.update("key_camera", cv, "key_has_new=?", new String[]{String.valueOf(1)});
        if (result > 0) setResult(RESULT_OK);

        Cursor cursor;
        // With a baby index only that baby's cameras are listed, otherwise every stored row.
        if(0 != mBabyIdx) {
            cursor = db.query("key_camera",
                    null,
                    "baby_index=?", new String[]{String.valueOf(mBabyIdx)}, null, null, null);
        } else {
            cursor = db.query("key_camera", null, null, null, null, null, null);
        }

        // An empty result is closed and returned as null, which doneLoadLocal shows as still
        // fetching.
        if (!cursor.moveToFirst()){
            cursor.close();
            cursor = null;
        }

        return cursor;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        super.doneLoadLocal(value);
        mCursor = (Cursor) value;
        if (mCursor != null) {
            mRecycler.getAdapter().notifyDataSetChanged();
            setEmptyText(null);
        } else {
            setEmptyText("正在获取摄像头...");
        }
    }

    @Override
    protected Object doLoadRemote(Object[] objects) {

        boolean user = "master".equals("user");
        // Class and school index are passed because the user branch is not taken; result 0 means
        // at least one camera was saved, and only then is the table queried again, using the same
        // filter choice as the fetch.
        int result = queryAndSaveCamera(getApplicationContext(), user ? mBabyIdx : mClassIndex, mSchoolIndex);
        Cursor cursor = null;
        if (result == 0) {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            cursor = user ? db.query("key_camera", null, "baby_index=?", new String[]{String.valueOf(mBabyIdx)}, null, null, null)
                    : db.query("key_camera", null, null, null, null, null, null);
        }

        return cursor;
    }

    @Override
    protected void doneLoadRemote(Object value) {
        super.doneLoadRemote(value);
        // A non-null cursor replaces and closes the old one; null keeps the current list and shows
        // the not-found text only when that list has no rows.
        if (value != null) {

            if (mCursor != null) {
                mCursor.close();
            }

            mCursor = (Cursor) value;
            mRecycler.getAdapter().notifyDataSetChanged();
        } else {
            if (getItemCount() == 0) setEmptyText("没有获取到摄像头");
            else setEmptyText(null);
        }
    }

    /**
     * Tells whether now lies in one of the enabletime slots, a JSON array of objects with "HH:mm"
     * begintime and endtime. When sb is given every slot is appended, as
     * "08:00-11:30,14:00-17:00". The end of a matching slot goes into availableTimeRightSide[0];
     * with several matches the last one wins. An empty array or unparsable JSON counts as open.
     */
    public static boolean checkEnabled(Context context, String enableTimes, StringBuffer sb, final String[] availableTimeRightSide) {

        boolean enable = false;

        // date starts as device time; syncedMillis keeps that device reading for the drift check
        // below.
        Date date = new Date();
        long syncedMillis = date.getTime();
        long millisDiffer = PreferenceManager.getDefaultSharedPreferences(context).getLong("key-millis-differ", 0);
        // A stored offset turns elapsedRealtime into estimated server time; 0 means no offset was
        // saved, so device time stays in use and the gap is logged.
        if (millisDiffer != 0) {
            date.setTime(SystemClock.elapsedRealtime() + millisDiffer);
        } else {
            try {
                throw new IllegalStateException("millis_differ is 0...");
            } catch (IllegalStateException e) {
                App.logException(e);
            }
        }

        // A gap over 30 minutes (1,800,000 ms) between device time and the server estimate is only
        // logged; the server estimate is still used.
        if (Math.abs(syncedMillis - date.getTime()) > 30 * 60 * 1000) {
            try {
                throw new IllegalStateException(String.format("millis_differ is %d,date_millis is %d, server_date_millis is %d", millisDiffer, syncedMillis, date.getTime()));
            } catch (IllegalStateException e) {
                App.logException(e);
            }
        }

        // Zero-padded 24-hour "HH:mm" text sorts in clock order, so plain string comparison works:
        // at 09:15, "08:00" <= "09:15" <= "11:30", so slot 08:00-11:30 is open.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentTime = sdf.format(date);

        try {
            JSONArray array = new JSONArray(enableTimes);
            if (array.length() == 0) {
                enable = true;
            } else {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject time = array.getJSONObject(i);
                    String begintime = time.getString("begintime");
                    String endtime = time.getString("endtime");
                    // Both bounds are inclusive, so at 11:30 the slot 08:00-11:30 still counts as
                    // open.
                    if (begintime.compareTo(currentTime) <= 0 && endtime.compareTo(currentTime) >= 0) {
                        enable = true;
                        if (availableTimeRightSide != null && availableTimeRightSide.length > 0)
                            availableTimeRightSide[0] = endtime;
                    }

                    if (sb != null) {
                        sb.append(begintime)
                                .append("-")
                                .append(endtime);
                        if (i != array.length() - 1) sb.append(',');
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure counts as open, so a malformed enabletime does not block playback;
            // sb may already hold slots appended before the failure.
            e.printStackTrace();
            enable = true;
            App.logException(e);
        }

        return enable;
    }

    /**
     * Whether the package expiry that queryExpireTime stored is before the server's time then;
     * says so when it is. Both are "yyyy-MM-dd[ HH:mm:ss]" text, so text order is time order.
     * Until both are stored the package counts as running.
     */
    public static boolean packageEnded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String expire = prefs.getString("expiretime", null);
        String server = prefs.getString("servertime", null);
        boolean ended = expire != null && server != null && expire.compareTo(server) < 0;
        if (ended) {
            Toast.makeText(context, "套餐已到期，无法观看视频", Toast.LENGTH_SHORT).show();
        }
        return ended;
    }

    /**
     * 获取预览视频截图
     */
    private Uri getPreviewThumbUri(String puid, int idx) {
        final Uri uri;
        // Thumbnails live in the app's private files directory as "puid-idx.jpg"; a missing file
        // gives null, so callers fall back to the default image or skip the preview extra.
        File f = getFileStreamPath(String.format("%s-%d.jpg", puid, idx));
        if (!f.exists()) {
            uri = null;
        } else {
            uri = Uri.fromFile(f);
        }
        return uri;
    }

    /**
     * Fetches this account's cameras and replaces the key_camera rows with them in one
     * transaction. indexes is {baby index} on the user path or {class index, school index} on the
     * path taken. Returns 0 when at least one camera was stored, and -1 when the request fails,
     * the list is empty or the JSON is malformed.
     */
    public static int queryAndSaveCamera(Context context, int... indexes) {
        JSONObject[] cameras = new JSONObject[1];

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        try {
            int actionNotCompletedFlag = 0;

            try {
                db.beginTransaction();

                int result;
                if ("master".equals("user")) {
                    result = WebHelper.getCommonInfo(context, cameras, "get_user_camera", "baby_index", indexes[0]);
                } else {
                    result = WebHelper.getCommonInfo(context, cameras, "get_teacher_camera", "class_index", indexes[0], "school_index", indexes[1]);
                }

                // A failed request returns before any delete; the finally block ends the
                // transaction with nothing changed.
                if (result != 0) {
                    return -1;
                }

                int count;
                if ("master".equals("user")) {
                    // delete first.
                    count = db.delete("key_camera",
                            "baby_index=?", new String[]{String.valueOf(indexes[0])});
                    Log.d(TAG, String.format("deleted %d rows", count));
                } else {
                    // All rows are deleted before inserting, so afterwards the table holds only
                    // this response's cameras.
                    count = db.delete("key_camera", null, null);
                    Log.d(TAG, String.format("deleted %d rows", count));
                }

                JSONObject school = cameras[0].getJSONObject("school");
                JSONArray cs = cameras[0].getJSONArray("cameras");
                for (int i = 0; i < cs.length(); i++) {

                    JSONObject claz = cs.getJSONObject(i);

                    ContentValues cv = new ContentValues();
                    // School fields go in first and the camera's own fields are merged after them,
                    // so on a shared key the camera value wins; the school's "stream" is removed
                    // so a camera without its own stream gets none.
                    BabyOnlineSQLiteOpenHelper.json2contentValue(school, cv);
                    cv.remove("stream");
                    BabyOnlineSQLiteOpenHelper.json2contentValue(claz, cv);

                    if ("master".equals("user")) {
                        cv.put("baby_index", indexes[0]);
                    }

                    BabyOnlineSQLiteOpenHelper.extraMdyCamera(cv);
                    BabyOnlineSQLiteOpenHelper.fixCols(cv, Camera.class);

                    long id = db.insert("key_camera", null, cv);
                    // A failed insert is only logged; the loop and the transaction go on.
                    if (id == -1) {
                        Log.w(TAG, "insert error:" + id);
                    }
                }

                // Marked successful before the empty check, so an empty list still commits the
                // delete and leaves the table empty while -1 is returned.
                db.setTransactionSuccessful();

                if (cs.length() > 0) {
                    actionNotCompletedFlag = 0;
                } else {
                    actionNotCompletedFlag = -1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                actionNotCompletedFlag = -1;
            }

            return actionNotCompletedFlag;


        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == com.giljulio.imagepicker.R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void queryExpireTime() {
        // Requests the package expiry and server time off the main thread and stores both
        // together, so packageEnded compares values from one response. On failure nothing is
        // stored and any earlier pair stays in use; the returned Integer is not used.
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                int result = -1;
                JSONObject[] content = new JSONObject[1];
                try {
                    result = WebHelper.getCommonInfo(getApplicationContext(), content, "check_user_package_expiretime");
                    if (result == 0) {
                        String expire = content[0].getString("expiretime");
                        String current = content[0].getString("servertime");
                        PreferenceManager.getDefaultSharedPreferences(CamerasActivity.this).edit().putString("expiretime", expire).putString("servertime", current).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onPlayVideo left mCursor on the played row, so that position is rebound and re-reads its
        // thumbnail file.
        if (requestCode == REQUEST_PREVIEW_VIDEO && mCursor != null) {
            mRecycler.getAdapter().notifyItemChanged(mCursor.getPosition());
        }
    }

    public void onPlayVideo(View v) {
        // Checks run in order: package expiry, network, then open-time slot; each failure shows a
        // toast and stops.
        if (packageEnded(this)) return;

        ConnectivityManager mng = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mng.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            CameraViewHolder cvh = (CameraViewHolder) v.getTag();
            // The tapped button's tag is its holder; its adapter position selects the row that
            // every extra below is read from.
            mCursor.moveToPosition(cvh.getAdapterPosition());

            String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
            String[] rightSide = new String[1];
            // rightSide receives the end of the current open slot, used below to cap how long the
            // video may play.
            if (!checkEnabled(this, enableTimes, null, rightSide)) {
                Toast.makeText(this, "该时间段未开放", Toast.LENGTH_SHORT).show();
            } else {
                Cursor c = mCursor;

                Intent intent = new Intent(this, BabyOnlineLiveVideoActivity.class);

                // remaining playable time until the end of the open period
                if (rightSide[0] != null) {
                    try {

                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                        Date d = dateFormat.parse(rightSide[0]);

                        Calendar serverTime = Calendar.getInstance();
                        long millisDiffer = PreferenceManager.getDefaultSharedPreferences(this)
                                .getLong("key-millis-differ", 0);
                        // Without a stored offset serverTime stays at device time.
                        if (millisDiffer != 0) {
                            serverTime.setTimeInMillis(SystemClock.elapsedRealtime() + millisDiffer);
                            Log.i(TAG, String.format("server 's time is %s", new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(serverTime.getTime())));
                        }

                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(serverTime.getTime());

                        // The slot end is placed on the server date with seconds zeroed; e.g.
                        // server time 09:15:30 and end 11:30 give 2 h 14 min 30 s, 8,070,000 ms.
                        // Milliseconds stay as copied from serverTime, so they cancel in the
                        // difference.
                        endTime.set(Calendar.HOUR_OF_DAY, d.getHours());
                        endTime.set(Calendar.MINUTE, d.getMinutes());
                        endTime.set(Calendar.SECOND, 0);

                        long available = endTime.getTimeInMillis() - serverTime.getTimeInMillis();
                        // A zero or negative gap adds no limit extra; a parse failure of the end
                        // time is ignored in the same way.
                        if (available > 0) {
                            intent.putExtra("key-available-millis", available);
                        }
                    } catch (ParseException e) {
                    }
                }
                // c is the shared mCursor, still on the tapped row; nothing may move it before
                // these reads finish.
                intent.putExtra("key_camera", c.getString(c.getColumnIndex("name")));

                intent.putExtra("camera-index", c.getInt(c.getColumnIndex("my_index")));
                intent.putExtra("extra_user_index", mUserIndex);

                String puid = c.getString(c.getColumnIndex("puid"));
                intent.putExtra("extra_puid", puid);
                int idx = c.getInt(c.getColumnIndex("idx"));
                intent.putExtra("extra_res_idx", idx);

                intent.putExtra("icvs2_host", c.getString(c.getColumnIndex("icvs2_host")));
                intent.putExtra("icvs2_port", c.getInt(c.getColumnIndex("icvs2_port")));
                intent.putExtra("icvs2_ep", c.getString(c.getColumnIndex("icvs2_epid")));
                intent.putExtra("icvs2_id", c.getString(c.getColumnIndex("icvs2_id")));
                intent.putExtra("icvs2_password", c.getString(c.getColumnIndex("icvs2_password")));

                try {
                    intent.putExtra("realtime_discuss_url", App.sUserInfo.getString("node_server_url"));
                } catch (Exception e) {
                    e.printStackTrace();
                    App.logException(e);
                }

                // Only when key_fixaddress is 1 is the host also passed as the fixed address;
                // otherwise that extra is null.
                boolean fixAddr = c.getInt(c.getColumnIndex("key_fixaddress")) == 1;
                intent.putExtra("key-fixed-address", fixAddr ? c.getString(c.getColumnIndex("icvs2_host")) : null);

                Drawable d = cvh.mThumb.getDrawable();
                if (d != null) {
                    // The shown thumbnail's intrinsic size is sent as {width, height}; with the
                    // placeholder showing, this is the placeholder's size.
                    intent.putExtra("extra-resolution-int-array", new int[]{d.getIntrinsicWidth(), d.getIntrinsicHeight()});
                }

                // 截图预览
                Uri uri = getPreviewThumbUri(puid, idx);
                if (uri != null) intent.putExtra("extra-preview-uri", uri);

                // Started for a result so onActivityResult can rebind this row on return.
                startActivityForResult(intent, REQUEST_PREVIEW_VIDEO);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } else {
            // A missing or disconnected network shows a centered toast and starts nothing.
            Toast toast = Toast.makeText(this, "网络连接不可用", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onOpenFolder(View view) {
        // The tapped view is not read; the same folder screen opens for every row.
        Intent intent = new Intent(this, LocalFileActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onOpenTimeClicked(View v) {
        CameraViewHolder cvh = (CameraViewHolder) v.getTag();
        mCursor.moveToPosition(cvh.getAdapterPosition());

        // Dialog
        String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
        try {
            JSONArray array = new JSONArray(enableTimes);
            // Only a non-empty slot list opens a dialog; items read like "08:00到11:30", have no
            // click action, and the dialog closes on a touch outside it.
            if (array.length() >= 1) {
                String[] items = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items[i] = String.format("%s到%s", item.get("begintime"), item.get("endtime"));
                }

                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setItems(items, null)
                        .show()
                        .setCanceledOnTouchOutside(true)
                ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags itself on the open-time text and both buttons so handlers receiving those views recover
     * the row through v.getTag() and getAdapterPosition().
     */
    public class CameraViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mThumb;
        public final TextView mNameText;
        public final TextView mOpenTimeText;
        public final TextView mPlayedTimes;

        private final ImageButton mPlay;
        private final ImageButton mFolder;

        public CameraViewHolder(View view) {
            super(view);
            mThumb = (ImageView) view.findViewById(android.R.id.icon);
            mNameText = ((TextView) view.findViewById(android.R.id.text1));
            mOpenTimeText = (TextView) view.findViewById(android.R.id.text2);
            mPlayedTimes = (TextView) view.findViewById(R.id.played_times);
            mOpenTimeText.setTag(this);

            mPlay = (ImageButton) view.findViewById(android.R.id.button1);
            mPlay.setTag(this);
            mFolder = (ImageButton) view.findViewById(android.R.id.button2);
            mFolder.setTag(this);
        }
    }
}
