/*
 * Runs the baby attendance screens against the local KindergartenServer after logging in as a
 * seeded parent, and reads every result back from the views. open builds BabySafeActivity for a
 * baby index, and day with rows flattens one day's page of the attendance ViewAnimator into
 * strings of three cells. The newest day is the last page, so daysAgo counts back from the end.
 * Expected dates are worked out by date relative to today, so the checks hold on any run day. The
 * tests cover the family list, leaves, history paging in AttendanceListActivity, a punch from
 * PuchCardActivity, and AskForLeave keeping its end date across a recreate.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LoginFlowTest;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A baby's attendance, leaves and family (opened as the baby's profile opens it, with the baby's
 * index), its full history, and a punch recorded for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BabySafeActivityTest {

    @Before
    public void setUp() throws Exception {
        // The static user info and server URL are cleared before logging in, so each test logs in
        // afresh instead of reusing state left by an earlier test.
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
        LoginFlowTest.logIn("13800000001", "123456");
    }

    private static BabySafeActivity open(int baby) {
        // extra-baby-idx is the seeded baby's index, such as 1001.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BabySafeActivity.class).putExtra("extra-baby-idx", baby);
        return Robolectric.buildActivity(BabySafeActivity.class, i).setup().get();
    }

    /** The rows of the attendance page of the day daysAgo before today, as "a b c" each. */
    private static List<String> day(BabySafeActivity a, int daysAgo) {
        ViewAnimator pages = (ViewAnimator) a.findViewById(R.id.baby_safe_attendance_container);
        // The last page is today, so daysAgo 1 reads page count-2, and daysAgo 0 reads the last
        // page.
        return rows((ViewGroup) pages.getChildAt(pages.getChildCount() - 1 - daysAgo));
    }

    private static List<String> rows(ViewGroup page) {
        ViewGroup table = (ViewGroup) page.findViewById(R.id.baby_safe_attendance_item_attendance_container);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            // Each row's three cells are joined with spaces: the kind, the time and who punched.
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText() + " "
                    + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    private static String date(int daysAgo, String pattern) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so three days before the 1st of a month
        // lands in the previous month.
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    @Test
    public void familyAndTheLastDaysAttendanceFromTheServer() throws Exception {
        final BabySafeActivity a = open(1001);
        RadioGroup family = (RadioGroup) a.findViewById(R.id.baby_safe_parents_indicator);
        assertEquals(3, family.getChildCount());
        assertEquals("爸爸 妈妈 爷爷", ((RadioButton) family.getChildAt(0)).getText() + " "
                + ((RadioButton) family.getChildAt(1)).getText() + " " + ((RadioButton) family.getChildAt(2)).getText());
        // The family is checked before any waiting, so it is already there after setup; the
        // attendance arrives from the server later.
        LoginFlowTest.waitFor(() -> day(a, 1).size() == 2);
        assertEquals("[入园 08:02:40 打卡人:妈妈, 离园 17:20:05 打卡人:爸爸]", day(a, 1).toString());
        assertEquals("[入园 07:58:31 打卡人:爷爷, 离园 17:35:48 打卡人:爷爷]", day(a, 2).toString());

        RadioGroup days = (RadioGroup) a.findViewById(R.id.baby_safe_attendance_indicator);
        // The second-to-last indicator button selects yesterday's page, matching page count-2.
        days.getChildAt(days.getChildCount() - 2).performClick();
        ViewAnimator pages = (ViewAnimator) a.findViewById(R.id.baby_safe_attendance_container);
        assertEquals(pages.getChildCount() - 2, pages.getDisplayedChild());
    }

    @Test
    public void aLeaveShowsOnTheDayItIsTaken() throws Exception {
        final BabySafeActivity a = open(1002);
        // For baby 1002, the day three days back holds a single leave row and no punches.
        LoginFlowTest.waitFor(() -> day(a, 3).size() == 1);
        assertEquals("请假 (感冒发烧，在家休息) 从" + date(3, "MM月dd日") + "08点 到" + date(3, "MM月dd日") + "17点",
                day(a, 3).get(0));
    }

    @Test
    public void historyListsTheBabysDaysAndLoadsOlderOnes() throws Exception {
        // Another baby seen before, with a punch older than any of this baby's.
        final BabySafeActivity other = open(1003);
        // Baby 1003 is loaded first, so its older punch is already in local data; the history of
        // 1002 must still list only 1002's days.
        LoginFlowTest.waitFor(() -> day(other, 1).size() > 0);
        final BabySafeActivity a = open(1002);
        LoginFlowTest.waitFor(() -> day(a, 1).size() == 2);
        ArrayList<View> more = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(more, "更多考勤记录", View.FIND_VIEWS_WITH_TEXT);
        more.get(0).performClick();
        AttendanceListActivity list = Robolectric.buildActivity(AttendanceListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        // The ten newest punches are five days; the list's end asks for older ones.
        LoginFlowTest.waitFor(() -> {
            // Each poll scrolls to the end, which asks for older records, until six days are
            // listed.
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
            return recycler.getAdapter().getItemCount() == 6;
        });
        StringBuilder dates = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Binds each position into a fresh holder, so every row can be read whether or not it
            // is laid out on screen.
            RecyclerView.ViewHolder h = recycler.getAdapter().createViewHolder(recycler, 0);
            recycler.getAdapter().bindViewHolder(h, i);
            // The first ten characters of the title are the yyyy-MM-dd date.
            dates.append(((TextView) h.itemView.findViewById(android.R.id.text1)).getText().toString().substring(0, 10))
                    .append(' ').append(rows((ViewGroup) h.itemView).size()).append(';');
        }
        // Three days back is missing because baby 1002 was on leave that day and has no punches.
        assertEquals(date(1, "yyyy-MM-dd") + " 2;" + date(2, "yyyy-MM-dd") + " 2;" + date(4, "yyyy-MM-dd") + " 2;"
                + date(5, "yyyy-MM-dd") + " 2;" + date(6, "yyyy-MM-dd") + " 2;" + date(7, "yyyy-MM-dd") + " 2;",
                dates.toString());
    }

    @Test
    public void aPunchForTheBabyIsShownInItsDay() throws Exception {
        // The punch screen for baby 1001, recorded by user 101.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PuchCardActivity.class).putExtra("extra-baby-idx", 1001)
                .putExtra("extra_user_index", 101);
        final PuchCardActivity p = Robolectric.buildActivity(PuchCardActivity.class, i).setup().get();
        RadioGroup people = (RadioGroup) p.findViewById(R.id.puch_card_parent_container);
        assertEquals(3, people.getChildCount());
        // The first family member starts checked; clicking the second moves the choice to them.
        assertTrue(((RadioButton) people.getChildAt(0)).isChecked());
        people.getChildAt(1).performClick();
        assertEquals("妈妈", ((RadioButton) people.getChildAt(1)).getText().toString());
        assertFalse(((RadioButton) people.getChildAt(0)).isChecked());
        // Picks leaving, so the punch is recorded as a departure.
        p.findViewById(R.id.puch_card_leave).performClick();
        ArrayList<View> punch = new ArrayList<View>();
        // findViewsWithText matches on parts of the text, so only views whose whole text is 打卡 are
        // clicked.
        p.getWindow().getDecorView().findViewsWithText(punch, "打卡", View.FIND_VIEWS_WITH_TEXT);
        for (View v : punch) {
            if ("打卡".equals(((TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        LoginFlowTest.waitFor(p::isFinishing);
        assertEquals("打卡成功", ShadowToast.getTextOfLatestToast());

        final BabySafeActivity a = open(1001);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFlowTest.waitFor(() -> day(a, 1).size() == 2);
        List<String> today = day(a, 0);
        // Today's last row must be a departure by 妈妈, at whatever time the punch was made.
        assertTrue(today.toString(), today.get(today.size() - 1).matches("离园 \\d\\d:\\d\\d:\\d\\d 打卡人:妈妈"));
    }

    @Test
    public void aLeaveRequestKeepsItsDaysWhenTheScreenTurns() throws Exception {
        // The leave goes to the teacher with my_index 102, whose local _id becomes the receiver
        // extra.
        Cursor teacher = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select _id from person where my_index=102", null);
        assertTrue(teacher.moveToFirst());
        Intent i = new Intent().putExtra(AskForLeave.EXTRA_RECEIVER_USER_ID, teacher.getInt(0));
        teacher.close();
        // Both AskForLeave classes, in two packages, must keep the chosen end date.
        for (Class<? extends Activity> screen : Arrays.asList(AskForLeave.class, com.melraro.android.lnas.babyonline.AskForLeave.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, i.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
            ((CalendarView.OnDateChangeListener) c.get()).onSelectedDayChange(
                    (CalendarView) c.get().findViewById(R.id.ask_for_leave_date_end), 2030, 0, 15);
            // The end date, 15 January 2030 (month 0 is January), is chosen before the recreate,
            // so the text checked afterwards must survive it.
            c.recreate();
            Activity a = c.get();
            assertEquals(screen.getName(), "结束日期:01月15日", ((TextView) a.findViewById(R.id.ask_for_leave_date_end_text)).getText().toString());
            ViewAnimator pages = (ViewAnimator) a.findViewById(R.id.root);
            // Clicks next step until the last page, whose summary must still give the end date.
            while (pages.getDisplayedChild() < pages.getChildCount() - 1) {
                shadowOf(a).clickMenuItem(R.id.menu_item_text_next_step);
            }
            String summary = ((TextView) pages.getChildAt(pages.getChildCount() - 1).findViewById(android.R.id.text1)).getText().toString();
            assertTrue(screen.getName() + ": " + summary, summary.contains("到\t01月15日 "));
        }
    }
}
