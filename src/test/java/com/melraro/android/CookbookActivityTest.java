/*
 * Tests the cookbook screen as it opens from home entry 2, using LoginFlowTest helpers to open it
 * and read its rows. The tests cover the day cards, the full-screen gallery that a dish opens, and
 * how a bad school index is refused. day gives the yyyy-MM-dd date a number of days from today.
 * The headings are checked against it, and the camera tests use it for package end days.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ImageGalleryActivity;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The school cookbook, opened from the home screen's "每周食谱" entry. */
@RunWith(RobolectricTestRunner.class)
public class CookbookActivityTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /**
     * Calendar.add carries across month and year ends, so day(-58) can land in an earlier month.
     * The local time zone is used.
     */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void menusOfTheLastTwoMonthsOneCardADayNewestFirst() throws Exception {
        CookbookActivity cookbook = LoginFlowTest.openListFromHome(2, CookbookActivity.class);
        RecyclerView list = (RecyclerView) cookbook.findViewById(R.id.recycler_view);
        // There are twelve day cards, the newest first and the oldest 58 days back.
        assertEquals(12, list.getAdapter().getItemCount());

        // Today: four dishes in the grid.
        View today = LoginFlowTest.row(cookbook, 0);
        // A heading is the date followed by "(星期" and the weekday.
        assertTrue(((TextView) today.findViewById(android.R.id.text1)).getText().toString().startsWith(day(0) + "(星期"));
        ViewGroup grid = (ViewGroup) today.findViewById(R.id.cook_book_img_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, today.findViewById(R.id.cookbook_img_ref).getVisibility());
        // A day with several dishes shows them all in the grid and hides the single large view.
        assertEquals(4, grid.getChildCount());
        assertEquals("早餐:小米南瓜粥", ((TextView) grid.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("加餐:水果拼盘", ((TextView) grid.getChildAt(3).findViewById(android.R.id.text1)).getText().toString());

        // Yesterday: its one dish large.
        View yesterday = LoginFlowTest.row(cookbook, 1);
        assertTrue(((TextView) yesterday.findViewById(android.R.id.text1)).getText().toString().startsWith(day(-1)));
        // A day with one dish shows it in the large view instead, and its grid is gone.
        View single = yesterday.findViewById(R.id.cookbook_img_ref);
        assertEquals(View.VISIBLE, single.getVisibility());
        assertEquals(View.GONE, yesterday.findViewById(R.id.cook_book_img_grid).getVisibility());
        assertEquals("中餐:清蒸鲈鱼", ((TextView) single.findViewById(android.R.id.text1)).getText().toString());
        // The oldest: 58 days ago.
        assertTrue(((TextView) LoginFlowTest.row(cookbook, 11).findViewById(android.R.id.text1)).getText().toString().startsWith(day(-58)));
        final ImageView picture = (ImageView) single.findViewById(android.R.id.icon);
        // The large picture loads asynchronously, so the test waits until a drawable is set.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });
    }

    @Test
    public void aDaysDishesOpenFullScreenWithNamesIngredientsAndDescriptions() throws Exception {
        CookbookActivity cookbook = LoginFlowTest.openListFromHome(2, CookbookActivity.class);
        ViewGroup grid = (ViewGroup) LoginFlowTest.row(cookbook, 0).findViewById(R.id.cook_book_img_grid);
        // Taps the third dish, at index 2.
        grid.getChildAt(2).performClick();

        Intent intent = shadowOf(cookbook).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        // The gallery opens on the dish that was tapped and not on the first one.
        assertEquals(2, pager.getCurrentItem());
        // Each gallery page is tagged with its URL from the "extra_urls" array, so the tag finds
        // the page for index 2.
        View page = pager.findViewWithTag(intent.getParcelableArrayExtra("extra_urls")[2]);
        // The name block joins the meal and dish with the ingredients, using a full-width colon
        // and a tab.
        assertEquals("晚餐：\t番茄鸡蛋面\n原料：\t面条、番茄、鸡蛋",
                ((TextView) page.findViewById(R.id.image_gallery_description_name)).getText().toString());
        assertEquals("酸甜开胃。", ((TextView) page.findViewById(R.id.image_gallery_description_desc)).getText().toString());
        final ImageView picture = (ImageView) page.findViewById(R.id.gallery_item_img);
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the fake clock on 20 ms, so the image load can finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return picture.getDrawable() != null;
            }
        });
    }

    @Test
    public void schoolIndexZeroIsRefused() throws Exception {
        // A school index of 0 is passed straight into the intent, without a login.
        Intent intent = new Intent().putExtra("extra_user_index", 101).putExtra("extra-school-idx", 0);
        CookbookActivity cookbook = Robolectric.buildActivity(CookbookActivity.class, intent).setup().get();
        assertEquals("mSchoolIndex 不合法", ShadowToast.getTextOfLatestToast());
        // The screen is refused with a toast and finishes itself.
        assertTrue(cookbook.isFinishing());
    }
}
