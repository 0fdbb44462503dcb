/*
 * Drives the phone-and-password sign-in screen and the data download that follows a successful
 * sign-in. attemptLogin checks the form and starts UserLoginTask. The task's onPreExecute saves
 * the credentials, its background step calls doLoginAndQuery, and its onPostExecute either shows
 * an error code or returns the user info to the caller through setResult. doLoginAndQuery
 * authenticates through doLogin, which stores a server clock offset and session token, then checks
 * the account type and publishes the user JSON in App.sUserInfo and preferences. It then runs
 * queryAndSaveOther to fill local SQLite tables in parallel. mAuthTask is the shared guard that
 * keeps a second attempt from starting while one is running, and onDestroy cancels it.
 */
package com.melraro.android.babyonline;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melraro.android.BabySafeActivity;
import com.melraro.android.CamerasActivity;
import com.melraro.android.GradeActivity;
import com.melraro.android.babyonline.data.Baby;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Grade;
import com.melraro.android.babyonline.data.Lecture;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.babyonline.data.PrizeType;
import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via phone number/password.
 */
public class LoginActivity extends Activity implements View.OnClickListener
{
    public static final String EXTRA_CLASS_ID = "extra_class_id";
    public static final String EXTRA_CLASS_NAME = "extra_class_name";
    public static final String EXTRA_SCHOOL_ID = "extra_school_id";
    public static final String EXTRA_SCHOOL_NAME = "extra_school_name";
    public static final String KEY_USER_INFO = "cin,tsubgkub";

    private static final String KEY_USE_APN = "key_use_apn";


    private static final String TAG = "LoginActivity";

    // UI references.
    private EditText mUserView;
    private EditText mPasswordView;
    /**
     * Phone and password as captured at the last attempt or loaded in onCreate; the login task
     * reads these fields from its worker thread, not the views.
     */
    private String mPhone;
    private String mPassword;


    private View mClearUser;
    private View mClearPwd;
    /**
     * Non-null from the moment a login starts until onPostExecute clears it; attemptLogin returns
     * early while it is set, so repeated taps on the sign-in button during a login do nothing.
     */
    private UserLoginTask mAuthTask = null;


    /**
     * Request codes that let onActivityResult tell the profile-completion screen from the
     * password-change screen (REQUEST_MDY_PWD); the register screen uses the literal 4097.
     */
    private static final int REQUEST_MDY_MY_INFO = 0x1141;
    private ProgressDialog mProgress;
    private static final int REQUEST_MDY_PWD = 0x1142;


