/*
 * Follows one topic from creation to deletion: the headmaster logs in, sends a topic through the
 * shared TopicsActivityTest helpers, opens it from the topics list, replies on the detail screen
 * and then deletes it. The detail screen's result code is handed back to the topics screen with
 * receiveResult, and the topics list is checked to have one row fewer.
 */
package com.melraro.android;

import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.TopicsActivity;
import com.melraro.android.babyonline.TopicsActivityTest;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** A topic's detail screen, opened from its row in the moments list. */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    @Test
    public void detailShowsANewReplyAndItsSenderDeletesIt() throws Exception {
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        // The topic is sent before the list opens so the list's first load already includes it.
        TopicsActivityTest.sendTopic("要删除的一条");
        TopicsActivity topics = TopicsActivityTest.openTopics(main);
        TopicsActivityTest.row(topics, "要删除的一条").performClick();
        Intent intent = shadowOf(topics).getNextStartedActivityForResult().intent;
        final TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_view);
        // The detail screen loads its single topic row asynchronously, so the test polls the child
        // count.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("要删除的一条", ((TextView) list.getChildAt(0).findViewById(R.id.home_item_topic_theme)).getText().toString());

        list.getChildAt(0).findViewById(R.id.home_item_topic_replay).performClick();
        TopicsActivityTest.reply(detail, "写得真好");
        // Idling the main looper runs the posted update that adds the reply row.
        shadowOf(Looper.getMainLooper()).idle();
        // Replies follow the topic in the same list, so the first reply is child 1.
        assertEquals(2, list.getChildCount());
        View discussion = list.getChildAt(1);
        assertEquals("王园长", ((TextView) discussion.findViewById(android.R.id.title)).getText().toString());
        assertEquals("写得真好", ((TextView) discussion.findViewById(android.R.id.text2)).getText().toString());

        // The menu is built by hand to check that the delete item is offered for this topic.
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_delete_items));
        shadowOf(detail).clickMenuItem(R.id.action_delete_items);
        // Deleting asks first; only the positive button goes on to delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(TopicsActivity.RESULT_DELETED, shadowOf(detail).getResultCode());
        // The count is taken before the result is delivered, so exactly one fewer row is expected
        // after it.
        int count = list(topics).getAdapter().getItemCount();
        shadowOf(topics).receiveResult(intent, TopicsActivity.RESULT_DELETED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, list(topics).getAdapter().getItemCount());
        assertNotEquals("要删除的一条", ((TextView) list(topics).getChildAt(0).findViewById(R.id.home_item_topic_theme)).getText().toString());
    }

    /**
     * Package-visible so other tests in this package can reach the topics list.
     */
    static RecyclerView list(TopicsActivity topics) {
        return (RecyclerView) topics.findViewById(R.id.recycler_view);
    }
}
