/*
 * Checks the school-message screen opened from home entry 8 after a fresh login. It verifies that
 * the server's messages show with sender and time, and that sending adds a row. The list is
 * searched through MasterChatHistoryActivityTest's helpers, which lay it out and match rows by
 * their text2 view. Both tests first wait for a known message so the initial load is finished
 * before anything is compared.
 */
package com.melraro.android;

import static com.melraro.android.MasterChatHistoryActivityTest.laidOut;
import static com.melraro.android.MasterChatHistoryActivityTest.openFromHome;
import static com.melraro.android.MasterChatHistoryActivityTest.row;
import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The home screen's "园所消息": the school messages the headmaster sent, and a new one. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Screen and its message list, reopened before every test.
     */
    private MessageActivity messages;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
        messages = openFromHome(LoginFlowTest.logIn("13800000001", "123456"), 8, MessageActivity.class);
        list = (ListView) messages.findViewById(R.id.message_list);
    }

    private boolean shows(String text) {
        return row(list, android.R.id.text2, text) != null;
    }

    @Test
    public void theSchoolMessagesSentShowWithTheirSenderAndTime() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows("下周一上午九点召开全园安全工作会议。");
            }
        });
        View row = row(list, android.R.id.text2, "请各位老师本周五前提交下月教学计划。");
        assertEquals("王园长", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("2024-06-03 08:30:00", ((TextView) row.findViewById(R.id.send_time)).getText().toString());
        // This sample-data text must not be in this list.
        assertNull(row(list, android.R.id.text2, "建议雨天也安排一些室内运动。"));
    }

    @Test
    public void aMessageSentShowsInTheListAndAnEmptyOneIsNotSent() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows("下周一上午九点召开全园安全工作会议。");
            }
        });
        // Row count before the empty send, for comparing after it.
        final int shown = laidOut(list).getChildCount();
        EditText editor = (EditText) messages.findViewById(R.id.chat_et_message);
        // Tapping send with an empty editor must show no toast and add no row.
        messages.findViewById(R.id.btn_send).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(shown, laidOut(list).getChildCount());

        // Cursor the list used before the send.
        Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
        final String text = "本周五下午大扫除" + System.nanoTime();
        editor.setText(text);
        messages.findViewById(R.id.btn_send).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(text);
            }
        });
        // A successful send shows the 发送成功 toast and empties the editor.
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", editor.getText().toString());
        // the reload closes the cursor the list showed before
        assertTrue(before.isClosed());
    }
}