    /**
     * Runs on the login worker thread. Returns 0 on success, 0x111111 when the account type is not
     * allowed in this client, a nonzero code from doLogin or the baby-info query, or
     * WebHelper.ERROR_RESPONSE when a JSON field is missing or anything else throws. Being static
     * synchronized, concurrent callers are serialized on the class object.
     */
    public static synchronized int doLoginAndQuery(Context context, String phone, String pwd)
    {
        int rst;
        try
        {
            // One-element array used as an out parameter: doLogin fills content[0] with the login
            // response JSON.
            JSONObject[] content = new JSONObject[1];
            rst = doLogin(context, content, phone, pwd);
            if (rst != 0)
                return rst;
            // Read here so the logout below can pass its second element; App.getToken fills the
            // array in place.
            String[] token = new String[2];
            App.getToken(context, token);
            try
            {
                int type = content[0].getInt("type");
                // With these literals only the "master" comparison is true, so the rule reduces to
                // this: the response "type" must equal 2. Otherwise the new session is logged out
                // and the sentinel 0x111111 is returned, which onPostExecute turns into a role
                // message.
                if (("master".equals("user") && type != 6) ||
                        ("master".equals("teacher") && type != 4)
                        || ("master".equals("master") && type != 2)
                       )
                {
                    WebHelper.logout(token[1]);
                    return 0x111111;
                }

                // Published before queryAndSaveOther runs, because its worker tasks read
                // class_index and school_index from App.sUserInfo.
                App.sUserInfo = content[0];

                // commit() blocks until the value is written, which this method can afford because
                // it already runs off the UI thread; the same key is cleared by the dialog's exit
                // buttons and by a cancelled profile edit.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("extra_user_info", content[0].toString()).commit();

                if ("user".equals("master"))
                {
                    //query the baby's list and save it
                    content = new JSONObject[1];
                    rst = WebHelper.get_baby_info(context,content);
                    if (rst != 0) return rst;
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_baby_info",content[0].toString()).commit();
                }


                // Blocks for up to 100 seconds while the lookup tasks finish. A JSONException from
                // it falls to the ERROR_RESPONSE return below, and an InterruptedException reaches
                // the outer handler with the same result.
                queryAndSaveOther(context);
                return 0;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }


        catch (Exception e)
        {
            e.printStackTrace();
        }
        return WebHelper.ERROR_RESPONSE;
    }

    /**
     * Authenticates and, on success, records the clock offset and session id. Returns
     * App.getWebserviceURL's code when that is nonzero, the WebHelper.login code otherwise, and -1
     * when the reply lacks sessionId. content must have length at least 1; content[0] receives the
     * response JSON.
     */
    public static int doLogin(Context context, JSONObject[] content, String phone,
                              String pwd)
    {
        // Resolves the service address for this phone number; a nonzero result skips the login
        // entirely and is returned unchanged.
        int rst = App.getWebserviceURL(context, phone);

        if (rst == 0)
        {

            String[] datetime = new String[1];
            // The password is passed as the string form of its MD5 digest, together with a privacy
            // token from TheApp; datetime[0] receives the server's time string.
            rst = WebHelper.login(datetime, content, phone, MD5.byteArray2String(MD5.encrypt(pwd
                    .getBytes()))
                    , TheApp.generatePrivacyToken(context));

            // On an invalid-user reply, the default-preferences entry keyed by this phone number
            // is removed and the address is looked up again, so exactly one retry runs.
            if (rst == WebHelper.ERROR_INVALID_USER)
            {

                PreferenceManager.getDefaultSharedPreferences(context).edit().remove(phone).apply();

                int retry = App.getWebserviceURL(context, phone);
                if (retry == 0)
                {
                    rst = WebHelper.login(datetime, content, phone, MD5.byteArray2String(MD5.encrypt(pwd
                            .getBytes()))
                            , TheApp.generatePrivacyToken(context));
                    // Reached only when the second address lookup returned 0; if it failed, rst
                    // keeps the first invalid-user code. A second invalid-user reply wipes local
                    // SQLite history and WebHelper's cache.
                    if (rst == WebHelper.ERROR_INVALID_USER)
                    {
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        BabyOnlineSQLiteOpenHelper.clearHistory(db);
                        WebHelper.clearCache(context);
                    }
                }
            }

            if (rst == 0)
            {
                try
                {
                    Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .parse(datetime[0]);
                    // Stores server time minus elapsedRealtime, so adding a later elapsedRealtime
                    // reading estimates server time. Example: server time T read at 5,000 ms of
                    // uptime stores T − 5000; 2,000 ms later the sum gives T + 2000.
                    // elapsedRealtime counts from boot and ignores changes to the device clock.
                    long local = SystemClock.elapsedRealtime();
                    long server = dt.getTime();

                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("key-millis-differ", server - local)
                            .apply();
                }
                catch (ParseException e)
                {
                    // A time string that does not match yyyy-MM-dd HH:mm:ss stores an offset of 0
                    // and does not fail the login.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("key-millis-differ", 0)
                            .apply();

                    e.printStackTrace();
                    App.logException(e);
                }

                try
                {
                    // sessionId becomes the stored token through App.updateToken; without it an
                    // otherwise successful login returns -1.
                    String sessionId = content[0].getString("sessionId");
                    App.updateToken(context, sessionId);
                    rst = 0;
                }
                catch (JSONException e)
                {
                    // getString throws when sessionId is absent or cannot be read as a string.
                    rst = -1;
                    e.printStackTrace();
                }

            }

        }
        return rst;
    }

    /**
     * Downloads reference data for the signed-in account in parallel and writes it to SQLite
     * through BabyOnlineSQLiteOpenHelper.insert. Each task catches its own exceptions, so one
     * failed request does not stop the others, and a request returning nonzero inserts nothing.
     * Requires App.sUserInfo to be set first.
     */
    public static void queryAndSaveOther(final Context context) throws JSONException, InterruptedException
    {


        // Every branch submits at most five tasks, so no more than five threads are created even
        // though the pool allows 50.
        ExecutorService exe = Executors.newFixedThreadPool(50);


        if ("master".equals("user"))
        {
            // Index of the baby returned by App.getBabyFromBabies, made final so all tasks in this
            // branch share it.
            final int babyindex = App.getBabyFromBabies(context, null).getInt("index");
            //1.  query the user list, save the user to database
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject[] content = new JSONObject[1];
                        // Users are queried with babyindex and -1 for the other two filters; the
                        // reply's "user" array becomes Person rows.
                        int rst = WebHelper.queryUser(context, content, -1, babyindex, -1);
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, Person.class
                                    , content[0].getJSONArray("user"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            //2. query the infos and save them
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // info and content are scratch buffers handed to
                    // QueryInfosService.queryAndSave, which runs only when App.getToken reports a
                    // valid token.
                    int[] info = new int[10];
                    JSONObject[] content = new JSONObject[1];
                    try
                    {


                        String[] token = new String[2];
                        boolean valid = App.getToken(context, token);
                        if (valid)
                        {
                            QueryInfosService.queryAndSave(context, content,
                                    info);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });


            //3 query the cameras of the baby and save it
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Camera and attendance lookups are delegated to static helpers of their
                    // activities, using the same baby index.
                    CamerasActivity.queryAndSaveCamera(context, babyindex);
                }
            });

            //3.3 query the attendance of  the baby
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    BabySafeActivity.queryAndSaveAttendance(context, babyindex);
                }
            });

            //4 query_expert_forum in parenting technology
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject[] content = new JSONObject[1];
                    try
                    {
                        // Entries from the "expertforums" array become Lecture rows.
                        int rst = WebHelper.getCommonInfo(context, content, "query_expert_forum");
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, Lecture.class,
                                    content[0].getJSONArray("expertforums"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            });
        }
        else if ("master".equals("teacher"))
        {

            //1 query the prize type
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject[] content = new JSONObject[1];
                        // Entries from the "prize" array become PrizeType rows.
                        int rst = WebHelper.getCommonInfo(context, content, "get_prize_type");
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, PrizeType.class,
                                    content[0].getJSONArray("prize"));

                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });


            //2 query the baby of the class for that teacher
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject[] content = new JSONObject[1];
                        // class_index comes from App.sUserInfo; a missing field ends this task
                        // through the JSONException handler.
                        int classidx = App.sUserInfo.getInt("class_index");
                        int rst = WebHelper.getCommonInfo(context, content,
                                "get_class_baby", "class_index", classidx);
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, Baby.class,
                                    content[0].getJSONArray("baby"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });


            //3 query the user list and save it.
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject[] content = new JSONObject[1];
                        // Unlike the baby-scoped query, all three filters are -1 here.
                        int rst = WebHelper.queryUser(context, content, -1, -1, -1);
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, Person.class,
                                    content[0].getJSONArray("user"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            //4 query the infos and save them
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    int[] info = new int[10];
                    JSONObject[] content = new JSONObject[1];
                    try
                    {
                        String[] token = new String[2];
                        boolean valid = App.getToken(context, token);
                        if (valid)
                        {
                            QueryInfosService.queryAndSave(context, content,
                                    info);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            //5 query the prizes of the last month and save them
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject[] content = new JSONObject[1];
                    try
                    {
                        // from_time is one calendar month before today in yyyy-MM-dd form.
                        // Calendar.add clamps the day, so a run on the 31st yields the last day of
                        // the previous month. end_time is empty, babyindex 0 and count -1.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, -1);
                        int rst = WebHelper.getCommonInfo(context, content, "get_baby_prize",
                                "babyindex", 0, "from_time", sdf.format(calendar.getTime()),
                                "end_time", "", "count", -1);
                        if (rst == 0)
                        {
                            JSONArray prizes = content[0].getJSONArray("prize");
                            BabyOnlineSQLiteOpenHelper.insert(context, Prize.class, prizes);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else if ("master".equals("master"))
        {

            //1 query the infos and save them
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    int[] info = new int[10];
                    JSONObject[] content = new JSONObject[1];
                    try
                    {
                        String[] token = new String[2];
                        // Same info refresh as in the other branches, skipped when no valid token
                        // is stored.
                        boolean valid = App.getToken(context, token);
                        if (valid)
                        {
                            QueryInfosService.queryAndSave(context, content,
                                    info);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            });

            //2 query the user list and save it
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject[] content = new JSONObject[1];
                        int rst = WebHelper.queryUser(context, content, -1, -1, -1);
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, Person.class,
                                    content[0].getJSONArray("user"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            //3 query the classes of the school for that principal
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {


                    try
                    {
                        JSONObject[] content = new JSONObject[1];
                        // school_index from App.sUserInfo selects which classes queryClassByMaster
                        // returns.
                        int sindex = App.sUserInfo.getInt("school_index");
                        int rst = WebHelper.queryClassByMaster(context, content, sindex);
                        if (rst == 0)
                        {
                            // The same "class" array feeds three consumers: Grade rows,
                            // GradeActivity.parseGrade, and the per-class loop below that stores
                            // each class's babies and teachers.
                            BabyOnlineSQLiteOpenHelper.insert(context, Grade.class,
                                    content[0].getJSONArray("class"));
                            GradeActivity
                                    .parseGrade(content[0].getJSONArray("class"));
                            if (content[0].getJSONArray("class").length() > 0)
                            {
                                // save the babies and teachers of every class
                                for (int i = 0; i < content[0].getJSONArray("class")
                                        .length(); i++)
                                {
                                    JSONArray babys = content[0].getJSONArray("class")
                                            .getJSONObject(i).getJSONArray("baby");
                                    BabyOnlineSQLiteOpenHelper.insert(context, Baby.class,
                                            babys);
                                    JSONArray teachers = content[0]
                                            .getJSONArray("class").getJSONObject(i)
                                            .getJSONArray("teacher");
                                    // Each teacher object is given type 2 and identify 0 before
                                    // insertion as Person rows, so teachers stored from this reply
                                    // carry those values whatever the server sent.
                                    for (int j = 0; j < teachers.length(); j++)
                                    {
                                        JSONObject ob = teachers.getJSONObject(j);
                                        ob.put("type", 2);
                                        ob.put("identify", 0);
                                    }
                                    BabyOnlineSQLiteOpenHelper.insert(context, Person.class,
                                            teachers);
                                }
                            }

                        }
                    }
                    catch (Exception e)
                    {
                        // This task catches Exception, so a class lacking a "baby" or "teacher"
                        // array stops the loop there; classes already processed stay stored.
                        e.printStackTrace();
                    }
                }
            });

            //4 query expert forum in parenting technology
            exe.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject[] content = new JSONObject[1];
                    try
                    {
                        int rst = WebHelper.getCommonInfo(context, content, "query_expert_forum");
                        if (rst == 0)
                        {
                            BabyOnlineSQLiteOpenHelper.insert(context, Lecture.class,
                                    content[0].getJSONArray("expertforums"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            });
        }


        // shutdown stops new submissions and awaitTermination waits up to 100 seconds. If the
        // tasks run longer, the method returns anyway while they keep running, so the caller can
        // report success before every table is filled.
        exe.shutdown();
        exe.awaitTermination(100, TimeUnit.SECONDS);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar bar = getActionBar();
        // A display-options value of 0 under this mask clears both flags, hiding the home icon and
        // the title.
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        // A restored state bundle takes priority; on a fresh start the bundle passed as
        // "extra_bundle" in the intent is used. Either may be null, which rules out auto login
        // below.
        Bundle b = savedInstanceState;

        if (b == null)
        {
            b = getIntent().getBundleExtra("extra_bundle");
        }

        SharedPreferences sp = App.getSharedPreferences(this);
        // mPhone is null on a new instance, so the last saved phone is read here, falling back to
        // the device's own number when none was saved.
        if (TextUtils.isEmpty(mPhone))
        {

            mPhone = sp.getString("com.Lo.EMAIL", null);
            if (TextUtils.isEmpty(mPhone))
            {
                mPhone = App.getLocalPhoneNumber(this);
            }
        }

        // Prefills the password saved by the previous attempt in onPreExecute; empty when none
        // exists.
        mPassword = sp.getString("com.PASSWORD", "");

        // Set up the login form.
        mUserView = (EditText) findViewById(R.id.email);
        mUserView.setText(mPhone);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setText(mPassword);


        mClearUser = findViewById(R.id.login_clear_user);
        // Each clear button is shown only while its field has text; the text watchers below keep
        // this in step with typing.
        if (TextUtils.isEmpty(mPhone))
        {
            mClearUser.setVisibility(View.GONE);
        }
        mClearUser.setOnClickListener(this);

        mClearPwd = findViewById(R.id.login_clear_pwd);
        if (TextUtils.isEmpty(mPassword))
        {
            mClearPwd.setVisibility(View.GONE);
        }
        mClearPwd.setOnClickListener(this);

        TextWatcher tw = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mClearUser.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);

                // Password change is enabled only when the phone field holds exactly 11
                // characters; for example, a 10-character entry leaves it disabled.
                findViewById(R.id.login_change_pwd).setEnabled(
                        s.length() == 11);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
        mUserView.addTextChangedListener(tw);
        // Sets the initial state, since the watcher fires only on later edits.
        findViewById(R.id.login_change_pwd).setEnabled(mUserView.getText().length() == 11);


        tw = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mClearPwd.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
        mPasswordView.addTextChangedListener(tw);

        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.login_regist_new_usr).setOnClickListener(this);
        findViewById(R.id.login_change_pwd).setOnClickListener(this);

        // Automatic sign-in needs a stored phone and password, a true AUTO_LOGIN flag in the
        // bundle, and a connected network; otherwise the form waits for the user.
        if (!TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mPassword) && b != null && b.getBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN"))
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork && activeNetwork.isConnected())
            {
                attemptLogin();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // The dialog is created once, indeterminate and not cancelable by the user, and reused on
        // later shows until it is hidden.
        if (show)
        {
            if (mProgress == null)
            {
                mProgress = ProgressDialog.show(this, null, "请稍候", true, false);
            }
            else
            {
                mProgress.show();
            }
        }
        else
        {
            if (mProgress != null)
            {
                mProgress.dismiss();
                // Nulling after dismiss means the next show builds a new dialog.
                mProgress = null;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed without action; its id comes from the image picker
        // library's R class.
        if (id == com.giljulio.imagepicker.R.id.action_settings)
        {
            return true;
        }
        if (id == R.id.action_abourt)
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);

        }
        // The about item also reaches this line after starting AboutActivity, so its return value
        // is the superclass's.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.sign_in_button)
        {
            attemptLogin();
        }
        else if (id == R.id.login_clear_pwd)
        {
            mPasswordView.setText("");
        }
        else if (id == R.id.login_clear_user)
        {
            mUserView.setText("");
        }
        else if (id == R.id.login_change_pwd)
        {
            // The current field text is used, not mPhone, so a number typed but not yet used to
            // log in is passed on.
            String phone = mUserView.getText().toString();
            if (TextUtils.isEmpty(phone))
            {
                mUserView.requestFocus();
                Toast.makeText(this, "请先输入手机号码", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Intent intent = new Intent(this, MdyPwdActivity.class);
                // Opens the password screen in forgotten-password mode; whatever its result,
                // onActivityResult reloads the password from preferences afterwards.
                intent.putExtra("key_forget_pwd", true);
                intent.putExtra("key_phone", phone);

                startActivityForResult(intent, REQUEST_MDY_PWD);
            }
        }
        else if (id == R.id.login_regist_new_usr)
        {
            Intent intent = new Intent(this, RegisterActivity.class);
            // Passes mPhone, the value from creation or the last attempt, rather than the field's
            // current text.
            intent.putExtra("com.Lo.EMAIL", mPhone);
            startActivityForResult(intent, 4097);
        }
    }

    public void onTestAccountLogin(View v)
    {
        // Picks test account 0 or 1: random × 33333 is rounded and reduced modulo 2. For example,
        // 0.5 gives 16666.5, which rounds to 16667 and yields index 1.
        int idx = (int) (Math.round(Math.random() * 33333) % 2L);
        mUserView.setText(App.TEST_ACCOUNT[idx]);
        mPasswordView.setText(App.TEST_PWD[idx]);
        attemptLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 4097 is the register request: on success the new credentials fill the form and a login
        // starts at once. data is read without a null check, so a RESULT_OK reply must carry an
        // intent.
        if (4097 == requestCode)
        {
            if (resultCode == RESULT_OK)
            {
                mUserView.setText(data.getStringExtra("com.Lo.EMAIL"));
                mPasswordView.setText(data.getStringExtra("com.PASSWORD"));
                attemptLogin();
            }
            else
            {
                Toast.makeText(this, "注册用户未成功。", Toast.LENGTH_SHORT).show();
            }
        }
        else if (REQUEST_MDY_MY_INFO == requestCode)
        {
            if (resultCode == RESULT_OK)
            {

                try
                {
                    // After profile completion the activity finishes either way; the user info
                    // goes back to the caller only when a name is present.
                    String name = App.sUserInfo.getString("name");
                    if (TextUtils.isEmpty(name))
                    {
                        finish();
                    }
                    else
                    {
                        Intent result = new Intent();
                        result.putExtra("extra_user_info", App.sUserInfo.toString());
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    finish();
                }
            }
            else
            {
                // Leaving the profile screen without RESULT_OK removes the stored user info and
                // closes the login screen without setting a result.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("extra_user_info", null)
                        .commit();

                finish();
            }
        }
        else if (REQUEST_MDY_PWD == requestCode)
        {
            // Read from default preferences, so a new password appears here only if the password
            // screen stored it under "com.PASSWORD".
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            mPassword = sp.getString("com.PASSWORD", "");
            mPasswordView.setText(mPassword);
        }
    }


    /**
     * Attempts to sign in the account specified by the login form. If the phone number is
     * missing, the error is presented and no actual login attempt is made.
     */
    public void attemptLogin()
    {
        if (mAuthTask != null)
        {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without a connected network no task starts and mAuthTask stays null, so the user can
        // simply retry.
        if (null == activeNetwork || !activeNetwork.isConnected())
        {
            Toast to = Toast.makeText(this, "网络连接不可用", Toast.LENGTH_SHORT);
            to.setGravity(Gravity.CENTER, 0, 0);
            to.show();
            return;
        }
        // Reset errors.
        mUserView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mPhone = mUserView.getText().toString();
        // Captured on the UI thread before the task starts; the background step reads these fields
        // rather than touching the views.
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a phone number was entered.
        if (TextUtils.isEmpty(mPhone))
        {
            // Only an empty phone is rejected here; an empty password still goes to the server.
            mUserView.setError(getString(R.string.error_invalid_email));
            focusView = mUserView;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else
        {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // An AsyncTask instance runs only once, so each attempt builds a new one; mAuthTask
            // blocks further attempts until onPostExecute clears it.
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }


    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Integer, Integer>
    {

        String mEP;
        String mAddress;
        int mPort;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background login. When the saved phone differs from
            // the new one, the service URL is reset to WebHelper.INTERNAL_URL_DEBUG and local
            // history and cache are cleared before the new account's data is fetched. The new
            // phone and password are then saved, even if the login later fails.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

            String oldPhone = sp.getString("com.Lo.EMAIL", null);
            SharedPreferences.Editor ed = sp.edit();
            if (!TextUtils.isEmpty(oldPhone) && !oldPhone.equals(mPhone))
            {
                if (App.DEBUG)
                {
                    Log.e(TAG, String.format("phone not same as old!new:%s,old:%s",
                            mPhone, oldPhone));
                }
                WebHelper.sURL = WebHelper.INTERNAL_URL_DEBUG;

                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                BabyOnlineSQLiteOpenHelper.clearHistory(db);

                WebHelper.clearCache(LoginActivity.this);
            }
            ed.putString("com.Lo.EMAIL", mPhone)
                    .putString("com.PASSWORD", mPassword)
                    .apply();
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Runs off the UI thread; the returned code is handed to onPostExecute.
            return doLoginAndQuery(LoginActivity.this, mPhone, mPassword);
        }

        @Override
        protected void onCancelled()
        {
            // When the task is cancelled, as onDestroy does, AsyncTask calls this instead of
            // onPostExecute, so only the spinner is hidden here.
            super.onCancelled();
            showProgress(false);
        }

        @Override
        protected void onPostExecute(Integer success)
        {
            mAuthTask = null;
            showProgress(false);
            // 0x111111 is the wrong-role sentinel from doLoginAndQuery; with these literals the
            // principal-only message is the one shown.
            if (success == 0x111111)
            {
                if ("user".equals("master"))
                {
                    Toast.makeText(LoginActivity.this, "家长客户端只允许家长用户登录", Toast.LENGTH_SHORT).show();
                }
                else if ("master".equals("master"))
                {
                    Toast.makeText(LoginActivity.this, "园长客户端只允许园长用户登录", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(LoginActivity.this, "老师客户端只允许老师用户登录", Toast.LENGTH_SHORT).show();
                }
            }
            else if (success == 0)
            {
                try
                {
                    // A reply missing name or index throws here and goes to the JSONException
                    // handler below.
                    String name = App.sUserInfo.getString("name");
                    final int index = App.sUserInfo.getInt("index");
                    // An empty name means the profile is incomplete. A non-cancelable dialog
                    // offers to open MdyMyInfoActivity, whose result returns as
                    // REQUEST_MDY_MY_INFO, or to exit after clearing the stored user info.
                    if (TextUtils.isEmpty(name))
                    {
                        if ("master".equals("user"))
                        {
                            JSONObject obj = App.getBabyFromBabies(LoginActivity.this, null);
                            final int babyIdx = obj.getInt("index");

                            final String babyName = obj.getString("name");
                            // The baby-scoped variant passes the selected baby's index and name to
                            // the profile screen.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
                                    .setMessage("请完善信息后再使用。")
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    Intent intent = new Intent(LoginActivity.this, MdyMyInfoActivity.class);
                                                    intent.putExtra("extra_user_index", index);
                                                    intent.putExtra("extra-baby-idx", babyIdx);
                                                    intent.putExtra("extra-baby-name", babyName);
                                                    startActivityForResult(intent, REQUEST_MDY_MY_INFO);
                                                }
                                            })
                                    .setNegativeButton("退出",
                                            new DialogInterface.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {

                                                    // commit() writes before finish, removing the user
                                                    // info that doLoginAndQuery saved.
                                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                                            .edit()
                                                            .putString("extra_user_info", null)
                                                            .commit();
                                                    finish();
                                                }
                                            })
                                    .setCancelable(false)
                                    .show();

                        }
                        else
                        {
                            // schoolname and classname must both be present, or the JSONException
                            // handler runs before any dialog appears.
                            final String schoolName = App.sUserInfo.getString("schoolname");
                            final String className = App.sUserInfo.getString("classname");



                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
                                    .setMessage("请完善信息后再使用。")
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {
                                                    Intent intent = new Intent(LoginActivity.this, MdyMyInfoActivity.class);
                                                    intent.putExtra("extra_user_index", index);
                                                    intent.putExtra("extra-school-name", schoolName);
                                                    intent.putExtra("extra-class-name", className);
                                                    startActivityForResult(intent, REQUEST_MDY_MY_INFO);
                                                }
                                            })
                                    .setNegativeButton("退出",
                                            new DialogInterface.OnClickListener()
                                            {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which)
                                                {

                                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                                            .edit()
                                                            .putString("extra_user_info", null)
                                                            .commit();
                                                    finish();
                                                }
                                            })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                    else
                    {
                        // Complete profile: the user JSON is handed back to the caller under
                        // "extra_user_info" and this screen closes.
                        Intent data = new Intent();
                        data.putExtra("extra_user_info", App.sUserInfo.toString());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    App.logException(e);
                    // the user info lacks a field
                    Toast.makeText(LoginActivity.this, DisplayFilter.translate(LoginActivity.this, WebHelper.ERROR_RESPONSE), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {

                // Any other code is turned into display text by DisplayFilter.translate.
                Toast.makeText(LoginActivity.this,
                        String.format("%s",
                                DisplayFilter.translate(LoginActivity.this, success)),
                        Toast.LENGTH_SHORT).show();
            }


        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Pairs with MobclickAgent.onPause in onPause for the analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        MobclickAgent.onPause(this);

        // Skipped when finishing, so leaving the screen normally shows no notice. After one second
        // the top activity of the front task is checked; if it belongs to another package, a toast
        // says the app is running in the background.
        if (!isFinishing())
        {
            // tell the user the app keeps running when another app came to the front
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ActivityManager am = (ActivityManager) getSystemService
                                (ACTIVITY_SERVICE);
                        // Any failure here, such as an empty task list, is caught below and only
                        // printed.
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                        if (!cn.getPackageName().equals(
                                getPackageName()))
                        {
                            Toast.makeText(
                                    LoginActivity.this,
                                    getString(com.melraro.android.mymodule.app2.R.string.app_name)
                                            + "正在后台运行", Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Dismissing first keeps the dialog from outliving the activity's window. cancel(true) may
        // interrupt the worker, and onCancelled then runs instead of onPostExecute.
        showProgress(false);
        if (mAuthTask != null)
        {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
        super.onDestroy();
    }
}
