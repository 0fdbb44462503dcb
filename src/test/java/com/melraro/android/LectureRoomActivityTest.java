/*
 * Checks the lecture list and a lecture's live screen against the sample data of the locally
 * started kindergarten server. openLecture goes from home entry 9 to LectureRoomActivity and taps
 * a lecture. It then builds LectureRoomLivingActivity from the intent that tap started and waits
 * until its comment list has loaded. Tests read row and comment views by id and compare their text
 * with the server's data. The video test also fires the texture view's surface callback by hand,
 * accepts the mobile-data dialog, and waits for the camera to receive its start command.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.channel.StandInCamera;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The expert lecture room, opened from the home screen's "专家讲堂" entry. */
@RunWith(RobolectricTestRunner.class)
public class LectureRoomActivityTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        // Clears the static user info and server URL so nothing from an earlier test's session
        // carries over.
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** Taps a lecture of the list and waits for its comments. */
    private static LectureRoomLivingActivity openLecture(int position) throws Exception {
        // Index 9 of the home list is the lecture-room entry.
        LectureRoomActivity room = LoginFlowTest.openListFromHome(9, LectureRoomActivity.class);
        LoginFlowTest.row(room, position).performClick();
        Intent intent = shadowOf(room).getNextStartedActivity();
        final LectureRoomLivingActivity living = Robolectric.buildActivity(LectureRoomLivingActivity.class, intent).setup().get();
        final ListView comments = (ListView) living.findViewById(R.id.discuss_list);
        // Returns only once the comment adapter holds at least one comment, so callers can read
        // comment 0 straight away; a lecture with no comments would never end this wait.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() > 0;
            }
        });
        return living;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View comment(LectureRoomLivingActivity living, int position) {
        ListView comments = (ListView) living.findViewById(R.id.discuss_list);
        // Builds the comment's view straight from the adapter with no recycled view, so it works
        // without laying out the list and for positions beyond the visible area.
        return comments.getAdapter().getView(position, null, comments);
    }

    @Test
    public void theServersLecturesWithTitleStartTimeAndDescription() throws Exception {
        LectureRoomActivity room = LoginFlowTest.openListFromHome(9, LectureRoomActivity.class);
        // The server holds exactly two lectures; the first row shows title, start time and
        // description in its three fields.
        assertEquals(2, ((RecyclerView) room.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        View first = LoginFlowTest.row(room, 0);
        assertEquals("幼儿情绪管理", text(first, android.R.id.text1));
        assertEquals("2024-06-15 19:00:00", text(first, R.id.lecture_room_start_time));
        assertEquals("儿童心理专家讲解如何帮助孩子认识和表达情绪。", text(first, android.R.id.text2));
        assertEquals("科学膳食与幼儿成长", text(LoginFlowTest.row(room, 1), android.R.id.text1));
    }

    @Test
    public void aLectureShowsItsCamerasVideoDescriptionAndComments() throws Exception {
        LectureRoomLivingActivity living = openLecture(0);
        assertEquals("幼儿情绪管理", living.getTitle().toString());
        assertEquals("儿童心理专家讲解如何帮助孩子认识和表达情绪。", text(living.findViewById(R.id.discuss_panel), R.id.lecture_desc));
        View first = comment(living, 0);
        assertEquals("张伟", text(first, android.R.id.text1));
        assertEquals("孩子发脾气的时候，家长应该先冷静下来吗？", text(first, android.R.id.text2));
        assertEquals("2024-06-15 19:20:00", text(first, R.id.send_time));

        // The video starts with its surface; on mobile data the user agrees first.
        final Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        TextureView render = (TextureView) living.findViewById(R.id.live_video_render);
        // Calls the surface-texture listener by hand with a 704 by 576 surface texture, as the
        // system would when the view's surface became available; this is what starts the video.
        render.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 704, 576);
        // The dialog captured before the surface call is the baseline, and the wait ends when a
        // newer alert dialog, the mobile-data confirmation, is shown.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        // Accepting the dialog lets playback go ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final StandInCamera camera = StandInCamera.get("LECTURE-0701");
        // Streaming is confirmed only by the camera's recorded command list containing that exact
        // start-stream command string.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.mCommands.contains("C_IV_StartStream 0");
            }
        });
    }

    @Test
    public void aPostedCommentIsListedUnderTheLecture() throws Exception {
        LectureRoomLivingActivity living = openLecture(1);
        final ListView comments = (ListView) living.findViewById(R.id.discuss_list);
        // Comment count before sending; the new comment is expected at this index, appended at the
        // end.
        final int count = comments.getAdapter().getCount();
        EditText editor = (EditText) living.findViewById(R.id.discuss_editor);
        editor.setText("蔬菜可以切碎了包进饺子里。");
        // checkedPerformClick fails if the button is disabled or not shown, so it also proves that
        // the non-empty text enabled it.
        shadowOf(living.findViewById(R.id.discuss_send)).checkedPerformClick();
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == count + 1;
            }
        });
        View posted = comment(living, count);
        // The poster is the logged-in user's display name, and the editor is cleared after
        // sending.
        assertEquals("王园长", text(posted, android.R.id.text1));
        assertEquals("蔬菜可以切碎了包进饺子里。", text(posted, android.R.id.text2));
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void aLectureNoLongerStoredHereClosesItsScreen() throws Exception {
        LectureRoomActivity room = LoginFlowTest.openListFromHome(9, LectureRoomActivity.class);
        LoginFlowTest.row(room, 0).performClick();
        // The intent is taken before the stored data is cleared, so the screen is built for a
        // lecture it can no longer find locally.
        Intent intent = shadowOf(room).getNextStartedActivity();
        // the stored lectures are gone, as when another account logs in here
        BabyOnlineSQLiteOpenHelper.clearHistory(BabyOnlineSQLiteOpenHelper.getDB());
        // The screen must finish itself during setup instead of showing an empty lecture.
        assertTrue(Robolectric.buildActivity(LectureRoomLivingActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void anEmptyCommentCannotBeSent() throws Exception {
        LectureRoomLivingActivity living = openLecture(0);
        EditText editor = (EditText) living.findViewById(R.id.discuss_editor);
        View send = living.findViewById(R.id.discuss_send);
        // The send button follows every text change in both directions: disabled while the editor
        // is empty, enabled once it holds text.
        assertFalse(send.isEnabled());
        editor.setText("好");
        assertTrue(send.isEnabled());
        editor.setText("");
        assertFalse(send.isEnabled());
    }
}
