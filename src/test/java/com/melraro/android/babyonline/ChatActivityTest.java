/*
 * Tests one conversation screen reached from the home screen's chat list. The headmaster logs in,
 * opens MasterChatHistoryActivity through openFromHome and taps a parent's row, and ChatActivity
 * is started from the intent that the tap produced. The parent's messages are sent with
 * parentSays. The parent's side is read back through get_notify to check read status and replies.
 * Every text carries System.nanoTime() so that messages left on the server by earlier runs are
 * told apart, and history and chatIntent are kept so that a test can hand ChatActivity's result
 * back to the list.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.MasterChatHistoryActivityTest.asParent;
import static com.melraro.android.MasterChatHistoryActivityTest.chat;
import static com.melraro.android.MasterChatHistoryActivityTest.click;
import static com.melraro.android.MasterChatHistoryActivityTest.laidOut;
import static com.melraro.android.MasterChatHistoryActivityTest.openFromHome;
import static com.melraro.android.MasterChatHistoryActivityTest.parentSays;
import static com.melraro.android.MasterChatHistoryActivityTest.personal;
import static com.melraro.android.MasterChatHistoryActivityTest.position;
import static com.melraro.android.MasterChatHistoryActivityTest.row;
import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.MasterChatHistoryActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** One conversation, opened from the home screen's "聊天记录" list. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Set by openConversation; later used to deliver ChatActivity's result and to look for rows in
     * the list.
     */
    private MasterChatHistoryActivity history;
    private Intent chatIntent;

    @Before
    public void setUp() throws Exception {
        // The same reset as in the other tests: a running server, with no user or URL left over.
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** Logs the headmaster in, opens the chats and taps the conversation with 张伟. */
    private ChatActivity openConversation() throws Exception {
        history = openFromHome(LoginFlowTest.logIn("13800000001", "123456"), 7, MasterChatHistoryActivity.class);
        // The list fills asynchronously, so the tap waits until the parent's row exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(personal(history), R.id.home_item_topic_user_name, "张伟") != null;
            }
        });
        click(personal(history), position(personal(history), R.id.home_item_topic_user_name, "张伟"));
        // The tap starts ChatActivity for a result; the intent is kept so the reply test can feed
        // the result back.
        chatIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
    }

    private static ListView messages(Activity chat) {
        return (ListView) chat.findViewById(android.R.id.list);
    }

    private static String text(ListView list, int position) {
        // laidOut lays out the list first, so getChildAt finds row views to read.
        View row = laidOut(list).getChildAt(position);
        return ((TextView) row.findViewById(R.id.home_item_text)).getText().toString();
    }

    /** The chats between the parent and the headmaster as the parent's get_notify brings them. */
    private static JSONArray parentsChats() throws Exception {
        // The chat array in the parent's notifications holds both directions of the conversation,
        // which is where the read status and the headmaster's reply are found.
        return asParent("get_notify", new JSONObject().put("from_time", "").put("end_time", "").put("type", -1)
                .put("notify_type", -1).put("count", -1)).getJSONObject("notifications").getJSONArray("chat");
    }

    private static String decoded(JSONObject chat) throws Exception {
        // Reverses chat(): it parses the content string, takes value.message and Base64-decodes it
        // as UTF-8.
        String message = new JSONObject(chat.getString("content")).getJSONObject("value").optString("message");
        return new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
    }

    @Test
    public void openingAConversationShowsItNewestLastAndMarksItReadHereAndOnTheServer() throws Exception {
        final String first = "第一条" + System.nanoTime();
        final String second = "第二条" + System.nanoTime();
        parentSays(chat(first));
        parentSays(chat(second));
        ChatActivity chat = openConversation();

        assertEquals("张伟", chat.getTitle().toString());
        ListView list = messages(chat);
        // The newest message is the last row, and the earlier one sits just above it.
        assertEquals(second, text(list, list.getCount() - 1));
        assertEquals(first, text(list, list.getCount() - 2));
        // After opening, no local chat from 103 to 101 has a status other than 1.
        assertEquals(0, DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "chat",
                "sender_user_index = 103 and receiver_user_index = 101 and status != 1"));
        // The server is updated asynchronously. The sum of status over the two messages reaches 2
        // only when both carry 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray chats = parentsChats();
                int read = 0;
                for (int i = 0; i < chats.length(); i++) {
                    JSONObject c = chats.getJSONObject(i);
                    // chat() builds the same string for the same text, so string equality finds
                    // exactly these two messages.
                    if (c.getString("content").equals(chat(first)) || c.getString("content").equals(chat(second))) {
                        read += c.getInt("status");
                    }
                }
                return read == 2;
            }
        });
    }

    @Test
    public void aReplyReachesTheParentAndTheListOnReturnAndAnEmptyOneIsNotSent() throws Exception {
        String question = "请问周五放假吗？" + System.nanoTime();
        parentSays(chat(question));
        final ChatActivity chat = openConversation();
        final ListView list = messages(chat);
        final int shown = list.getCount();
        EditText editor = (EditText) chat.findViewById(R.id.chat_et_message);

        // Two spaces count as empty: a toast appears and no row is added.
        editor.setText("  ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, list.getCount());

        final String reply = "周五正常上课" + System.nanoTime();
        editor.setText(reply);
        chat.findViewById(R.id.btn_send).performClick();
        // The reply must appear at index shown, right after the previous last row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == shown + 1 && reply.equals(text(list, shown));
            }
        });
        // A successful send clears the editor.
        assertEquals("", editor.getText().toString());
        JSONObject received = null;
        JSONArray chats = parentsChats();
        for (int i = 0; i < chats.length(); i++) {
            // Only JSON contents can be decoded, so other contents are skipped before decoded()
            // parses them.
            if (chats.getJSONObject(i).getString("content").startsWith("{") && reply.equals(decoded(chats.getJSONObject(i)))) {
                received = chats.getJSONObject(i);
            }
        }
        assertNotNull(received);
        // Sender 101 and receiver 103 show that the reply went from the logged-in account to the
        // parent.
        assertEquals(101, received.getInt("sender_user_index"));
        assertEquals(103, received.getInt("receiver_user_index"));

        chat.finish();
        // Robolectric does not pass results between activities, so ChatActivity's result code and
        // data are given to the list by hand.
        shadowOf(history).receiveResult(chatIntent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(personal(history), R.id.home_item_text, reply) != null;
            }
        });
        // After getting the result, the list sets RESULT_OK as its own result.
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
    }

    @Test
    public void aMessageArrivingWhileTheListAndTheConversationAreOpenShowsUpInBoth() throws Exception {
        String hello = "您好" + System.nanoTime();
        parentSays(chat(hello));
        ChatActivity chat = openConversation();
        final ListView list = messages(chat);
        final int shown = list.getCount();
        // A sync service for account 101 is started directly here, so that new messages reach both
        // screens while they are open.
        ServiceController<QueryInfosService> service = Robolectric.buildService(QueryInfosService.class,
                new Intent().putExtra("extra_user_index", 101)).create().startCommand(0, 1);
        try {
            final String news = "孩子今天吃药了吗？" + System.nanoTime();
            parentSays(chat(news));
            // Polls every half second; the wait below needs at least one poll after the parent's
            // message.
            service.get().setQueryIntervalMillis(500);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getCount() == shown + 1 && news.equals(text(list, shown))
                            && row(personal(history), R.id.home_item_text, news) != null;
                }
            });
        } finally {
            // Destroyed in finally so that a failed wait does not leave the service running into
            // later tests.
            service.destroy();
        }
    }
}
