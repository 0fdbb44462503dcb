/*
 * Drives the app's start: MainActivity asks for the login screen when there is no session,
 * LoginActivity posts the typed account to the stub server, and its result is handed back so
 * MainActivity shows its home list. waitFor, logIn, openListFromHome and row are public static
 * helpers that other test classes reuse for logging in and waiting on asynchronous work. setUp
 * clears the static session and server address, so each test starts logged out; the tests then
 * cover refusals, field errors, a stored session surviving a restart, and every home entry opening
 * its screen.
 */
package com.melraro.android.babyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The program's start: MainActivity, the login screen it opens, and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        // Both statics are cleared, so a session or server address left by an earlier test cannot
        // make MainActivity skip the login screen.
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /**
     * Polls the condition, running the main looper's pending tasks between checks so results
     * posted from background work get delivered; it sleeps 20 ms per round and gives up after 60
     * s. A condition that is already true returns at once, without idling the looper.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on a timeout.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the app, types the account into the login screen it opens and hands the result back. */
    public static MainActivity logIn(String phone, String password) throws Exception {
        // setup() runs the activity through create, start and resume; without a session this is
        // where MainActivity starts LoginActivity for a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is kept because receiveResult later matches the result against this exact
        // request.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // a toast an earlier screen showed must not pass for this login's answer
        ShadowToast.reset();
        // The click only sends the request; the answer arrives asynchronously, hence the wait that
        // follows.
        login.findViewById(R.id.sign_in_button).performClick();
        // Either outcome ends the wait: the login screen finishing on success, or any toast on a
        // refusal.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
        // The result is delivered only on success; on a refusal MainActivity is returned
        // untouched, and callers read the toast themselves.
        if (login.isFinishing()) {
            shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }
        return main;
    }

    /**
     * Logs the headmaster in, taps a home entry, starts the list screen it asks for and waits for
     * its rows, laid out tall enough that every row is bound.
     */
    public static <T extends Activity> T openListFromHome(int entry, Class<T> screen) throws Exception {
        // 13800000001 with 123456 is the headmaster account the stub server accepts; the same pair
        // is used across these tests.
        MainActivity main = logIn("13800000001", "123456");
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, entry, entry);
        // The home list's tap starts the screen with a plain startActivity, so the intent is read
        // from the normal started-activity queue.
        T opened = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler_view);
        // The rows load asynchronously, so the wait holds until the adapter reports at least one
        // item.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        // A 100000 px tall exact measure and layout make the RecyclerView bind every row; without
        // it, findViewHolderForAdapterPosition returns null for rows that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return opened;
    }

    /** The row at a position of a screen's list. */
    public static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // A position that was never bound gives a null holder, and reading itemView then throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void withoutASessionTheAppOpensTheLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is started for a result, which is why getNextStartedActivityForResult
        // (not getNextStartedActivity) finds it.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void headmasterLogsInToTheHomeScreenWithTheSchoolStored() throws Exception {
        MainActivity main = logIn("13800000001", "123456");
        ListView home = (ListView) main.findViewById(android.R.id.list);
        assertNotNull(home);
        // The home list has exactly one row per MainActivity.ENTRIES element.
        assertEquals(MainActivity.ENTRIES.length, home.getCount());
        assertEquals("阳光幼儿园", main.getTitle().toString());
        // The login stores the school's grades, grade teachers and lectures in the local database;
        // the lower bounds accept rows already stored by earlier tests.
        assertTrue(DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "grade") >= 2);
        assertTrue(DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "grade_teacher") >= 1);
        assertTrue(DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "lecture") >= 2);
    }

    @Test
    public void demoAccountButtonLogsInToTheHomeScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The demo button has no id used here: it is taken as the last child of the content's
        // first view group, so it depends on the form's child order.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        Button demo = (Button) form.getChildAt(form.getChildCount() - 1);
        assertEquals("体验账号登录", demo.getText().toString());
        demo.performClick();
        // Unlike logIn, the result is delivered afterwards whether the login finished or a toast
        // was shown.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertNotNull(main.findViewById(android.R.id.list));
        // The session stored by the demo login has type 2.
        assertEquals(2, App.sUserInfo.getInt("type"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // The toast must show the server's own message, and with no session stored MainActivity
        // stays open.
        MainActivity main = logIn("13800000001", "badpass");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(App.sUserInfo);
        assertFalse(main.isFinishing());
    }

    @Test
    public void teacherIsRefusedByTheHeadmasterBuild() throws Exception {
        // The stub server accepts this teacher account, but the headmaster build refuses it with a
        // toast.
        logIn("13800000002", "123456");
        assertEquals("园长客户端只允许园长用户登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPhoneShowsItsError() {
        // Built without an intent; the empty-phone check runs on the click itself, so no waiting
        // is needed before reading the field's error.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.email);
        phone.setText("");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), phone.getError().toString());
    }

    @Test
    public void restartWithAStoredSessionGoesStraightHome() throws Exception {
        logIn("13800000001", "123456");
        // Only the in-memory session is dropped; re-running the application's onCreate must
        // restore it from what the login stored.
        App.sUserInfo = null;
        ((TheApp) RuntimeEnvironment.getApplication()).onCreate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null here means no login screen was requested for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNotNull(main.findViewById(android.R.id.list));
    }

    @Test
    public void everyHomeEntryOpensItsScreen() throws Exception {
        MainActivity main = logIn("13800000001", "123456");
        ListView home = (ListView) main.findViewById(android.R.id.list);
        // One pass per home entry: the tap's intent names a screen, which is built and resumed,
        // then torn down before the next entry is tried.
        for (int i = 0; i < home.getCount(); i++) {
            home.performItemClick(null, i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The entry's label is the assertion message, so a failure names the screen that
            // closed itself on opening.
            assertFalse(MainActivity.ENTRIES[i], controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }
}
