/*
 * Drives the work that runs behind the home screen after a login under Robolectric: the
 * QueryInfosService sync and the CheckUpdateIntentService update check, both taken from the
 * services the home screen started. Each test logs in through LoginFlowTest.logIn against the
 * KindergartenServer started in setUp. It then changes the server's state with calls made as
 * another device (call, send, logInElsewhere), and wakes the sync with poll. Finally it uses
 * waitFor to see the result in the notification manager, the local database, the local broadcasts
 * or the login screen. App.sUserInfo, WebHelper.sURL and the LocalBroadcastManager singleton are
 * reset before each test because they are static and outlive it, and tearDown destroys any sync
 * service a test built.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.babyonline.LoginFlowTest.logIn;
import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.melraro.android.ChatHistoryActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.update.CheckUpdateIntentService;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** What runs behind the home screen: the sync service with its session rules, the update check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The current test's Robolectric application; the started and stopped services and the
     * notifications are read from its shadow.
     */
    private Application mApp;
    /**
     * Set only by startSync, so it stays null in tests that never sync, and tearDown checks for
     * that.
     */
    private ServiceController<QueryInfosService> mSync;
    /**
     * The home screen returned by logIn; the session test reads the login screen it started for a
     * result.
     */
    private MainActivity mHome;
    /** The local broadcasts a screen listening for them got. */
    private final Set<String> mTold = new HashSet<String>();
    /**
     * Records only the action name of each broadcast, so an action that arrives twice still counts
     * once in mTold.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTold.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Started first because logIn and every helper call below go through WebHelper to this
        // server.
        KindergartenServer.start();
        // Clearing the logged-in user and the cached URL keeps an earlier test's login from
        // carrying over.
        App.sUserInfo = null;
        WebHelper.sURL = null;
        mApp = RuntimeEnvironment.getApplication();
        // The support library's LocalBroadcastManager is a static singleton that outlives each test's
        // application: drop receivers that screens of earlier tests left registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance call builds a new manager with no
        // receivers.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (mSync != null) {
            // Ends the service a test built before the next test resets the shared static state.
            mSync.destroy();
        }
        // This runs in every test, including those that never registered mReceiver.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
    }

    /** Logs the headmaster in and runs the sync service the home screen started. */
    private QueryInfosService startSync() throws Exception {
        // Logging in makes the home screen start the sync, but Robolectric only records a started
        // service, so the test builds one from that same intent.
        mHome = logIn("13800000001", "123456");
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(QueryInfosService.class.getName(), started.getComponent().getClassName());
        // Checks that the sync is bound to the account just logged in, whose index is 101.
        assertEquals(101, started.getIntExtra("extra_user_index", 0));
        // create followed by startCommand(0, 1) runs onCreate and then onStartCommand with start
        // id 1, in the order the system would.
        mSync = Robolectric.buildService(QueryInfosService.class, started).create().startCommand(0, 1);
        return mSync.get();
    }

    /** Wakes the sync thread for one poll now. */
    private static void poll(QueryInfosService sync) throws Exception {
        // The effect shows up after this returns, so callers follow it with waitFor instead of
        // checking at once.
        sync.setQueryIntervalMillis(0);
    }

    /** An action as another phone sends it; the content of the answer. */
    private static JSONObject call(String action, JSONObject content) throws Exception {
        // out is a one-slot array that the helper fills with the parsed reply. Both the return
        // code 0 and errorcode "0" must hold, so a refused request fails the test here and not in
        // a later assert.
        JSONObject[] out = new JSONObject[1];
        assertEquals(0, WebHelper.requestWithResponse(KindergartenServer.SERVICE_URL,
                new JSONObject().put("action", action).put("content", content).toString(), out));
        assertEquals("0", out[0].getJSONObject("response").getString("errorcode"));
        return out[0].getJSONObject("response").getJSONObject("content");
    }

    private static JSONObject send(JSONObject session, String action, JSONObject content) throws Exception {
        // Adds the session's phone and sessionId to the given content object itself, then sends
        // that object.
        return call(action, content.put("mobilephone", session.getString("mobilephone")).put("sessionId", session.getString("sessionId")));
    }

    private static JSONObject logInElsewhere(String phone) throws Exception {
        // Sends the same password that logIn uses, as the MD5.byteArray2String form of its digest,
        // but with a different deviceId, so the server sees a second device for the same account.
        return call("login", new JSONObject().put("mobilephone", phone)
                .put("password", MD5.byteArray2String(MD5.encrypt("123456".getBytes()))).put("deviceId", "another-phone"));
    }

    private static JSONObject chat(String text) throws Exception {
        // The text is Base64-encoded inside a JSON value object, and that object is spliced as a
        // string into content, so the server gets content as one JSON string; the receiver is 101,
        // the account startSync logs in.
        String value = new JSONObject().put("message", Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP)).toString();
        return new JSONObject().put("content", "{\"type\":\"chat\",\"value\":" + value + "}")
                .put("receiver_user_index", 101).put("group_index", -1);
    }

    private static String base64(String text) throws Exception {
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    private static int topic(JSONObject session, String theme) throws Exception {
        // Posts a topic with a Base64 theme and returns the index of the first topic in the reply;
        // the tests look for local rows by this index.
        return send(session, "send_topic", new JSONObject().put("theme", base64(theme)).put("range", 1).put("school_index", 1))
                .getJSONArray("topic").getJSONObject(0).getInt("index");
    }

    private static long rows(String table, String where) {
        // Counts rows in the app's own database. The where text is raw SQL, so callers build it
        // only from integer indexes.
        return DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), table, where);
    }

    @Test
    public void syncRunsAfterLoginAndChatsFromSeveralSendersOpenTheChatHistory() throws Exception {
        QueryInfosService sync = startSync();
        send(logInElsewhere("13800000002"), "user_send_chat", chat("李老师的消息"));
        send(logInElsewhere("13800000003"), "user_send_chat", chat("张伟的消息"));
        // One poll must pick up both chats, which came from two different accounts.
        poll(sync);

        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sync does its work after poll returns, so the test waits for the notification with
        // id 0 to appear.
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification notification = shadowOf(nm).getNotification(0);
        // The text counts messages, not senders: two chats from two accounts give 2.
        assertEquals("发来了2条消息", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent is unwrapped to its saved intent and launched by hand,
        // and the history screen must not finish on it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class, open).setup().get();
        assertFalse(history.isFinishing());
    }

    @Test
    public void pollStoresEachKindOfRecordAndTellsTheScreens() throws Exception {
        JSONObject teacher = logInElsewhere("13800000002");
        // Both topics exist before the login, so the first sync inside startSync already stores
        // them; the check right after startSync proves that gone is present locally before it is
        // deleted.
        int older = topic(teacher, "小一班的手工作品");
        int gone = topic(teacher, "将被删除的精彩瞬间");
        QueryInfosService sync = startSync();
        assertEquals(1, rows("topic", "my_index=" + gone));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"action-received-message", "action-received-notification",
                "action-received-topics", "action-received-discuss", "action-data-deleted"}) {
            filter.addAction(action);
        }
        // Registered only after startSync, so broadcasts from the login's first sync are not
        // counted.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, filter);

        int chat = send(teacher, "user_send_chat", chat("明天带水彩笔")).getInt("index");
        int notice = send(teacher, "teacher_send_notify", new JSONObject().put("content", "明天开放日").put("type", 0))
                .getJSONArray("notify").getJSONObject(0).getInt("index");
        int topic = topic(teacher, "户外活动");
        int discuss = send(teacher, "user_discuss_topic", new JSONObject().put("topic_index", older)
                .put("discuss_content", base64("请园长指导")).put("discuss_receiver_index", 101))
                .getJSONArray("discuss").getJSONObject(0).getInt("index");
        int like = send(teacher, "user_support_topic", new JSONObject().put("topic_index", older)).getInt("index");
        send(teacher, "del_topic", new JSONObject().put("topic_index", gone));
        // All six changes reach the server before a single poll, and that one poll must bring
        // every one of them.
        poll(sync);

        // mTold holds distinct actions, so a size of five means that each registered action
        // arrived at least once, in any order.
        waitFor(() -> mTold.size() == 5);
        assertEquals(1, rows("chat", "my_index=" + chat));
        assertEquals(1, rows("notify", "my_index=" + notice));
        assertEquals(1, rows("topic", "my_index=" + topic));
        assertEquals(1, rows("discuss", "my_index=" + discuss));
        assertEquals(1, rows("support", "my_index=" + like));
        // The deleted topic, stored by the first sync, must now be gone from the local table.
        assertEquals(0, rows("topic", "my_index=" + gone));
    }

    @Test
    public void expiredTokenLogsInAgainAndASessionTakenElsewhereStopsTheSyncAndAsksForLogin() throws Exception {
        QueryInfosService sync = startSync();
        final String[] token = new String[2];
        // getToken fills token and returns whether it is still valid; only slot 1 is compared
        // below.
        App.getToken(mApp, token);
        final String first = token[1];

        // Moving Robolectric's clock on by 81 seconds is enough for getToken to report false, as
        // the next line asserts, with no real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(81));
        assertFalse(App.getToken(mApp, token));
        poll(sync);
        // The poll that finds an expired token logs in again by itself. Success is a valid token
        // that differs from the first one while sUserInfo keeps the same account.
        waitFor(() -> App.getToken(mApp, token) && !first.equals(token[1]));
        assertEquals("13800000001", App.sUserInfo.getString("mobilephone"));

        // A login to the same account from another device, which the next poll must notice.
        logInElsewhere("13800000001");
        poll(sync);
        final Intent[] stopped = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait, because each
        // getNextStoppedService call moves on to the next one.
        waitFor(() -> (stopped[0] = shadowOf(mApp).getNextStoppedService()) != null);
        assertEquals(QueryInfosService.class.getName(), stopped[0].getComponent().getClassName());
        App.getToken(mApp, token);
        // The stored token is cleared, not just left invalid.
        assertNull(token[1]);

        // the home screen tells why and opens the login screen
        waitFor(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(mHome).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(App.sUserInfo);
    }

    @Test
    public void aTokenSavedBeforeTheDeviceRestartedIsNoLongerValid() throws Exception {
        // Five hours first, so that the reset below moves the clock since boot backwards.
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        logIn("13800000001", "123456");
        String[] token = new String[2];
        assertTrue(App.getToken(mApp, token));
        // the restart begins the clock since boot again near zero
        ShadowPausedSystemClock.reset();
        // After the reset, the same saved token is rejected.
        assertFalse(App.getToken(mApp, token));
    }

    /** Logs the headmaster in and returns the update check that the home screen started. */
    private Intent updateCheck() throws Exception {
        logIn("13800000001", "123456");
        Intent check = null;
        // Drains every started service and keeps the last update-check intent. The sync service
        // started by the same login is skipped, and null comes back if no check was started.
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null; started = shadowOf(mApp).getNextStartedService()) {
            if (CheckUpdateIntentService.class.getName().equals(started.getComponent().getClassName())) {
                check = started;
            }
        }
        return check;
    }

    private void installed(String versionName) {
        // Changes the versionName recorded for the app's own package, which is the version the
        // check then compares with the server's.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = versionName;
    }

    /** The text of the update notification, once it is shown. */
    private String updateNotice() throws Exception {
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notice is posted with id 4870.
        waitFor(() -> shadowOf(nm).getNotification(4870) != null);
        return shadowOf(nm).getNotification(4870).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void updateCheckOffersTheNewerVersionAndForcesItBelowTheLeastVersion() throws Exception {
        Intent check = updateCheck();
        // No installed() call has been made yet, so the package keeps its default versionName and
        // the check only offers the newer version.
        Robolectric.buildService(CheckUpdateIntentService.class, check).create().startCommand(0, 1);
        assertTrue(updateNotice().endsWith("检测到新版本:2.0.16.0901"));

        // an installation older than the server's least version must update before use
        installed("1.9.0");
        // A fresh service with start id 2 runs the check again, now against the lowered version.
        Robolectric.buildService(CheckUpdateIntentService.class, check).create().startCommand(0, 2);
        waitFor(() -> "程序版本过低，必须要升级到最新版本2.0.16.0901才可以继续使用，是否立即更新？"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The forced-update dialog cannot be cancelled to dismiss it.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    @Test
    public void updateCheckComparesTheVersionsNumberByNumber() throws Exception {
        // 2.0.9 is older than the server's 2.0.16
        Intent check = updateCheck();
        // Compared as text, "2.0.9" would sort after "2.0.16" because '9' > '1'. The notice proves
        // that each part is compared as a number.
        installed("2.0.9.0804");
        Robolectric.buildService(CheckUpdateIntentService.class, check).create().startCommand(0, 1);
        assertTrue(updateNotice().endsWith("检测到新版本:2.0.16.0901"));

        // 10.0.0 is newer than the least version 2.0.0: nothing forces an update
        installed("10.0.0");
        // The latest dialog before this run; a forced-update dialog from the run would replace it.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        final ServiceController<CheckUpdateIntentService> again =
                Robolectric.buildService(CheckUpdateIntentService.class, check).create().startCommand(0, 2);
        // stopSelf with start id 2 marks the end of the second run.
        waitFor(() -> shadowOf(again.get()).getStopSelfId() == 2);
        // Runs the pending main-looper tasks so that any dialog the service posted shows up before
        // the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
