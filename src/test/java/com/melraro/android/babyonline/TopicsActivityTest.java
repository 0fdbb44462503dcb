/*
 * Exercises TopicsActivity end to end: a test logs in through LoginFlowTest, posts topics with
 * sendTopic, opens the list from MainActivity with openTopics, then finds a topic's row with row,
 * which scrolls and loads older pages as needed. Interaction goes through real views, namely the
 * like button, reply lines and picture grid. Results are read back from row text, toasts, the
 * reply screen's result and the gallery pager. Asynchronous work is settled by polling with
 * waitFor while idling Robolectric's main looper.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.RecyclerActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The moments list the home screen opens: topics with pictures, likes, replies, older pages, the gallery. */
@RunWith(RobolectricTestRunner.class)
public class TopicsActivityTest {
    /**
     * A topic already on the server before any test posts, by another user and carrying a like and
     * a reply; tests scroll past what they post to find it.
     */
    static final String SUNFLOWERS = "今天小一班的小朋友们一起种下了向日葵。";

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        // App.sUserInfo and WebHelper.sURL are static and outlive a test, so clearing them makes
        // each test log in and resolve the URL again.
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** Sends a topic as the logged-in user through the app's own upload and send_topic calls. */
    public static void sendTopic(String text, String... pictures) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InputStream[] streams = new InputStream[pictures.length];
        for (int i = 0; i < pictures.length; i++) {
            // Pictures are read from stubs/files relative to the working directory.
            streams[i] = new FileInputStream("stubs/files/" + pictures[i]);
        }
        Map<InputStream, String> urls = new HashMap<InputStream, String>();
        // uploadFile fills urls with one file URL per stream, keyed by the stream object, which is
        // why the streams array is kept to look them up in order.
        App.uploadFile(context, streams, urls);
        JSONArray images = new JSONArray();
        for (InputStream s : streams) {
            images.put(new JSONObject().put("fileurl", urls.get(s)));
        }
        // The theme goes out Base64-encoded from the platform default charset; range, class,
        // school and receiver are the same fixed values on every call, and the send must return 0.
        assertEquals(0, WebHelper.getCommonInfo(context, new JSONObject[1], "send_topic",
                "theme", Base64.encodeToString(text.getBytes(), Base64.DEFAULT), "range", 1, "class_index", 11,
                "school_index", 1, "receiver_user_index", 0, "images", images));
    }

    /** Opens "精彩瞬间" from the home screen. */
    public static TopicsActivity openTopics(MainActivity main) throws Exception {
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Item 1 of the home list opens the topics screen; Robolectric only records the start, so
        // the activity is built by hand from the recorded intent.
        final TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // mTask is private to RecyclerActivity and is read by reflection.
        final Field task = RecyclerActivity.class.getDeclaredField("mTask");
        task.setAccessible(true);
        // the server's answer is in once the screen's load task has ended
        waitFor(() -> task.get(topics) == null && list(topics).getAdapter().getItemCount() > 0 && list(topics).getChildCount() > 0);
        return topics;
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler_view);
    }

    /** The shown row of that topic, scrolling down (and so loading older topics) until it shows. */
    public static View row(final Activity screen, String theme) throws Exception {
        RecyclerView list = list(screen);
        // Each position is scrolled into place and the looper idled so its view holder is bound
        // before its theme is read; the loop bound is read again on every pass, so items added by
        // a page load are visited too.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (theme.equals(text(holder.itemView, R.id.home_item_topic_theme))) {
                return holder.itemView;
            }
            // At the last loaded position, a large scroll reaches the list end and starts loading
            // the next older page; the wait ends when the loading indicator is no longer visible.
            if (p == list.getAdapter().getItemCount() - 1) {
                list.scrollBy(0, 100000);
                waitFor(() -> screen.findViewById(R.id.loading_more_progress).getVisibility() != View.VISIBLE);
            }
        }
        // Reached only when the list ends without that theme, for example when a page load adds no
        // items.
        return null;
    }

    /** Waits for Picasso to show its picture; its dispatcher batches results on the (fake) clock. */
    public static void waitForPicture(final ImageView view) throws Exception {
        waitFor(() -> {
            // Each poll moves the fake clock 100 ms forward so batched results get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.getDrawable() != null;
        });
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String discussions(View row) {
        ViewGroup container = (ViewGroup) row.findViewById(R.id.home_item_topic_discuss_container);
        StringBuilder sb = new StringBuilder();
        // Each reply line is followed by a newline, so callers check one line with contains.
        for (int i = 0; i < container.getChildCount(); i++) {
            sb.append(((TextView) container.getChildAt(i)).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void listShowsPicturesLikesDiscussionsAndOlderTopicsAtTheEnd() throws Exception {
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        sendTopic("今天的午餐", "cookbook-fish.jpg", "cookbook-shrimp.jpg", "cookbook-soup.jpg");
        // Ten text topics posted after the lunch topic push it beyond the first page.
        for (int i = 1; i <= 10; i++) {
            sendTopic("第" + i + "条");
        }
        // Local data as after a first login on this device: the first sync brings the newest 10.
        BabyOnlineSQLiteOpenHelper.clearHistory(BabyOnlineSQLiteOpenHelper.getDB());
        // The web cache is cleared as well, so the list must come from a new server request.
        WebHelper.clearCache(main);
        TopicsActivity topics = openTopics(main);
        // The first page holds exactly ten items, newest first, so the last posted topic is at the
        // top.
        assertEquals(10, list(topics).getAdapter().getItemCount());
        assertEquals("第10条", text(list(topics).getChildAt(0), R.id.home_item_topic_theme));

        View lunch = row(topics, "今天的午餐");
        assertEquals("王园长", text(lunch, R.id.home_item_topic_user_name));
        final ViewGroup grid = (ViewGroup) lunch.findViewById(R.id.topic_img_grid);
        assertEquals(3, grid.getChildCount());
        waitForPicture((ImageView) grid.getChildAt(2));

        View sunflowers = row(topics, SUNFLOWERS);
        // Reaching the older topic took at least one page beyond the first ten plus the lunch
        // topic.
        assertTrue(list(topics).getAdapter().getItemCount() > 11);
        assertEquals("李老师", text(sunflowers, R.id.home_item_topic_user_name));
        assertTrue(text(sunflowers, R.id.home_topic_like_user_sets).startsWith("王园长"));
        assertTrue(discussions(sunflowers).contains("张伟回复李老师 : 孩子回家一直在说向日葵，谢谢李老师！"));
    }

    @Test
    public void likeTwiceIsRefusedTheSecondTime() throws Exception {
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        sendTopic("点赞的一条");
        TopicsActivity topics = openTopics(main);
        View row = row(topics, "点赞的一条");
        row.findViewById(R.id.home_item_topic_like).performClick();
        waitFor(() -> "点赞成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("王园长 觉得赞", text(row, R.id.home_topic_like_user_sets));

        // The second click only gets the refusal toast; the like line still holds one name.
        row.findViewById(R.id.home_item_topic_like).performClick();
        waitFor(() -> "您已经点过赞了！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("王园长 觉得赞", text(row, R.id.home_topic_like_user_sets));
    }

    /** Types the reply into the reply screen the tap opened, sends it and hands its result back. */
    public static void reply(Activity opener, String text) throws Exception {
        // The tap started ReplayActivity for a result; after send finishes it, its result code and
        // intent are fed back to the opener by hand, since Robolectric does not deliver results
        // between activities by itself.
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        assertEquals(ReplayActivity.class.getName(), intent.getComponent().getClassName());
        final ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup().get();
        ((EditText) replay.findViewById(android.R.id.edit)).setText(text);
        shadowOf(replay).clickMenuItem(R.id.action_send);
        waitFor(replay::isFinishing);
        shadowOf(opener).receiveResult(intent, shadowOf(replay).getResultCode(), shadowOf(replay).getResultIntent());
    }

    @Test
    public void replyToATopicAndToAnotherUsersReply() throws Exception {
        TopicsActivity topics = openTopics(LoginFlowTest.logIn("13800000001", "123456"));
        View row = row(topics, SUNFLOWERS);
        // Tapping the topic's reply button makes the next reply address the topic itself, shown as
        // "name : text".
        row.findViewById(R.id.home_item_topic_replay).performClick();
        reply(topics, "向日葵长得真好");
        assertTrue(discussions(row).contains("王园长 : 向日葵长得真好"));

        ViewGroup container = (ViewGroup) row.findViewById(R.id.home_item_topic_discuss_container);
        // Tapping an existing reply line addresses the next reply to that reply's author, which
        // the new line shows with 回复 between the two names.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView line = (TextView) container.getChildAt(i);
            if (line.getText().toString().startsWith("张伟回复李老师")) {
                line.performClick();
                break;
            }
        }
        reply(topics, "欢迎常来看看");
        assertTrue(discussions(row).contains("王园长回复张伟 : 欢迎常来看看"));
    }

    @Test
    public void tappedPictureOpensTheGalleryThatSwipesToTheNext() throws Exception {
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        sendTopic("看图的一条", "cookbook-egg.jpg", "cookbook-milk.jpg");
        TopicsActivity topics = openTopics(main);
        ViewGroup grid = (ViewGroup) row(topics, "看图的一条").findViewById(R.id.topic_img_grid);
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(topics).getNextStartedActivity();
        // The intent carries every picture URL of the topic, two here, as a Parcelable array for
        // the gallery to page through.
        assertEquals(2, intent.getParcelableArrayExtra("extra_urls").length);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager is the first child of the activity's content view.
        final ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, pager.getCurrentItem());

        // A synthetic drag from near the right edge leftward in five steps of a sixth of the width
        // each, released near the left edge after 60 ms, makes ViewPager settle on the next page.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 6, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(1, pager.getCurrentItem());
        // Gallery pages are tagged with their URL object, so the second URL finds the page whose
        // image view must get a picture.
        final ImageView shown = (ImageView) pager.findViewWithTag(intent.getParcelableArrayExtra("extra_urls")[1])
                .findViewById(R.id.gallery_item_img);
        waitForPicture(shown);
    }
}
