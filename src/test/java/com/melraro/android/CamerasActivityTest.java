/*
 * Drives the two camera screens against the stub kindergarten server, with Robolectric standing in
 * for the device. A test logs the headmaster in and taps a home entry to get the starting intent,
 * builds the screen from that intent, and then waits for its lists to fill before it reads or taps
 * any row. serverTimeIs fixes the server's time of day that the screen reads when a camera is
 * tapped, so the opening-hours answer is the same on every run. openWithPackageUntil sets the
 * package's end day on the server first and waits for the screen to store what the server answers.
 * Static login state is cleared before each test.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The school's cameras ("全园监控") and the class cameras ("班级监控"), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest {

    @Before
    public void setUp() throws Exception {
        // The stub server has to be up before any login or list load, because every test here
        // reaches it over the network.
        KindergartenServer.start();
        // Clearing the cached user and base URL makes each test log in from scratch, instead of
        // reusing what an earlier test left in these static fields.
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** The server's time of day as the app keeps it: server millis minus the time since boot. */
    static void serverTimeIs(Context context, String hhmm) throws Exception {
        // Builds today's date at the given time. For example, "10:00" parses as today's date
        // followed by " 10:00", in the local time zone.
        Calendar at = Calendar.getInstance();
        at.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(new SimpleDateFormat("yyyy-MM-dd ").format(at.getTime()) + hhmm));
        // Stores the server time minus the time since boot, so the app can add elapsedRealtime to
        // get back 10:00. commit writes synchronously, so the next check already reads the new
        // offset.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("key-millis-differ", at.getTimeInMillis() - SystemClock.elapsedRealtime()).commit();
    }

    /** Logs the headmaster in and taps a home entry; the intent it starts. */
    static Intent tapHomeEntry(int position) throws Exception {
        // The login helper returns the home screen. This is the screen whose list the tap goes to.
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, position, position);
        // Robolectric hands back the most recent start first, and that start is the tap's. The
        // loop then throws away the older ones, so later getNextStartedActivity calls see only
        // what the camera screen starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // and the login screen's, from the start
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return intent;
    }

    /** Waits for the list to hold the server's cameras and lays it out, so every row is bound. */
    static RecyclerView shown(final RecyclerView list, final int cameras) throws Exception {
        // The adapter fills in the background, so row lookups before this wait would find too few
        // items.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == cameras;
            }
        });
        // A 1080-pixel width and a 100000-pixel height, both exact, give room for every row to be
        // laid out at once. Without this, findViewHolderForAdapterPosition returns null for rows
        // that would be off-screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // This is only valid after shown has laid the list out. A row that was never bound has no
        // holder, and the lookup then throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RecyclerView page(MasterCamerasActivity screen, int page) throws Exception {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Takes the page's fragment from the pager's adapter and then its view. Each page is
        // expected to list six cameras.
        View view = ((MasterCamerasActivity.MyPagerAdapter) pager.getAdapter()).getItem(page).getView();
        return shown((RecyclerView) view.findViewById(R.id.recycler_view), 6);
    }

    @Test
    public void schoolCamerasOnBothPagesWithTheirHoursAndLastPicture() throws Exception {
        // Position 3 in the home list is the school cameras entry. The next line checks that it
        // opens MasterCamerasActivity.
        Intent intent = tapHomeEntry(3);
        assertEquals(MasterCamerasActivity.class.getName(), intent.getComponent().getClassName());
        // the picture the live video screen keeps of the playground camera when it closes
        Context app = RuntimeEnvironment.getApplication();
        // The playground camera is CAM-0802. The test saves a picture under this name before the
        // screen opens, so that the screen finds it when it binds the row.
        FileOutputStream out = app.openFileOutput("CAM-0802-0.jpg", Context.MODE_PRIVATE);
        // The 64 by 48 size lets a later check tell this picture apart from the default thumbnail.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();

        // setup runs create, start and resume, so the pager and its fragments exist when page()
        // reads them.
        final MasterCamerasActivity screen = Robolectric.buildActivity(MasterCamerasActivity.class, intent).setup().get();
        assertEquals("全园监控", screen.getTitle().toString());
        RecyclerView little = page(screen, 0);
        assertEquals("幼儿园大门", text(row(little, 0), android.R.id.text1));
        assertEquals("开放时间:07:30-09:00,16:30-18:00", text(row(little, 0), android.R.id.text2));
        assertEquals("户外操场", text(row(little, 1), android.R.id.text1));
        assertEquals("全天开放", text(row(little, 1), android.R.id.text2));
        assertEquals("小一班午睡室", text(row(little, 3), android.R.id.text1));
        assertEquals("中一班教室", text(row(little, 4), android.R.id.text1));

        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        // Moving to page 1 should swap the second page dot to its focused drawable.
        assertEquals(R.drawable.page_indicator_focused,
                shadowOf(((ImageView) screen.findViewById(R.id.video_preview_page1)).getDrawable()).getCreatedFromResId());
        final RecyclerView big = page(screen, 1);
        assertEquals("食堂", text(row(big, 5), android.R.id.text1));
        assertEquals("开放时间:11:00-13:00", text(row(big, 5), android.R.id.text2));
        // The first camera on page 1 has no saved picture, so it keeps the default thumbnail
        // resource.
        assertEquals(R.drawable.camera_thumb_default, shadowOf(row(big, 0).findViewById(android.R.id.icon).getBackground()).getCreatedFromResId());
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Picasso hands its decoded picture over after a short delay on the (fake) clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return row(big, 1).findViewById(android.R.id.icon).getBackground() instanceof BitmapDrawable;
            }
        });
        // A width of 64 proves that the icon shows the file written above, not a placeholder.
        assertEquals(64, ((BitmapDrawable) row(big, 1).findViewById(android.R.id.icon).getBackground()).getBitmap().getWidth());

        // the package's expiry, asked on opening
        Calendar expiry = Calendar.getInstance();
        // The stub server's package is expected to end 365 days from today.
        // camerasPlayOnlyWhileThePackageRuns resets it to that same day(365).
        expiry.add(Calendar.DAY_OF_MONTH, 365);
        // The screen asks for the expiry in the background and then stores it under "expiretime",
        // so this test has to wait before reading it.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceManager.getDefaultSharedPreferences(screen).contains("expiretime");
            }
        });
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(expiry.getTime()),
                PreferenceManager.getDefaultSharedPreferences(screen).getString("expiretime", null));
    }

    @Test
    public void schoolCameraPlaysOnlyInItsOpeningHours() throws Exception {
        MasterCamerasActivity screen = Robolectric.buildActivity(MasterCamerasActivity.class, tapHomeEntry(3)).setup().get();
        // Setting the time after setup is enough, because the hours are checked at tap time and
        // not when the rows are bound.
        serverTimeIs(screen, "10:00");
        RecyclerView little = page(screen, 0);

        ((ViewGroup) row(little, 0)).getChildAt(0).performClick();
        // At 10:00 the gate's hours, 07:30-09:00 and 16:30-18:00, are both closed. The screen
        // shows a toast and starts nothing.
        assertEquals("该时间段未开放", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((ViewGroup) row(little, 1)).getChildAt(0).performClick();
        // The playground is open all day, so the same tap starts the live video screen.
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(BabyOnlineLiveVideoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("户外操场", live.getStringExtra("key_camera"));
        assertEquals("CAM-0802", live.getStringExtra("extra_puid"));
        // A camera that is open all day gets no time limit. The classroom camera gets one, as
        // assertLiveVideoOfClassroom shows.
        assertFalse(live.hasExtra("key-available-millis"));

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView big = page(screen, 1);
        // On page 1 the start control is button1 inside the row, not the row's first child as on
        // page 0.
        row(big, 3).findViewById(android.R.id.button1).performClick();
        assertEquals("该时间段未开放", ShadowToast.getTextOfLatestToast());
        row(big, 2).findViewById(android.R.id.button1).performClick();
        live = shadowOf(screen).getNextStartedActivity();
        // Row 2 is the classroom camera, which is open from 08:00 to 11:30, so at 10:00 it plays.
        assertLiveVideoOfClassroom(live);
    }

    @Test
    public void schoolCamerasComeBackWhenTheScreenIsBuiltAnew() throws Exception {
        // Keeping the controller lets the test recreate the same activity after moving to page 1.
        ActivityController<MasterCamerasActivity> controller = Robolectric.buildActivity(MasterCamerasActivity.class, tapHomeEntry(3)).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        // a turn of the device, or the system bringing the screen back from its saved state
        MasterCamerasActivity screen = controller.recreate().get();
        // The offset is written again because the rebuilt screen reads it only when a camera is
        // tapped.
        serverTimeIs(screen, "10:00");
        RecyclerView big = page(screen, 1);
        // After the rebuild, page 1 has to load its six cameras again. If it did not, the wait in
        // shown would not end.
        assertEquals("食堂", text(row(big, 5), android.R.id.text1));
        row(big, 2).findViewById(android.R.id.button1).performClick();
        assertLiveVideoOfClassroom(shadowOf(screen).getNextStartedActivity());
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        ((ViewGroup) row(page(screen, 0), 1)).getChildAt(0).performClick();
        // Page 0 still works after the rebuild.
        assertEquals("户外操场", shadowOf(screen).getNextStartedActivity().getStringExtra("key_camera"));
    }

    /** The extras the live video screen connects with, for 小一班教室 (08:00-11:30) at 10:00. */
    private static void assertLiveVideoOfClassroom(Intent live) {
        assertEquals(BabyOnlineLiveVideoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("小一班教室", live.getStringExtra("key_camera"));
        assertEquals("CAM-0803", live.getStringExtra("extra_puid"));
        assertEquals(0, live.getIntExtra("extra_res_idx", -1));
        assertEquals(803, live.getIntExtra("camera-index", 0));
        assertEquals(101, live.getIntExtra("extra_user_index", 0));
        // The connection values are those the stub server gives for this school.
        assertEquals("127.0.0.1", live.getStringExtra("icvs2_host"));
        assertEquals(9590, live.getIntExtra("icvs2_port", 0));
        assertEquals("ep-school1", live.getStringExtra("icvs2_ep"));
        assertEquals("school1", live.getStringExtra("icvs2_id"));
        assertEquals("camera", live.getStringExtra("icvs2_password"));
        assertNull(live.getStringExtra("key-fixed-address"));
        // From 10:00 to 11:30 is 90 minutes, or 5,400,000 ms. The lower bound of 89 minutes allows
        // for the clock running on between serverTimeIs and the tap.
        long available = live.getLongExtra("key-available-millis", 0);
        assertTrue(String.valueOf(available), available > 89 * 60 * 1000 && available <= 90 * 60 * 1000);
    }

    @Test
    public void classCamerasWithHoursAndTimesWatched() throws Exception {
        // Position 4 in the home list opens the class cameras screen.
        Intent intent = tapHomeEntry(4);
        CamerasActivity screen = Robolectric.buildActivity(CamerasActivity.class, intent).setup().get();
        // the school's cameras and those of class 11, not class 12's
        RecyclerView list = shown((RecyclerView) screen.findViewById(R.id.recycler_view), 5);
        assertEquals("幼儿园大门", text(row(list, 0), android.R.id.text1));
        // Each row shows how many times its camera has been watched.
        assertEquals("已观看1523次", text(row(list, 0), R.id.played_times));
        assertEquals("全天开放", text(row(list, 1), android.R.id.text2));
        // The second camera's count shows as "10000+" and not as an exact number.
        assertEquals("已观看10000+次", text(row(list, 1), R.id.played_times));
        assertEquals("小一班午睡室", text(row(list, 3), android.R.id.text1));
        assertEquals("食堂", text(row(list, 4), android.R.id.text1));

        // Tapping the hours text opens a dialog with one line for each opening period, written as
        // "start到end".
        row(list, 2).findViewById(android.R.id.text2).performClick();
        AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, hours.getListView().getCount());
        assertEquals("08:00到11:30", hours.getListView().getItemAtPosition(0));
        assertEquals("14:00到17:00", hours.getListView().getItemAtPosition(1));

        // button2 on a row opens LocalFileActivity, not the live video screen.
        row(list, 0).findViewById(android.R.id.button2).performClick();
        assertEquals(LocalFileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void classCameraPlaysOnlyInItsOpeningHoursAndWithANetwork() throws Exception {
        CamerasActivity screen = Robolectric.buildActivity(CamerasActivity.class, tapHomeEntry(4)).setup().get();
        serverTimeIs(screen, "10:00");
        RecyclerView list = shown((RecyclerView) screen.findViewById(R.id.recycler_view), 5);

        row(list, 3).findViewById(android.R.id.button1).performClick();
        assertEquals("该时间段未开放", ShadowToast.getTextOfLatestToast());
        row(list, 2).findViewById(android.R.id.button1).performClick();
        assertLiveVideoOfClassroom(shadowOf(screen).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device has no connection. The classroom tap that just
        // worked now stops at the network check with its own toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(list, 2).findViewById(android.R.id.button1).performClick();
        assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Sets the headmaster's package to end on that day, taps a home entry and opens the camera
     * screen it starts once that screen has stored the expiry the server answers.
     */
    private static <T extends Activity> T openWithPackageUntil(Class<T> camerasClass, int homeEntry, final String expiry) throws Exception {
        // The end day has to be set before login and opening, because the screen asks the server
        // for it when it opens.
        KindergartenServer.setPackageExpiry("13800000001", expiry);
        Intent intent = tapHomeEntry(homeEntry);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored values from an earlier open in the same test are removed, so the wait below can
        // only succeed once this screen has written its own.
        prefs.edit().remove("expiretime").remove("servertime").commit();
        T screen = Robolectric.buildActivity(camerasClass, intent).setup().get();
        serverTimeIs(screen, "10:00");
        // Both the expiry and the server time have to be stored before a tap can be judged against
        // the package.
        LoginFlowTest.waitFor(() -> expiry.equals(prefs.getString("expiretime", null)) && prefs.contains("servertime"));
        // The class list and the school's two pages each rewrite the one camera table: the next
        // screen opens once this one's loads have ended.
        LoginFlowTest.waitFor(() -> screen instanceof CamerasActivity ? ((CamerasActivity) screen).mBackgroundFinished
                : loaded((MasterCamerasActivity) screen, 0) && loaded((MasterCamerasActivity) screen, 1));
        // The screen is returned only once both of its loads have finished, which keeps its table
        // writes apart from the next screen's.
        return screen;
    }

    static boolean loaded(MasterCamerasActivity screen, int page) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Every page fragment keeps its own mBackgroundFinished flag, so the school screen counts
        // as loaded only when both pages are.
        return ((RecyclerFragment2) ((MasterCamerasActivity.MyPagerAdapter) pager.getAdapter()).getItem(page)).mBackgroundFinished;
    }

    @Test
    public void camerasPlayOnlyWhileThePackageRuns() throws Exception {
        // "Ended" is yesterday and "running" is a year ahead. Both use the same yyyy-MM-dd form
        // that the screen stores.
        String ended = CookbookActivityTest.day(-1);
        String running = CookbookActivityTest.day(365);
        // The finally block puts back a running package even if an assertion fails, so the server
        // is not left with an ended one.
        try {
            CamerasActivity classes = openWithPackageUntil(CamerasActivity.class, 4, ended);
            row(shown((RecyclerView) classes.findViewById(R.id.recycler_view), 5), 2).findViewById(android.R.id.button1).performClick();
            assertEquals("套餐已到期，无法观看视频", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(classes).getNextStartedActivity());

            MasterCamerasActivity school = openWithPackageUntil(MasterCamerasActivity.class, 3, ended);
            // Both screens show the same expiry toast. The reset makes sure the toast checked next
            // comes from the school screen.
            ShadowToast.reset();
            ((ViewGroup) row(page(school, 0), 1)).getChildAt(0).performClick();
            assertEquals("套餐已到期，无法观看视频", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(school).getNextStartedActivity());
        } finally {
            KindergartenServer.setPackageExpiry("13800000001", running);
        }

        // With a running package, the same classroom tap starts live video again.
        CamerasActivity classes = openWithPackageUntil(CamerasActivity.class, 4, running);
        row(shown((RecyclerView) classes.findViewById(R.id.recycler_view), 5), 2).findViewById(android.R.id.button1).performClick();
        assertLiveVideoOfClassroom(shadowOf(classes).getNextStartedActivity());

        MasterCamerasActivity school = openWithPackageUntil(MasterCamerasActivity.class, 3, running);
        ((ViewGroup) row(page(school, 0), 1)).getChildAt(0).performClick();
        assertEquals("户外操场", shadowOf(school).getNextStartedActivity().getStringExtra("key_camera"));
    }

    @Test
    public void openingHoursRule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String hours = new JSONArray().put(new JSONObject().put("begintime", "08:00").put("endtime", "11:30"))
                .put(new JSONObject().put("begintime", "14:00").put("endtime", "17:00")).toString();
        // right[0] receives the end of the period that contains the current time.
        String[] right = new String[1];
        // shown collects every period, joined as "begin-end" and separated by commas.
        StringBuffer shown = new StringBuffer();

        serverTimeIs(context, "08:00");
        // The start is inclusive: 08:00 counts as inside 08:00-11:30, and right[0] becomes 11:30.
        assertTrue(CamerasActivity.checkEnabled(context, hours, shown, right));
        assertEquals("11:30", right[0]);
        assertEquals("08:00-11:30,14:00-17:00", shown.toString());
        serverTimeIs(context, "17:00");
        // The end is inclusive too: 17:00 is still open. A null shown buffer is accepted.
        assertTrue(CamerasActivity.checkEnabled(context, hours, null, right));
        assertEquals("17:00", right[0]);
        serverTimeIs(context, "11:31");
        // 11:31 falls in the gap between the two periods, so the camera is closed. Null for both
        // outputs is accepted.
        assertFalse(CamerasActivity.checkEnabled(context, hours, null, null));
        serverTimeIs(context, "07:59");
        assertFalse(CamerasActivity.checkEnabled(context, hours, null, null));
        // no hours: open all day, and so is a list that cannot be read
        serverTimeIs(context, "23:59");
        // An empty list means open at any time, even at 23:59, and nothing is written to shown.
        assertTrue(CamerasActivity.checkEnabled(context, "[]", shown = new StringBuffer(), null));
        assertEquals("", shown.toString());
        assertTrue(CamerasActivity.checkEnabled(context, "not a list", null, null));
    }
}
