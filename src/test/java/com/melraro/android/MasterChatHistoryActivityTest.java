/*
 * Exercises the chat-history screens with messages injected from other accounts. The helpers act
 * as other users by calling the local server's JSON API directly. as() logs in to get a session
 * and posts one action with that session and the phone added, and call() fails the test unless the
 * reply's errorcode is "0". Tests then log in as the viewing account, open home entry 7, and wait
 * until the injected text shows in the personal or group list. They then check names, times,
 * unread marks and the ChatActivity opened from a row. Several helpers are public static and used
 * by the other test files.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Chat;
import com.melraro.android.babywebhelper.MD5;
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

import java.util.concurrent.Callable;

/** The home screen's "聊天记录": the conversations with people and the class groups. */
@RunWith(RobolectricTestRunner.class)
public class MasterChatHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        // Clears the static user info and server URL so each test logs in from nothing.
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** That user on his own phone (password 123456): logs in, runs one action and returns its reply content. */
    public static JSONObject as(String phone, String action, JSONObject content) throws Exception {
        // The login body is built like the app's: the shared test password goes through
        // MD5.encrypt and byteArray2String, and the device id is made from the phone so each user
        // has its own.
        JSONObject login = new JSONObject().put("mobilephone", phone).put("clientType", "aCareBaby")
                .put("password", MD5.byteArray2String(MD5.encrypt("123456".getBytes()))).put("deviceId", "phone-" + phone);
        // Every call logs in afresh, so the session serves only this one action.
        String session = call("login", login).getString("sessionId");
        // content is changed in place: mobilephone and sessionId are added to the caller's object
        // before it is sent.
        return call(action, content.put("mobilephone", phone).put("sessionId", session));
    }

    /** The parent 张伟 (index 103) on his own phone. */
    public static JSONObject asParent(String action, JSONObject content) throws Exception {
        return as("13800000003", action, content);
    }

    private static JSONObject call(String action, JSONObject content) throws Exception {
        // requestWithResponse must return 0 and fill out[0]. Then the reply's errorcode must be
        // "0", with the action name as the assertion message so a failing call names itself.
        JSONObject[] out = new JSONObject[1];
        assertEquals(0, WebHelper.requestWithResponse(KindergartenServer.SERVICE_URL,
                new JSONObject().put("action", action).put("content", content).toString(), out));
        JSONObject response = out[0].getJSONObject("response");
        assertEquals(action, "0", response.getString("errorcode"));
        // Only the reply's content object is returned.
        return response.getJSONObject("content");
    }

    /** The parent sends the headmaster (index 101) a chat, as his app sends it. */
    public static void parentSays(String content) throws Exception {
        // group_index -1 makes this a direct chat to one receiver; teacherSaysToTheClass does the
        // reverse, with receiver -1 and a group index.
        asParent("user_send_chat", new JSONObject().put("content", content).put("send_user_index", 103)
                .put("receiver_user_index", 101).put("group_index", -1));
    }

    /** The teacher 李老师 (index 102) writes in her class group 小一班 (11). */
    public static void teacherSaysToTheClass(String content) throws Exception {
        as("13800000002", "user_send_chat", new JSONObject().put("content", content).put("send_user_index", 102)
                .put("receiver_user_index", -1).put("group_index", 11));
    }

    public static String chat(String text) throws Exception {
        // Wraps the text as {"type":"chat","value":{"message":...}} with the text as UTF-8 in
        // Base64 without line breaks, and returns the whole object as a string for the content
        // field.
        return new JSONObject().put("type", "chat").put("value", new JSONObject()
                .put("message", android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP))).toString();
    }

    /** Taps that entry of the home screen and starts the screen it asks for. */
    public static <T extends Activity> T openFromHome(MainActivity main, int entry, Class<T> screen) {
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, entry, entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The tap's intent must name the expected screen class before it is built with setup().
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lays the list out tall enough to show every row, as the screen draws it. */
    public static ListView laidOut(ListView list) {
        // A height of 4800 pixels makes the ListView, which only creates views for rows that fit,
        // build children for every row the tests look for; rows past that height are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4800);
        return list;
    }

    /** The position of the row showing that text in the view with that id; -1 if none. */
    public static int position(ListView list, int id, String text) {
        // Positions count laid-out children, which equal adapter positions only while the list is
        // scrolled to the top.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must have a TextView with that id, or this line throws.
            if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The row showing that text in the view with that id; null if none. */
    public static View row(ListView list, int id, String text) {
        int position = position(list, id, text);
        return position < 0 ? null : list.getChildAt(position);
    }

    /** Taps that row of the list. */
    public static void click(ListView list, int position) {
        // Passes the child view, the position and the adapter's id, so the list's item-click
        // listener gets what a real tap gives it.
        laidOut(list).performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    public static ListView personal(Activity history) {
        // The personal and group lists share the id android.R.id.list, so each is looked up inside
        // its own container.
        return (ListView) history.findViewById(R.id.personal_chat).findViewById(android.R.id.list);
    }

    public static ListView groups(Activity history) {
        return (ListView) history.findViewById(R.id.group_chat).findViewById(android.R.id.list);
    }

    @Test
    public void conversationsShowTheLatestMessageItsTimeAndUnreadMarkAndTheClasses() throws Exception {
        // A nanoTime suffix keeps the texts unique across tests sharing the server, so the rows
        // found belong to this run.
        final String text = "老师好，明天几点接孩子？" + System.nanoTime();
        final String classNews = "明天请穿园服" + System.nanoTime();
        parentSays(chat(text));
        teacherSaysToTheClass(chat(classNews));
        // The viewer logs in only after both messages are on the server, so the history loaded
        // includes them.
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        final MasterChatHistoryActivity history = openFromHome(main, 7, MasterChatHistoryActivity.class);
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The class message also shows in the personal list, under its sender, and the
                // group list must hold at least two classes.
                return row(personal(history), R.id.home_item_text, text) != null
                        && row(personal(history), R.id.home_item_text, classNews) != null && groups(history).getCount() >= 2;
            }
        });
        View row = row(personal(history), R.id.home_item_text, text);
        assertEquals("张伟", ((TextView) row.findViewById(R.id.home_item_topic_user_name)).getText().toString());
        // The time must be three two-digit fields joined by colons, such as 09:05:00, with nothing
        // else in the field.
        assertTrue(((TextView) row.findViewById(R.id.home_item_sendtime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // The unread marker is visible because the viewer has not opened this conversation yet.
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_item_message_new).getVisibility());
        row = row(personal(history), R.id.home_item_text, classNews);
        assertEquals("李老师", ((TextView) row.findViewById(R.id.home_item_topic_user_name)).getText().toString());

        assertNotNull(row(groups(history), R.id.home_item_topic_user_name, "中一班"));
        // Tapping a group starts ChatActivity for a result; its title must be the class name and
        // its messages must include the class message.
        click(groups(history), position(groups(history), R.id.home_item_topic_user_name, "小一班"));
        Intent intent = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals("小一班", chat.getTitle().toString());
        assertNotNull(row((ListView) chat.findViewById(android.R.id.list), R.id.home_item_text, classNews));
    }

    @Test
    public void aLeaveRequestInAChatReadsAsText() throws Exception {
        String reason = "发烧去医院" + System.nanoTime();
        // The leave request travels as a chat whose content is an askforleave object instead of a
        // plain message; its id is the current time, so each run differs.
        parentSays(new JSONObject().put("type", "askforleave").put("value", new JSONObject().put("id", System.currentTimeMillis())
                .put("action", "request").put("baby_index", 1001).put("baby_name", "张小明").put("reason", reason)
                .put("begintime", "2024-06-10 08:00:00").put("endtime", "2024-06-10 17:00:00")).toString());
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        final MasterChatHistoryActivity history = openFromHome(main, 7, MasterChatHistoryActivity.class);
        // The row must read the baby's name, 请假：, begin time, 至, end time, a full-width comma and
        // the reason, joined with no other separators.
        final String text = "张小明请假：2024-06-10 08:00:00 至 2024-06-10 17:00:00，" + reason;
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(personal(history), R.id.home_item_text, text) != null;
            }
        });
        int position = position(personal(history), R.id.home_item_text, text);
        click(personal(history), position);
        Intent intent = shadowOf(history).getNextStartedActivityForResult().intent;
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ListView messages = (ListView) chat.findViewById(android.R.id.list);
        // Opening that conversation must not make ChatActivity finish, and its message list must
        // show the same text.
        assertFalse(chat.isFinishing());
        assertNotNull(row(messages, R.id.home_item_text, text));
    }

    /** A chat as get_notify brings it, stored the way the app stores it. */
    private static JSONObject received(int index, int group, int sender, String senderName, int receiver,
            String receiverName, String text, String sendtime) throws Exception {
        // Status 1 and the Base64 chat content give the stored form of a received message; index
        // is the message's own key.
        return new JSONObject().put("index", index).put("group_index", group).put("sender_user_index", sender)
                .put("sender_user_name", senderName).put("receiver_user_index", receiver)
                .put("receiver_user_name", receiverName).put("content", chat(text)).put("sendtime", sendtime).put("status", 1);
    }

    private static String name(ListView list, String text) {
        // Throws a NullPointerException when no row shows that text.
        return ((TextView) row(list, R.id.home_item_text, text).findViewById(R.id.home_item_topic_user_name)).getText().toString();
    }

    @Test
    public void bothChatListsKeepEachConversationWithItsNewestMessageAndItsPartner() throws Exception {
        MainActivity main = LoginFlowTest.logIn("13800000001", "123456");
        // 中一班 (12) hears from 陈老师, passed on as she sent it, to no one; a user whose index is
        // also 12, not among the people here, writes and the headmaster answers.
        BabyOnlineSQLiteOpenHelper.insert(RuntimeEnvironment.getApplication(), Chat.class, new JSONArray()
                .put(received(90001, 12, 105, "陈老师", -1, "", "明天去春游", "2024-06-10 08:00:00"))
                .put(received(90002, -1, 12, "周家长", 101, "王园长", "园长您好", "2024-06-10 09:00:00"))
                .put(received(90003, -1, 101, "王园长", 12, "周家长", "您好，请讲", "2024-06-10 09:05:00")));
        // Both the headmaster's history screen and the plain ChatHistoryActivity, built with the
        // user info as an extra, read the same stored chats.
        MasterChatHistoryActivity master = openFromHome(main, 7, MasterChatHistoryActivity.class);
        ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class, new Intent(main, ChatHistoryActivity.class)
                .putExtra("extra_user_info", App.sUserInfo.toString())).setup().get();
        // The same checks run on both lists. The group message is named by its sender. In the
        // direct exchange the viewer's reply is the later message, so its row shows that reply but
        // names the other user, not the viewer.
        for (final ListView list : new ListView[]{personal(master), history.getListView()}) {
            LoginFlowTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return row(list, R.id.home_item_text, "明天去春游") != null && row(list, R.id.home_item_text, "您好，请讲") != null;
                }
            });
            assertEquals("陈老师", name(list, "明天去春游"));
            assertEquals("周家长", name(list, "您好，请讲"));
        }
    }
}
