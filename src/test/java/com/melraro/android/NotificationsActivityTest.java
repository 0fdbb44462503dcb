/*
 * Drives the notices screen end to end against the kindergarten server started in setUp. Each test
 * logs the headmaster in through the shared login helper, taps the first home row and builds
 * NotificationsActivity from the intent that tap recorded. The helpers lay the RecyclerView out by
 * hand on a fixed area so its rows exist as child views, find a row by its exact content text, and
 * read the unread marker's visibility. Follow-up screens (web page, detail, sender) are built from
 * intents the notices screen recorded, and their results are handed back with receiveResult, since
 * Robolectric does not route results between activities itself.
 */
package com.melraro.android;

import static com.melraro.android.babyonline.LoginFlowTest.logIn;
import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.QueryInfosService;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The home screen's notices: class notices and school news, reading, sending, the school page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    /**
     * The home screen from the last open() call; the arriving-notice test reads its AlarmManager
     * to find the poll that logging in scheduled.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Each test starts the server and clears the static user and server address, so no test
        // inherits the login state an earlier test left in these fields.
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** Logs the headmaster in and opens the notices from the home screen. */
    private NotificationsActivity open() throws Exception {
        // The number and password are the headmaster's account on the kindergarten server.
        mMain = logIn("13800000001", "123456");
        ListView home = (ListView) mMain.findViewById(android.R.id.list);
        // Position 0 of the home list is the notices entry; the click only records the started
        // intent, which the shadow hands over on the next line.
        home.performItemClick(null, 0, 0);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        // setup() runs create, start, resume and visible, so the list fragment is attached before
        // rows are read.
        return Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
    }

    /** The rows the list shows now, laid out as on a screen. */
    private static List<View> rows(NotificationsActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Robolectric performs no real layout, so the list is measured and laid out by hand; the
        // 20000-pixel height leaves room for rows well beyond a phone screen's height to be bound
        // as children, which row() depends on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        // getChildCount counts only rows currently attached, which after the layout above are
        // those fitting in the 480 by 20000 area.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first laid-out row whose content text matches exactly, or null when none does;
     * tests use null to check that a notice is absent from the current tab.
     */
    private static View row(NotificationsActivity screen, String content) {
        for (View row : rows(screen)) {
            if (text(row, android.R.id.content).equals(content)) {
                return row;
            }
        }
        return null;
    }

    /**
     * icon1 is the unread dot: a row counts as unread only when it is VISIBLE, so INVISIBLE and
     * GONE both read as read.
     */
    private static boolean unread(View row) {
        return row.findViewById(android.R.id.icon1).getVisibility() == View.VISIBLE;
    }

    private static WebView webView(WebViewActivity web) {
        // The WebView is taken as the first child of the activity's content root.
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads the whole body as one string: the \A delimiter matches only at the start of input, so
     * next() returns everything, and an empty body makes next() throw NoSuchElementException.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void classNoticesAndSchoolNewsComeNewestFirstAndUnread() throws Exception {
        NotificationsActivity screen = open();
        List<View> rows = rows(screen);
        // At least two rows are needed for the ordering loop to compare anything.
        assertTrue(rows.size() >= 2);
        for (int i = 1; i < rows.size(); i++) {
            // text2 of each row is compared with the next as plain strings and must be equal or
            // greater, so newest-first holds only while the times share one fixed-width format.
            assertTrue(text(rows.get(i - 1), android.R.id.text2).compareTo(text(rows.get(i), android.R.id.text2)) >= 0);
        }
        View meeting = row(screen, "本周五下午四点在小一班教室召开家长会。");
        assertEquals("小一班家长会", text(meeting, android.R.id.text1));
        assertTrue(unread(meeting));
        // A second class notice is checked so the unread state is not only true of the first row.
        assertTrue(unread(row(screen, "端午节放假三天，6月10日正常入园。")));

        // Switching tabs replaces the fragment through a transaction; executePendingTransactions
        // runs it now so rows() sees the school news list.
        screen.findViewById(R.id.school_news).performClick();
        screen.getFragmentManager().executePendingTransactions();
        View news = row(screen, "我园获评市级示范幼儿园。");
        assertEquals("我园获评市级示范幼儿园", text(news, android.R.id.text1));
        assertTrue(unread(news));
        // The class notice is gone after the switch, so the two kinds are shown one tab at a time
        // rather than merged.
        assertNull(row(screen, "本周五下午四点在小一班教室召开家长会。"));
    }

    @Test
    public void aNoticeWithAnAddressOpensItsWebPage() throws Exception {
        NotificationsActivity screen = open();
        screen.findViewById(R.id.school_news).performClick();
        screen.getFragmentManager().executePendingTransactions();
        // This news item has a page address, so its click starts the web screen instead of the
        // detail screen.
        row(screen, "我园获评市级示范幼儿园。").performClick();

        Intent page = shadowOf(screen).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("我园获评市级示范幼儿园", web.getTitle().toString());
        // The shadow records the URL last passed to loadUrl; fetching it checks the address leads
        // to the article's page on the server.
        String url = shadowOf(webView(web)).getLastLoadedUrl();
        assertTrue(fetch(url).contains("经市教育局评审"));
    }

    @Test
    public void aNoticeWithoutAddressShowsItsTextAndStaysRead() throws Exception {
        NotificationsActivity screen = open();
        row(screen, "本周五下午四点在小一班教室召开家长会。").performClick();

        Intent detail = shadowOf(screen).getNextStartedActivity();
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, detail).setup().get();
        // NewsDetailsActivity's text is a TextView set as the first child of the content root.
        TextView shown = (TextView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("本周五下午四点在小一班教室召开家长会。", shown.getText().toString());
        // Opening marks only that notice read; the other class notice keeps its dot.
        assertFalse(unread(row(screen, "本周五下午四点在小一班教室召开家长会。")));
        assertTrue(unread(row(screen, "端午节放假三天，6月10日正常入园。")));

        // A fresh screen built from the same intent reloads the list, so the read mark must be
        // kept outside the first screen's memory.
        NotificationsActivity again = Robolectric.buildActivity(NotificationsActivity.class, screen.getIntent()).setup().get();
        assertFalse(unread(row(again, "本周五下午四点在小一班教室召开家长会。")));
    }

    @Test
    public void aSentNoticeGoesToTheClassAndShowsInTheList() throws Exception {
        NotificationsActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_send_topic);
        Intent send = shadowOf(screen).getNextStartedActivityForResult().intent;
        // extra-class-idx carries the headmaster's class, 11 on this server; a missing extra gives
        // the default 0 and fails the check.
        assertEquals(11, send.getIntExtra("extra-class-idx", 0));

        final SendNotifyActivity sender = Robolectric.buildActivity(SendNotifyActivity.class, send).setup().get();
        // nanoTime makes the text unique, so neither the list lookup nor the server query can
        // match a notice left by an earlier run or test.
        String notice = "明天上午组织春游，请穿运动鞋。" + System.nanoTime();
        ((EditText) sender.findViewById(android.R.id.edit)).setText(notice);
        shadowOf(sender).clickMenuItem(R.id.action_send);
        // The send completes asynchronously, so the test polls isFinishing before reading the
        // toast.
        waitFor(sender::isFinishing);
        assertEquals("发送通知成功.", ShadowToast.getTextOfLatestToast());
        // The sender's result is passed back by hand; it is what brings the new row into the
        // notices list.
        shadowOf(screen).receiveResult(send, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());

        View row = row(screen, notice);
        // Your own notice shows as read and as the top row.
        assertFalse(unread(row));
        assertEquals(row, rows(screen).get(0));
        // the server keeps it as a notice of the headmaster's class
        JSONObject[] out = new JSONObject[1];
        // Queries the server directly with the stored session; out[0] receives the reply, and
        // count 1 asks for a single notice, so the newest one must be the one just sent.
        WebHelper.getCommonInfo(screen, out, "get_notify", "from_time", "", "end_time", "", "type", -1, "notify_type", 2, "count", 1);
        assertTrue(out[0].getJSONObject("notifications").getJSONArray("notify").getJSONObject(0).getString("summary").contains(notice));
    }

    @Test
    public void anEmptyNoticeIsRefused() throws Exception {
        NotificationsActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_send_topic);
        Intent send = shadowOf(screen).getNextStartedActivityForResult().intent;
        SendNotifyActivity sender = Robolectric.buildActivity(SendNotifyActivity.class, send).setup().get();
        // Sending with the edit box untouched is refused with a toast and the sender stays open.
        shadowOf(sender).clickMenuItem(R.id.action_send);
        assertEquals("请输入通知内容", ShadowToast.getTextOfLatestToast());
        assertFalse(sender.isFinishing());
    }

    @Test
    public void theSchoolIntroductionPageOpens() throws Exception {
        NotificationsActivity screen = open();
        // The about entry has no id of its own; it is reached as the third child of the school
        // news button's parent.
        View about = ((ViewGroup) screen.findViewById(R.id.school_news).getParent()).getChildAt(2);
        assertEquals("关于我园", ((TextView) about).getText().toString());
        about.performClick();

        Intent page = shadowOf(screen).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("关于我园", web.getTitle().toString());
        String url = shadowOf(webView(web)).getLastLoadedUrl();
        // The page address carries u_id=101, the logged-in user's id on this server.
        assertTrue(url.endsWith("/kindergarten/extra/school_introduction.php?u_id=101"));
        String html = fetch(url);
        assertTrue(html.contains("<h1>阳光幼儿园</h1>"));
        assertTrue(html.contains("小一班"));
    }

    @Test
    public void aNoticeArrivingWhileTheListIsOpenShowsUp() throws Exception {
        final NotificationsActivity screen = open();
        final RecyclerFragment list = (RecyclerFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_content);
        // The list's first load must be over before the notice is sent, otherwise that load itself
        // could show the notice and the poll would not be what is tested.
        waitFor(() -> list.mBackgroundFinished);
        // the teacher of class 11 sends a notice from her own phone
        JSONObject[] teacher = new JSONObject[1];
        // A return of 0 means success and fills teacher[0] with the login reply, whose sessionId
        // the send request needs; the password argument is passed exactly as this hex string.
        assertEquals(0, WebHelper.login(null, teacher, "13800000002", "e10adc3949ba59abbe56e057f20f883e", "teacher-phone"));
        final String notice = "下午的亲子活动改在操场。" + System.nanoTime();
        JSONObject request = new JSONObject().put("action", "teacher_send_notify").put("content", new JSONObject()
                .put("mobilephone", "13800000002").put("sessionId", teacher[0].getString("sessionId"))
                .put("content", notice).put("photo", "").put("phototype", "").put("type", 2));
        // Posts the raw JSON to the server address login stored in WebHelper.sURL; 0 means the
        // server accepted it.
        assertEquals(0, WebHelper.requestWithResponse(WebHelper.sURL, request.toString(), new JSONObject[1]));

        // the background poll the home screen scheduled
        AlarmManager alarms = (AlarmManager) mMain.getSystemService(Context.ALARM_SERVICE);
        // The home screen's login scheduled QueryInfosService on an alarm; its saved intent is
        // taken from the pending intent so the service starts as the alarm would start it.
        Intent poll = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        ServiceController<QueryInfosService> service = Robolectric.buildService(QueryInfosService.class, poll).create().startCommand(0, 1);
        // A 500 ms interval makes the poll repeat often enough for waitFor to see the notice
        // within its wait.
        service.get().setQueryIntervalMillis(500);
        waitFor(() -> row(screen, notice) != null);
        // Destroying the service stops further polling before the assertion and before the next
        // test.
        service.destroy();
        // A notice that arrives by polling comes in unread.
        assertTrue(unread(row(screen, notice)));
    }
}
