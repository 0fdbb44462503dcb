/*
 * Logs the headmaster in, opens PrizeActivity with no extras and waits until the stub server's six
 * prizes of the month are listed. The list's sticky headers group the rows, and the sort menu
 * items regroup them by baby, by prize or by date. row renders a position's header and item
 * through the adapter and joins them into one comparable string. Recreating the activity checks
 * that it still holds a single fragment.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.BabyInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The prizes of every baby, opened as the code reads it: without a baby index. */
@RunWith(RobolectricTestRunner.class)
public class PrizeActivityTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
        // Every test here needs a logged-in headmaster, so the login runs in setUp after the
        // statics are cleared.
        LoginFlowTest.logIn("13800000001", "123456");
    }

    /** Row i as the list shows it: its group header (title and count), then baby and prize. */
    private static String row(StickyListHeadersListView list, int i) {
        StickyListHeadersAdapter adapter = list.getAdapter();
        // Header and item are built straight from the StickyListHeadersAdapter for position i, so
        // no layout pass is needed.
        View header = adapter.getHeaderView(i, null, list);
        View item = adapter.getView(i, null, list);
        // The header's text1 is the group title and its text2 the group's count, giving strings
        // such as "张小明(3) 张小明 礼貌之星".
        return text(header, android.R.id.text1) + "(" + text(header, android.R.id.text2) + ") "
                + text(item, android.R.id.text1) + " " + text(item, android.R.id.text2);
    }

    @Test
    public void everyBabysPrizesOfTheMonthGroupByBabyPrizeOrDate() throws Exception {
        ActivityController<PrizeActivity> controller = Robolectric.buildActivity(PrizeActivity.class).setup();
        final StickyListHeadersListView list = (StickyListHeadersListView) controller.get().findViewById(android.R.id.list);
        // The prizes load asynchronously; six rows is the stub server's full set.
        LoginFlowTest.waitFor(() -> list.getAdapter().getCount() == 6);
        // In the default date grouping, the first header is a date at 11:00:00 holding one prize.
        assertTrue(row(list, 0), row(list, 0).matches("\\d{4}-\\d\\d-\\d\\d 11:00:00\\(1\\) 刘朵朵 互助之星"));

        shadowOf(controller.get()).clickMenuItem(R.id.sort_by_name);
        // By name, 张小明's three prizes fill rows 0 to 2, 刘朵朵's two fill rows 3 and 4, and 周乐乐's one
        // is row 5: six rows in all.
        assertEquals("张小明(3) 张小明 礼貌之星", row(list, 0));
        assertEquals("刘朵朵(2) 刘朵朵 互助之星", row(list, 3));
        assertEquals("周乐乐(1) 周乐乐 劳动之星", row(list, 5));

        shadowOf(controller.get()).clickMenuItem(R.id.sort_by_category);
        // By prize, 互助之星 holds one row (row 0), so 礼貌之星's group of two starts at row 2.
        assertEquals("互助之星(1) 刘朵朵 互助之星", row(list, 0));
        assertEquals("礼貌之星(2) 张小明 礼貌之星", row(list, 2));

        shadowOf(controller.get()).clickMenuItem(R.id.sort_by_date);
        assertTrue(row(list, 0), row(list, 0).endsWith(" 刘朵朵 互助之星"));

        // Turned on its side, the screen keeps one list.
        controller.recreate();
        // After the configuration change, the fragment manager must hold exactly one fragment, not
        // a second copy added over the restored one.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
    }
}
