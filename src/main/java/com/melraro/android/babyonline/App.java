/*
 * Static helpers and constants shared across the app. Login tokens are kept in their own
 * preferences file with an expiry on the elapsedRealtime clock; updateToken writes them and
 * getToken reads them, and both lock App.class. The cached baby list and user info are JSON
 * strings held in default preferences and read back through getBabyFromBabies and initWebHelper.
 * Images are fetched into an internal cache file named by the URL's MD5 (setImageURI, url2local,
 * url2file), decoded downsampled to a target height, and posted to the main looper. Uploads get a
 * server token per stream, then send Base64 chunks from an UploadThread through
 * WebHelper.uploadFile.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.LogPrinter;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.babyonline.data.ViewHolder;
import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
	public static final String SNAPSHOT = "抓拍";
	public static final String RECORD = "录像";
	public static final String PREVIEW = "Preview";
	
    // Set the debug status. should be false in distribution
    public static boolean DEBUG = false;

    /**
     * Pool sizing follows the CPU count: with 4 processors the pool keeps 5 core threads and grows
     * to at most 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Idle threads above the core count end after this many seconds (the unit is given as
     * TimeUnit.SECONDS below).
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * Names threads "PROCESS_IMAGE #1", "#2" and so on; the atomic counter gives each thread a
     * distinct number even when threads are created concurrently.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PROCESS_IMAGE #" + mCount.getAndIncrement());
        }
    };

    /**
     * ThreadPoolExecutor adds threads beyond the core size only once these 128 slots are full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * With DiscardPolicy, a task submitted while the queue is full and all MAXIMUM_POOL_SIZE
     * threads are busy is dropped without an exception, so callers get no sign that it never ran.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    public static final String TAG = "APP";

    public static final String[] TEST_ACCOUNT = {
            "11111111111", "22222222222"
    };
    public static final String[] TEST_PWD = {
            "111111", "222222"
    };

    public static final String SCHOOL_URL = "https://www.baidu.com";
    public static final String EVALUATION_URL = "https://www.baidu.com";  //评价页面
    public static final String CLIENT_TYPE = "aBabyOnlineLNAS";

    public static final String EXTRA_DATA_DELETED = "extra-data-deleted";
    public static final String EXTRA_MESSAGE_CONTENT = "extra-received-message";
    public static final String EXTRA_SNAP_PATH = "extra-snap-path";
    public static final String EXTRA_CAMERA_ID = "extra-camera-id";
    public static final String KEY_SHOULD_ACTIVE_NOTIFICATION_SETTINGS = "key-should-active-notification-settings";

    public static final String EXTRA_PWD = "com.PASSWORD";
    public static final String EXTRA_USER = "com.Lo.EMAIL";
    public static final String EXTRA_AUTO_LOGIN = "com.android.mycamera.LoginActivity.AUTO_LOGIN";
    public static final String EXTRA_SCHOOL_INDEX = "extra-school-idx";
    public static final String EXTRA_SCHOOL_NAME = "extra-school-name";
    public static final String EXTRA_CLASS_INDEX = "extra-class-idx";
    public static final String EXTRA_CLASS_NAME = "extra-class-name";
    public static final String EXTRA_BABY_IDX = "extra-baby-idx";
    public static final String EXTRA_BABY_NAME = "extra-baby-name";
    public static final String EXTRA_BABY_INFO = "key_baby_info";
    public static final String EXTRA_USER_INFO = "extra_user_info";
    public static final String EXTRA_USER_INDEX = "extra_user_index";
    public static final String EXTRA_USER_NAME = "extra-user-name";
    public static final String EXTRA_CURRENT_BABY_INDEX = "key-current-baby-index";

    public static final String ACTION_RECEIVED_DISCUSS = "action-received-discuss";
    public static final String ACTION_RECEIVED_MESSAGE = "action-received-message";
    public static final String ACTION_RECEIVED_NOTIFICATION = "action-received-notification";
    public static final String ACTION_RECEIVED_PRIZE = "action-received-prize-from-server";
    public static final String ACTION_RECEIVED_TOPICS = "action-received-topics";
    public static final String ACTION_SNAPFROM_SERVER = "action-snap-from-server";
    public static final String ACTION_DATA_DELETED = "action-data-deleted";

    public static final String KEY_MILLIS_DIFFER = "key-millis-differ";
    /**
     * Token and expire time live in the TOKEN_PREF file, not in default preferences, while the
     * user name read beside them comes from default preferences.
     */
    private static final String KEY_TOKEN = "key-token";
    private static final String KEY_EXPIRE_TIME = "key-expire-time";

    public static final String EXTRA_BUNDLE = "extra_bundle";

    public static final String TOKEN_PREF = "token";
    /**
     * 80 seconds: a token saved by updateToken counts as valid for this long.
     */
    public static final int EXPIRE_MILLIS = 80 * 1000;

    /**
     * 根路径
     */
    public static String sRoot = null;

    /**
     * Copied once at class load, so later assignments to WebHelper.sURL (as in getWebserviceURL)
     * do not change this field.
     */
    public static String sURL = WebHelper.sURL;

    static {
        // Runs once when the class loads, so sRoot keeps the external storage path seen at that
        // moment.
        sRoot = Environment.getExternalStorageDirectory().getPath() + "/iCareBaby";
    }

    /**
     * Volatile so a JSONObject assigned by initWebHelper on one thread is seen by readers on
     * others.
     */
    public static volatile JSONObject sUserInfo;
    /**
     * While null, log and logException do nothing.
     */
    public static AppPrinter sPrinter;

    /**
     * Adds a Throwable overload to Printer so exceptions go through the same sink as text.
     */
    public interface AppPrinter extends Printer {

        void println(Throwable e);

    }

    /**
     * 获取 特定baby的信息
     *
     * @return 特定baby
     */
    public static String getCurrentBabyName(Context c) throws JSONException {
        // Reads the baby list from preferences (null babyinfo) and picks the current one; throws
        // JSONException when the list is missing or empty, or the entry lacks "name".
        final JSONObject ret = getBabyFromBabies(c, null);
        return ret.getString("name");
    }

    /**
     * Returns the baby's "index" field, which is not the same thing as its position in the array
     * that EXTRA_CURRENT_BABY_INDEX selects.
     */
    public static int getCurrentBabyIdx(Context c) throws JSONException {
        final JSONObject ret = getBabyFromBabies(c, null);
        return ret.getInt("index");
    }

    /**
     * 刷新 特定baby的信息
     */
    public static void refreshCachedBabyInfo(Context context, Map<String, Object> mdyMap, int baby_index) throws JSONException {
        // Every baby whose "index" field equals baby_index gets each map entry put into it,
        // overwriting keys it has and adding new ones; if none match, the list is written back
        // unchanged.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String babys = pref.getString(EXTRA_BABY_INFO, null);
        final JSONObject container = new JSONObject(babys);
        JSONArray array = container.getJSONArray("baby");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject baby = (JSONObject) array.get(i);
            if (baby.getInt("index") == baby_index) {
                for (Map.Entry<String, Object> entry : mdyMap.entrySet()) {
                    baby.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The whole container is serialized again, and commit() writes to disk before returning.
        pref.edit().putString(App.EXTRA_BABY_INFO, container.toString()).commit();
    }

    /**
     * Returns WebHelper's result code; only on 0 is verifyCodeNO[0] set, and a reply without an
     * integer "vCodeSeqNo" turns into WebHelper.ERROR_RESPONSE. verifyCodeNO needs at least one
     * element.
     */
    public static int requestVerificationCode(int[] verifyCodeNO, String phone) throws InterruptedException {
        final JSONObject[] content = new JSONObject[1];
        int result = WebHelper.get_verifycode(content, phone);
        if (result == 0) {
            try {
                verifyCodeNO[0] = content[0].getInt("vCodeSeqNo");
            } catch (JSONException e) {
                e.printStackTrace();
                result = WebHelper.ERROR_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Fills token[0] with the saved user and token[1] with the saved token, so an array passed in
     * needs length 2. Valid means an expire time was set, has not passed and is at most
     * EXPIRE_MILLIS ahead, and, when an array is given, both values are non-empty. Both token
     * methods lock App.class, so the token and its expire time are read and written as a pair.
     */
    public static synchronized boolean getToken(Context context, String[] token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TOKEN_PREF, Context.MODE_PRIVATE);
        String usr = PreferenceManager.getDefaultSharedPreferences(context).getString(EXTRA_USER, null);
        String tk = sharedPreferences.getString(KEY_TOKEN, null);
        long expireTime = sharedPreferences.getLong(KEY_EXPIRE_TIME, 0);
        // The expire time is in the elapsedRealtime base, set by updateToken to EXPIRE_MILLIS
        // ahead; further ahead it was saved before a restart reset that clock.
        long now = SystemClock.elapsedRealtime();
        // Example: updateToken at elapsed 1000 saves 81000; at now 50000 the gap is 31000, so
        // valid; at now 90000 it has passed. After a restart with now 500, the gap 80500 exceeds
        // 80000, so invalid.
        boolean valid = expireTime != 0 && now <= expireTime && expireTime - now <= EXPIRE_MILLIS;
        // With a null array only the time check decides the result.
        if (token != null) {
            token[0] = usr;
            token[1] = tk;
            if (TextUtils.isEmpty(token[0]) || TextUtils.isEmpty(token[1])) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * An empty token removes only KEY_TOKEN and leaves the old expire time, so a getToken call
     * with a null array can still report valid until that time passes. apply() updates the
     * in-memory preferences at once, so the next getToken sees the change before the disk write
     * ends.
     */
    public static synchronized void updateToken(Context context, String token) {
        SharedPreferences.Editor edit = context.getSharedPreferences(TOKEN_PREF, Context.MODE_PRIVATE).edit();
        if (TextUtils.isEmpty(token)) {
            edit.remove(KEY_TOKEN).apply();
        } else {
            long expireTime = SystemClock.elapsedRealtime() + EXPIRE_MILLIS;
            edit.putString(KEY_TOKEN, token).putLong(KEY_EXPIRE_TIME, expireTime).apply();
        }
    }

    /**
     * The name carries the app's versionName, or "1.0" if the package lookup fails; the file sits
     * in the app's external files directory.
     */
    public static File getErrorFile(Context c) {
        String version = "1.0";
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new File(c.getExternalFilesDir(null), String.format("error_%s.txt", version));
    }

    /**
     * Same naming as getErrorFile with a "log_" prefix, so both files for one version share that
     * directory.
     */
    public static File getLogFile(Context c) {
        String version = "1.0";
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new File(c.getExternalFilesDir(null), String.format("log_%s.txt", version));
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A bounds-only decode runs on the calling thread, then the full decode runs in an AsyncTask
     * and the result is set in onPostExecute on the UI thread. One Options object is shared by
     * both passes, so the second pass reads the size found by the first.
     */
    public static void showThumbnail(final ImageView iv, final String path, final int pictureSpaceHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        //first step get picture info
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        // ~0 is -1; decodeFile overwrites it only when it reads the header, so a value still at -1
        // means the file could not be read.
        options.outWidth = ~0;
        BitmapFactory.decodeFile(path, options);
        if (!options.mCancel && options.outWidth != ~0 && options.outHeight != ~0) {
            new AsyncTask<Void, Integer, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    //second step parse picture data
                    options.inSampleSize = options.outHeight / pictureSpaceHeight;
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    final Bitmap bmp = BitmapFactory.decodeFile(path, options);
                    return bmp;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {
                    super.onPostExecute(bmp);
                    // If decoding fails the view keeps whatever image it had.
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                    }
                }
            }.execute();
        }
    }

    /**
     * Sends one stream in chunks of at most MAX_SIZE bytes. Each chunk is Base64-encoded and
     * passed to WebHelper.uploadFile with its absolute position mOffset + offset. The loop stops
     * at end of stream, on a nonzero result or on interrupt, and getUrl gives the URL returned by
     * the last successful chunk.
     */
    public static class UploadThread extends Thread {
        private static final String TAG = "UPLOAD";

        /**
         * 1 MiB per chunk; the constructor lowers it to the total size when the stream is smaller,
         * so a 300000-byte upload uses a 300000-byte buffer.
         */
        private long MAX_SIZE = 1024 * 1024;

        private final Context mContext;
        private final String mToken;
        private final long mTotal;
        private final long mOffset;
        /**
         * uploadFile also reads this field after join and uses it as the key in its result map.
         */
        private InputStream mIs;
        private String mUrl;

        /**
         * 构造上传线程
         *
         * @param is     输入流
         * @param token  上传文件的token
         * @param offset 起始偏移位置
         * @param total  总大小
         * @throws IOException
         */
        public UploadThread(Context context, InputStream is, String token, long offset, long total) throws IOException {
            this.mContext = context;
            this.mToken = token;
            this.mOffset = offset;
            this.mTotal = total;
            this.mIs = is;
            this.mIs.skip(mOffset);

            if (MAX_SIZE > mTotal) {
                MAX_SIZE = mTotal;
            }
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public void run() {
            // One buffer is allocated per run and reused for every chunk.
            byte[] buffer = new byte[(int) MAX_SIZE];
            long offset = 0;
            String[] url = new String[1];
            int result = 0;
            try {
                // offset counts from mOffset. Example: 2.5 MiB total sends 1 MiB at 0, 1 MiB at
                // 1048576, then 0.5 MiB at 2097152.
                while (offset < mTotal && !isInterrupted()) {
                    int more = (int) (mTotal - offset);
                    if (more > MAX_SIZE) {
                        more = (int) MAX_SIZE;
                    }
                    int request = more;
                    // read may return fewer bytes than requested; only the returned count is
                    // encoded and added to offset, so the next read resumes where this one
                    // stopped.
                    more = mIs.read(buffer, 0, more);

                    if (DEBUG) {
                        Log.i(TAG, String.format("thread:%s read from:%d, request:%d, return:%d", getName(), mOffset + offset, request, more));
                    }

                    if (more == -1) {
                        break;
                    }

                    String base = Base64.encodeToString(buffer, 0, more, Base64.DEFAULT);
                    result = WebHelper.uploadFile(mContext, url, mToken, mOffset + offset, more, base);
                    if (DEBUG) {
                        Log.i(TAG, String.format("thread:%s,offset:%d, count:%d, total:%d", getName(), mOffset + offset, more, mTotal));
                    }
                    offset += more;
                    // offset is advanced before the check, but on failure mUrl is not updated and
                    // keeps the previous chunk's URL, or null.
                    if (result != 0) {
                        break;
                    }
                    // Set after every successful chunk, so once the loop ends mUrl holds the value
                    // from the final chunk.
                    mUrl = url[0];
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 将各个输入流分块上传到服务器, 上传成功的地址存入urls
     *
     * @param is   传送的文件
     * @param urls 输入流与上传后地址的对应表
     */
    public static void uploadFile(Context context, InputStream[] is, Map<InputStream, String> urls) throws InterruptedException, JSONException, IOException {
        final int ProcessorCount = Runtime.getRuntime().availableProcessors();
        List<UploadThread> threads = new ArrayList<UploadThread>();
        for (InputStream aIs : is) {
            int result = 0;
            try {
                final JSONObject[] content = new JSONObject[1];
                int size = aIs.available();
                if (DEBUG) {
                    Log.i("UPLOAD", String.format("file total size:" + size));
                }
                {
                     /*apply token and get uploadfile path*/
                    result = WebHelper.getCommonInfo(context, content, "get_uploadfile_token", "filesize", size, "filetype", "jpg");
                    if (result == 0) {
                        final String token = content[0].getString("token");
                        long offset = 0;
                        UploadThread t = new UploadThread(context, aIs, token, offset, size);
                        threads.add(t);
                        t.start();
                    }
                    Thread.yield();
                    // Every thread started so far is joined; join on a finished thread returns at
                    // once and put stores the same key and URL again, so the map ends with one
                    // entry per stream.
                    for (UploadThread t : threads) {
                        t.join();
                        final String url = t.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            // Keyed by the stream object passed in, so callers look up each URL
                            // with that same stream.
                            urls.put(t.mIs, url);
                        }
                    }
                    if (DEBUG) {
                        Log.i("UPLOAD", String.format("thread size:" + threads.size()));
                    }
                }
            } catch (Throwable e) {
                if (result != 0) {
                    for (Thread t : threads) {
                        t.interrupt();
                    }
                    break;
                }
                throw e;
            }
            // Success moves to the next stream; a nonzero code interrupts all started threads and
            // stops.
            if (result == 0) {
                continue;
            }
            for (Thread t : threads) {
                t.interrupt();
            }
            break;
        }
    }

    /**
     * Opens uri.getPath() as a plain file path, so this works only for URIs whose path is a file
     * on disk.
     */
    private static void uri2File(Context context, Uri uri, String path) throws IOException {
        final InputStream is = new FileInputStream(uri.getPath());
        is2File(context, is, path);
        is.close();
    }

    /**
     * c is the list's cursor; its "_id" selects one row of "chat", whose content, sender and
     * status fill the ViewHolder that the caller must have set as convertView's tag. The sender is
     * looked up in "person" by my_index for name and photo. If no chat row matches, the view is
     * left as it was. Both inner cursors are closed before returning.
     */
    public static void bindChat(Context context, View convertView, Cursor c) {
        final int _id = c.getInt(c.getColumnIndex("_id"));
        final Cursor chatCursor = BabyOnlineSQLiteOpenHelper.getDB().query("chat", null, "_id" + "=?", new String[]{String.valueOf(_id)}, null, null, null);
        if (chatCursor.moveToFirst()) {
            String content = chatCursor.getString(chatCursor.getColumnIndex("content"));
            String source = chatCursor.getString(chatCursor.getColumnIndex("sender_user_index"));
            int read_state = chatCursor.getInt(chatCursor.getColumnIndex("status"));

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Stores the list position so later handlers can tell which row this view shows.
            holder.mPosition = c.getPosition();
            TextView text = holder.mContentText;
            text.setText(content);
            TextView from = holder.mUserName;

            ImageView img = holder.mHeadIcon;
            // Reset to the default icon first so a recycled row does not keep the previous
            // sender's picture when this sender has no photo URL.
            img.setImageResource(R.drawable.ic_user);

            final Cursor personCursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(
                    String.format("select %s, %s from %s where %s = ?", "photourl",
                            "name", "person", "my_index"), new String[]{String.valueOf(source)});
            if (personCursor.moveToFirst()) {
                String userName = personCursor.getString(personCursor.getColumnIndex("name"));
                from.setText(userName);
                String photourl = personCursor.getString(personCursor.getColumnIndex("photourl"));
                if (!TextUtils.isEmpty(photourl)) {
                    int size = context.getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                    Picasso picasso = Picasso.with(context);
                    // With DEBUG on, Picasso marks each image with a colour showing where it was
                    // loaded from.
                    picasso.setIndicatorsEnabled(App.DEBUG);
                    // Resizes to the square icon size; centerInside keeps the aspect ratio within
                    // that square.
                    picasso.load((photourl)).resize(size, size).centerInside().into(img);
                }
            }
            personCursor.close();
            if (read_state == 0) {
                holder.mNewMessage.setVisibility(View.VISIBLE);
            } else {
                holder.mNewMessage.setVisibility(View.INVISIBLE);
            }
        }
        chatCursor.close();
    }

    /**
     * Picks the entry at the saved position EXTRA_CURRENT_BABY_INDEX (default 0); a position past
     * the end falls back to the first baby. With 2 babies and saved position 3 it returns the
     * first one. An empty array, or no saved list when babyinfo is null, throws JSONException.
     */
    public static JSONObject getBabyFromBabies(Context c, JSONObject babyinfo) throws JSONException {
        if (babyinfo == null) {
            String sbabyinfo = PreferenceManager.getDefaultSharedPreferences(c).getString(App.EXTRA_BABY_INFO, null);
            if (TextUtils.isEmpty(sbabyinfo)) {
                throw new JSONException("baby info is empty");
            }
            babyinfo = new JSONObject(sbabyinfo);
        }
        JSONObject baby = null;
        JSONArray babys = babyinfo.getJSONArray("baby");
        int index = PreferenceManager.getDefaultSharedPreferences(c).getInt(App.EXTRA_CURRENT_BABY_INDEX, 0);

        if (babys.length() > index) {
            baby = babys.getJSONObject(index);
        } else if (babys.length() > 0) {
            baby = babys.getJSONObject(0);
        }
        if (baby == null) {
            throw new JSONException("no baby found!");
        }
        return baby;
    }

    /**
     * Focuses the message field and swaps the send button icon after every edit: the pressed icon
     * while text is present, the plain one when the field is empty.
     */
    public static void initSenderBar(final View senderBar) {
        EditText et = (EditText) senderBar.findViewById(R.id.chat_et_message);
        et.requestFocus();
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ImageButton ib = (ImageButton) senderBar.findViewById(R.id.btn_send);
                ib.setImageResource(s.length() > 0 ? R.drawable.ic_action_action_send_pressed : R.drawable.ic_action_send);
            }
        });
    }

    /**
     * Restores the server address saved under the user's name in default preferences
     * (getWebserviceURL stores it under the phone string), falling back to WebHelper.sURL. It then
     * loads the saved user info into sUserInfo; unparsable JSON leaves sUserInfo as it was.
     */
    public static void initWebHelper(Context context) {
        SharedPreferences pref = App.getSharedPreferences(context);
        {
            String[] tokens = new String[2];
            // The return value is ignored because only the saved user name is needed, so an
            // expired token still lets the address be restored.
            getToken(context, tokens);
            if (!TextUtils.isEmpty(tokens[0])) {
                WebHelper.setFixedUrl(pref.getString(tokens[0], WebHelper.sURL));
            }
        }
        final String userInfo = pref.getString(EXTRA_USER_INFO, null);
        if (!TextUtils.isEmpty(userInfo)) {
            try {
                sUserInfo = new JSONObject(userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Text goes to the Android log at the given priority and tag; throwables bypass LogPrinter and
     * go to printStackTrace.
     */
    public static class LogPrinterEx implements AppPrinter {

        private final LogPrinter mLogPrinter;

        public LogPrinterEx(int priority, String tag) {
            mLogPrinter = new LogPrinter(priority, tag);
        }

        public void println(Throwable ex) {
            ex.printStackTrace();
        }

        public void println(String x) {
            mLogPrinter.println(x);
        }
    }

    public static void log(String msg) {
        if (App.sPrinter != null) {
            App.sPrinter.println(msg);
        }
    }

    public static void logException(Throwable e) {
        if (App.sPrinter != null) {
            App.sPrinter.println(e);
        }
    }

    /**
     * Runs both decode passes on the calling thread. The formula reduces to (int)(ratio × √2):
     * outHeight 1200 with space 400 gives ratio 3, then 4.24, then 4. The decoder rounds any other
     * value down to a power of two.
     */
    public static void setBackgroundThumbnail(View view, String path, int pictureSpaceHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //first step get picture info
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        options.outWidth = ~0;
        BitmapFactory.decodeFile(path, options);
        if (!options.mCancel && options.outWidth != ~0 && options.outHeight != ~0) {
            //second step parse picture data
            options.inSampleSize = (int) Math.pow(2.0, Math.log(options.outHeight * 1.0F / pictureSpaceHeight) / Math.log(2.0) + 0.5);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            final Bitmap bmp = BitmapFactory.decodeFile(path, options);
            view.setBackgroundDrawable(new BitmapDrawable(bmp));
        }
    }

    /**
     * Keeps the last 11 characters of a longer number, so a 14-character number with a country
     * prefix is cut to 11; a null number becomes "".
     */
    public static String getLocalPhoneNumber(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tManager.getLine1Number();
        if (number != null) {
            int length = number.length();
            if (length > 11) {
                number = number.substring(length - 11, length);
            }
        } else {
            number = "";
        }
        return number;
    }

    /**
     * True only when an active network exists, is Wi-Fi and is connected; with no active network
     * it returns false.
     */
    public static boolean isWifiConnected(Context c) {
        ConnectivityManager mng = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwi = mng.getActiveNetworkInfo();
        return nwi != null ? nwi.getType() == ConnectivityManager.TYPE_WIFI && nwi.isConnected() : false;
    }

    /**
     * Returns the started worker thread, or null when the URL is empty or the view is not VISIBLE.
     * The URL is percent-decoded before hashing, so the cache file name comes from the decoded
     * form. A cached file is only decoded; otherwise it is downloaded first. The bitmap is posted
     * to the main looper because views may only be touched there.
     */
    public static Thread setImageURI(final Context context, final ImageView img, String url) throws IOException {
        if (!TextUtils.isEmpty(url) && img.getVisibility() == View.VISIBLE) {
            final String decodedUrl = decodeUrl(url);
            final File file = url2local(context, decodedUrl);
            if (file.exists()) {
                int height = img.getHeight();
                final int fheight;
                if (height == 0) {
                    final ViewGroup.LayoutParams p = img.getLayoutParams();
                    if (p != null) {
                        height = p.height;
                    }
                    // Layout params may hold MATCH_PARENT or WRAP_CONTENT (negative values), so
                    // anything at or below zero falls through to a measure pass.
                    if (height <= 0) {
                        img.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        height = img.getMeasuredHeight();
                    }
                    fheight = height;
                } else {
                    fheight = height;
                }
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        final Bitmap bmp = getFixedBitmap(file.getPath(), fheight);
                        if (bmp != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    img.setImageBitmap(bmp);
                                }
                            });
                        }
                    }
                };
                t.start();
                return t;
            } else {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {

                            url2file(decodedUrl, file.getPath());
                            Bitmap bmp = null;
                            if (file.exists()) {
                                // Here the height is read from the view on the worker thread at
                                // that moment; if it is 0, getFixedBitmap returns null and nothing
                                // is shown, but the downloaded file stays cached for the next
                                // call.
                                bmp = getFixedBitmap(file.getPath(), img.getHeight());
                            }
                            if (bmp != null) {
                                final Bitmap fbmp = bmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        img.setImageBitmap(fbmp);
                                    }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();

                return t;
            }
        }
        return null;
    }

    /**
     * Returns null when height is 0 or the header cannot be read. The ratio is rounded, then its
     * log2 is rounded, then raised back to a power of two: 1000 into 150 gives 6.67, then 7, then
     * 3, then 8. A ratio below 0.5 rounds to 0, log(0) is negative infinity, and the chain ends at
     * 0, which the decoder treats as 1 (full size). RGB_565 uses half the memory of ARGB_8888 and
     * keeps no alpha.
     */
    public static Bitmap getFixedBitmap(String path, int height) {
        Bitmap bitmap = null;
        if (height != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            //first step get picture info
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            options.outWidth = ~0;
            BitmapFactory.decodeFile(path, options);
            if (!options.mCancel && options.outWidth != ~0 && options.outHeight != ~0) {
                float factor = options.outHeight * 1.0F / height;
                int inSample = (int) (factor + 0.5F);
                inSample = (int) (Math.log(inSample) / Math.log(2.0) + 0.5);
                inSample = (int) (Math.pow(2.0, inSample) + 0.5);
                options.inSampleSize = inSample;
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
        }
        return bitmap;
    }

    /**
     * Decodes on the calling thread; the view is left unchanged when height is 0 or decoding
     * fails.
     */
    public static void setFixedImg(ImageView img, String path, int height) {
        if (height != 0) {
            final Bitmap bmp = getFixedBitmap(path, height);
            if (bmp != null) {
                img.setImageBitmap(bmp);
            }
        }
    }

    /**
     * The file name is the string MD5.byteArray2String makes from the digest of the URL's bytes in
     * the default charset, so one URL always maps to one file in internal storage.
     */
    public static File url2local(Context c, String url) {
        final String file_name = MD5.byteArray2String(MD5.encrypt(url.getBytes()));
        return new File(c.getFilesDir(), file_name);
    }

    /**
     * Downloads with GET and 15-second connect and read timeouts, copying the body into filePath.
     * Any throwable is held in th until both streams are closed, then rethrown by kind. A
     * MalformedURLException comes back as an IOException with its message, and an error status
     * surfaces as the IOException thrown by getInputStream.
     */
    public static void url2file(String myurl, String filePath) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        Throwable th = null;
        // Starts at a value other than -1, so len equals -1 only when the copy loop ran until end
        // of stream; any earlier exit leaves it unequal.
        int len = 500;
        try {
            if (App.DEBUG) {
                Log.i(TAG, String.format("read %s begin.", myurl));
            }
            final URL url = new URL(myurl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            is = conn.getInputStream();
            int total = conn.getContentLength();
            os = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];

            Log.i(TAG, String.format("read %s content-length :%d, contentType:%s.", myurl, conn.getContentLength(), conn.getContentType()));

            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            th = new IOException(e.getMessage());
        } catch (Throwable e) {
            th = e;
        }
        // Both streams are closed before the partial file is deleted below.
        if (is != null) {
            is.close();
        }
        if (os != null) {
            os.close();
        }
        // an incomplete download leaves no file behind
        if (len != -1) {
            if (DEBUG) {
                Log.e(TAG, String.format("read %s result %d.", myurl, len));
            }
            new File(filePath).delete();
        }
        if (th instanceof IOException) {
            throw (IOException) th;
        }
        if (th instanceof RuntimeException) {
            throw (RuntimeException) th;
        }
        if (th instanceof Error) {
            throw (Error) th;
        }
    }

    /**
     * Percent-decodes as UTF-8, also turning '+' into a space: "a%20b+c" becomes "a b c". If
     * decoding throws an IOException, the input is returned unchanged.
     */
    public static String decodeUrl(String url) {
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return url;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * For a FileInputStream, available() gives the bytes left in the file, so a 2 MB file with
     * maxSize 1048576 throws before any reading. The stream is closed in finally on both paths.
     */
    public static String base64File(String path, long maxSize) throws IOException {
        FileInputStream fis = new FileInputStream(path);
        try {
            if (maxSize < fis.available()) {
                throw new IOException("the file is too large");
            }
            return base64Stream(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Sizes one buffer from available() and fills it with a single read; Base64.DEFAULT breaks the
     * output into lines.
     */
    public static String base64Stream(InputStream is) throws IOException {
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * Starts at quality 75 for images of at least 640×480 pixels, else 85, then recompresses while
     * the output exceeds maxSize. The compound division truncates: 75, 50, 33, 22, 14, 9, 6, 4, 2,
     * 1. After the pass at 1 the quality becomes 0 and the loop stops, so the result can still be
     * larger than maxSize.
     */
    public static InputStream compressBmp(Bitmap bmp, int maxSize) {
        ByteArrayOutputStream baos = null;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            boolean large = width * height >= 640 * 480;
            baos = new ByteArrayOutputStream();
            int quality = large ? 75 : 85;
            do {
                baos.reset();
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                quality /= 1.5;
            } while (baos.size() > maxSize && quality != 0);
            // The returned stream reads a copy of the bytes, so closing baos in finally does not
            // affect it.
            return new ByteArrayInputStream(baos.toByteArray());
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the whole stream at full size before compressing.
     */
    public static InputStream compressImageFile(InputStream is, int maxSize) {
        Bitmap bmp = BitmapFactory.decodeStream(is);
        return compressBmp(bmp, maxSize);
    }

    /**
     * With a null path the file goes to internal storage, named by the current time in
     * milliseconds, so two calls in the same millisecond share a name and the later one
     * overwrites. The input stream is not closed here; the caller owns it.
     */
    public static File is2File(Context context, InputStream is, String path) throws IOException {
        File file;
        if (path == null) {
            file = new File(context.getFilesDir(), String.valueOf(System.currentTimeMillis()));
        } else {
            file = new File(path);
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            fos.close();
        }
        return file;
    }

    /**
     * Shows the raw "sendtime" first; if it parses as yyyy-MM-dd HH:mm:ss and falls on today's
     * date it is cut to HH:mm:ss, otherwise the full string stays. A parse failure shows
     * News.getCurrentDateTime() instead.
     */
    public static void bindDateTime(View convertView, Cursor cursor) {
        String sendtime = cursor.getString(cursor.getColumnIndex("sendtime"));
        TextView sendTimer = (TextView) convertView.findViewById(R.id.home_item_sendtime);
        sendTimer.setText(sendtime);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Calendar thisDay = Calendar.getInstance();
            Date date = df.parse(sendtime);

            Calendar theDay = Calendar.getInstance();
            theDay.setTime(date);

            if (theDay.get(Calendar.YEAR) != thisDay.get(Calendar.YEAR)
                    || theDay.get(Calendar.MONTH) != thisDay.get(Calendar.MONTH)
                    || theDay.get(Calendar.DATE) != thisDay.get(Calendar.DATE)) {
            } else {
                SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                sendtime = df1.format(date);
            }
            sendTimer.setText(sendtime);
        } catch (ParseException e) {
            e.printStackTrace();
            sendTimer.setText(News.getCurrentDateTime());
        }
    }

    /**
     * Looks up the address saved under this phone string, defaulting to WebHelper.sURL, and asks
     * WebHelper.redirect only when that value is empty. A successful redirect sets WebHelper.sURL
     * and saves the new address under the phone string. Returns 0 when a stored or default address
     * is used.
     */
    public static int getWebserviceURL(Context context, String phone) {
        final String url = PreferenceManager.getDefaultSharedPreferences(context).getString(phone, WebHelper.sURL);
        int result = 0;
        if (TextUtils.isEmpty(url)) {
            String[] urlOut = new String[1];
            result = WebHelper.redirect(phone, urlOut);
            if (result == 0) {
                WebHelper.sURL = urlOut[0];
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(phone, urlOut[0]).commit();
                App.log("redirect url:" + urlOut[0]);
            } else {
                App.log("get redirect url error...");
            }
        } else {
            WebHelper.sURL = url;
            Log.d("APP", WebHelper.sURL);
        }
        return result;
    }

    /**
     * The stream is opened twice because the bounds pass consumes it; the second open starts again
     * for the real decode. Returns null when opening or reading throws IOException.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            bm = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Doubles the sample while both half-dimensions, divided by it, stay above the request, then
     * doubles once more. 4000×3000 for 500×500 gives halves 2000×1500; the sample goes 1, 2, 4 and
     * stops (500 is not above 500), so it returns 8. An image already within the request returns
     * 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize * 2;
    }

}
