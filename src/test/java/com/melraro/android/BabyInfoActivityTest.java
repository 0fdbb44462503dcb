/*
 * Robolectric tests of BabyInfoActivity against the stub kindergarten server. Each test starts the
 * server, clears the static login state and logs in, then opens the profile with the extras the
 * babies page sends. The tests check what the profile shows, the prizes screen, the prize count
 * fetched through KBBIntentService, and state kept across recreation. They also save edits and
 * read them back from the server, and open a family member with its edit controls hidden. The test
 * that saves edits restores its baby afterwards, because the other tests rely on the seed data.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melraro.android.babyonline.AddOrMdyFamilyInfoActivity;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.KBBIntentService;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.PrizeActivity;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** A baby's profile, opened from a class's babies page with the extras that page sends. */
@RunWith(RobolectricTestRunner.class)
public class BabyInfoActivityTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        // Clears the user info and server URL left by an earlier test, so the login below starts
        // from nothing.
        App.sUserInfo = null;
        WebHelper.sURL = null;
        LoginFlowTest.logIn("13800000001", "123456");
    }

    private static BabyInfoActivity open(int baby) {
        // Carries the baby index together with a row id of 1, user index 101 and a user name, as
        // the babies page passes them.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BabyInfoActivity.class).putExtra("extra-baby-idx", baby)
                .putExtra(BaseColumns._ID, 1L).putExtra("extra_user_index", 101).putExtra("extra-user-name", "王园长");
        return Robolectric.buildActivity(BabyInfoActivity.class, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's text field and confirms it. */
    public static void type(String text) {
        // Assumes the latest alert dialog's view is an EditText. Idling the main looper lets the
        // confirm handler's posted work finish before the test reads the screen.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileShowsTheBabyItsFamilyAndItsPrizes() throws Exception {
        BabyInfoActivity a = open(1001);
        assertEquals("张小明", text(a, R.id.mdy_baby_info_head_name));
        assertEquals("男", text(a, R.id.mdy_baby_info_profile_second_content));
        assertEquals("2020-03-12", text(a, R.id.mdy_baby_info_profile_third_content));
        assertEquals("画画", text(a, R.id.mdy_baby_info_profile_fourth_content));
        ViewGroup family = (ViewGroup) a.findViewById(R.id.baby_info_profile_parents_container);
        StringBuilder rows = new StringBuilder();
        // Each family row shows its relation in text1 and the member's name in text2, so the
        // expected string lists relation and name for each row.
        for (int i = 0; i < family.getChildCount(); i++) {
            rows.append(text(family.getChildAt(i), android.R.id.text1)).append(text(family.getChildAt(i), android.R.id.text2)).append(';');
        }
        assertEquals("爸爸张伟;妈妈李娟;爷爷张建国;", rows.toString());
        assertEquals("尚未获得小红花", text(a, android.R.id.summary));

        // The flowers open the baby's prizes of the last month, fetched from the server.
        a.findViewById(android.R.id.summary).performClick();
        // Clicking the summary starts PrizeActivity; the test builds that activity itself from the
        // started intent.
        Intent prizes = shadowOf(a).getNextStartedActivity();
        PrizeActivity p = Robolectric.buildActivity(PrizeActivity.class, prizes).setup().get();
        assertEquals("张小明", p.getTitle().toString());
        final ListAdapter list = ((StickyListHeadersListView) p.findViewById(android.R.id.list)).getWrappedList().getAdapter();
        // The prizes arrive from the server after setup, so the test waits until the adapter holds
        // three rows.
        LoginFlowTest.waitFor(() -> list.getCount() == 3);
        View newest = list.getView(0, null, null);
        assertEquals("礼貌之星", text(newest, android.R.id.text1));
        // Only the shape of the date is checked, while the time must be exactly 10:30:00.
        assertTrue(text(newest, R.id.prize_date).matches("\\d{4}-\\d\\d-\\d\\d 10:30:00"));
        assertEquals("运动之星", text(list.getView(2, null, null), android.R.id.text1));

        // A fresh opening now shows the count of 3, so the fetched prizes are still known on the
        // next open.
        assertEquals("得到3朵小红花", text(open(1001), android.R.id.summary));
    }

    @Test
    public void firstOpeningFetchesThePrizesAndShowsTheirCount() throws Exception {
        // Clearing first makes getNextStartedService return the service that this opening starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        final BabyInfoActivity a = open(1001);
        assertEquals("尚未获得小红花", text(a, android.R.id.summary));
        Intent query = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KBBIntentService.class.getName(), query.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds
        // KBBIntentService with the captured intent and runs one command.
        Robolectric.buildService(KBBIntentService.class, query).create().startCommand(0, 1);
        // The summary changes from "none yet" to the count only after the service has run.
        LoginFlowTest.waitFor(() -> "得到3朵小红花".equals(text(a, android.R.id.summary)));
    }

    @Test
    public void profileKeepsItsRowsAndAChangedHobbyWhenTheScreenTurns() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BabyInfoActivity.class).putExtra("extra-baby-idx", 1001)
                .putExtra(BaseColumns._ID, 1L).putExtra("extra_user_index", 101).putExtra("extra-user-name", "王园长");
        ActivityController<BabyInfoActivity> c = Robolectric.buildActivity(BabyInfoActivity.class, i).setup();
        // Edits the hobby before recreation, so the check covers a change that was never saved as
        // well as the loaded rows.
        c.get().findViewById(R.id.mdy_baby_info_profile_fourth_btn).performClick();
        type("唱歌");
        // Recreation destroys the activity and builds a new one, the same path a screen rotation
        // takes.
        c.recreate();
        BabyInfoActivity a = c.get();
        assertEquals("张小明 张小明 男 2020-03-12 唱歌", text(a, R.id.mdy_baby_info_head_name) + " "
                + text(a, R.id.mdy_baby_info_profile_first_content) + " " + text(a, R.id.mdy_baby_info_profile_second_content) + " "
                + text(a, R.id.mdy_baby_info_profile_third_content) + " " + text(a, R.id.mdy_baby_info_profile_fourth_content));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mdy_baby_info_profile_fourth_container).getVisibility());
    }

    @Test
    public void changedProfileIsSavedAndShownNextTime() throws Exception {
        try {
            // Uses baby 1003 so the profile test on 1001 keeps its data; the finally block puts
            // 1003 back as seeded.
            final BabyInfoActivity a = open(1003);
            a.findViewById(R.id.mdy_baby_info_profile_first_btn).performClick();
            type("周小乐");
            a.findViewById(R.id.mdy_baby_info_profile_second_btn).performClick();
            // Item 1 of the sex list is expected to come back as 女 (female).
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            a.findViewById(R.id.mdy_baby_info_profile_third_btn).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, so month 11 is December and the date shows as
            // 2019-12-01.
            date.updateDate(2019, 11, 1);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            a.findViewById(R.id.mdy_baby_info_profile_fourth_btn).performClick();
            type("跳舞");
            // button2 saves the profile; the activity finishes with RESULT_OK and a success toast
            // after the server answers.
            a.findViewById(android.R.id.button2).performClick();
            LoginFlowTest.waitFor(a::isFinishing);
            assertEquals("修改宝贝信息成功", ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

            BabyInfoActivity again = open(1003);
            assertEquals("周小乐", text(again, R.id.mdy_baby_info_head_name));
            assertEquals("女", text(again, R.id.mdy_baby_info_profile_second_content));
            assertEquals("2019-12-01", text(again, R.id.mdy_baby_info_profile_third_content));
            assertEquals("跳舞", text(again, R.id.mdy_baby_info_profile_fourth_content));
            JSONObject[] out = new JSONObject[1];
            // Reads the record straight from the server, so the values are shown to be stored
            // there and not only kept on the device.
            assertEquals(0, WebHelper.getCommonInfo(again, out, "get_data_by_index", "index", 1003, "type", "baby"));
            JSONObject stored = out[0].getJSONArray("data").getJSONObject(0);
            assertEquals("周小乐 女 2019-12-01 跳舞", stored.getString("name") + " " + stored.getString("sex") + " "
                    + stored.getString("birthdate") + " " + stored.getString("hobby"));
        } finally {
            // The seed's baby again, for the other tests.
            WebHelper.setCommonInfo(RuntimeEnvironment.getApplication(), "modify_baby_info", "name", "周乐乐", "sex", "男",
                    "birthdate", "2019-11-25", "hobby", "积木", "baby_index", 1003);
        }
    }

    @Test
    public void aFamilyMemberOpensWithItsDetailsLockedForTheHeadmaster() throws Exception {
        BabyInfoActivity a = open(1001);
        ViewGroup family = (ViewGroup) a.findViewById(R.id.baby_info_profile_parents_container);
        family.getChildAt(0).performClick();
        // A family row opens AddOrMdyFamilyInfoActivity for a result; the test builds it from that
        // intent.
        Intent member = shadowOf(a).getNextStartedActivityForResult().intent;
        AddOrMdyFamilyInfoActivity m = Robolectric.buildActivity(AddOrMdyFamilyInfoActivity.class, member).setup().get();
        assertEquals("张伟", m.getTitle().toString());
        assertEquals("张伟", text(m, R.id.mdy_baby_info_profile_first_content));
        assertEquals("爸爸", text(m, R.id.mdy_baby_info_profile_second_content));
        assertEquals("13800000003", text(m, R.id.mdy_baby_info_profile_third_content));
        // For this login the three edit buttons stay in the layout but are hidden, and the save
        // button is removed entirely.
        assertEquals(View.INVISIBLE, m.findViewById(R.id.mdy_baby_info_profile_first_btn).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.mdy_baby_info_profile_second_btn).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.mdy_baby_info_profile_third_btn).getVisibility());
        assertEquals(View.GONE, m.findViewById(android.R.id.button1).getVisibility());
        // button2 here only closes the screen.
        m.findViewById(android.R.id.button2).performClick();
        assertTrue(m.isFinishing());
    }
}
