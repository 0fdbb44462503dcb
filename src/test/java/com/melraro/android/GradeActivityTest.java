/*
 * Drives the class-management screens under Robolectric against a locally started kindergarten
 * server, after logging in before each test. Each test reads the current class data through
 * WebHelper.queryClassByMaster and compares it with what the screens render, so the checks follow
 * whatever the server holds instead of fixed strings. Navigation runs from the home list to
 * GradeActivity, then GradeDetalActivity (teachers on pager page 0, babies on page 1), then an
 * ActionSheet or BabyInfoActivity. Each hop is captured as the next started intent and rebuilt
 * with Robolectric.buildActivity. Rows are compared as "text1|text2" strings, sorted wherever
 * display order is not what is being checked.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.MainActivity;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The home screen's "班级管理": the school's classes, a class's teachers and babies, a baby's profile. */
@RunWith(RobolectricTestRunner.class)
public class GradeActivityTest {

    /**
     * Home screen reached by the login in setUp; every test starts its navigation from it, and it
     * is replaced before each test.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        // Clearing the static user info and server URL drops state left by an earlier test in the
        // same JVM, so the login below starts from nothing.
        App.sUserInfo = null;
        WebHelper.sURL = null;
        mMain = LoginFlowTest.logIn("13800000001", "123456");
    }

    /** Starts the screen that the last click on from asked for, with the intent it made. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Reads the intent that the last click queued instead of starting anything itself, and
        // consumes it, so the next call sees the next started screen. If nothing was started the
        // intent is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start, resume and visible, so the returned
        // screen is laid out and its loading in onCreate has begun.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the home screen's entry at position and starts the screen it asks for. */
    static <T extends Activity> T openFromHome(MainActivity main, int position, Class<T> screen) {
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, position, position);
        return open(main, screen);
    }

    static GradeActivity openClasses(MainActivity main) {
        // Position 5 of the home list is the class-management entry for this account; if the home
        // entries are reordered, this index must follow.
        return openFromHome(main, 5, GradeActivity.class);
    }

    /** "text1|text2" of each row the list shows, once it shows at least min rows. */
    static List<String> rows(final RecyclerView list, final int min) throws Exception {
        // Each poll measures and lays the RecyclerView out at 480 by 2000 pixels, because a
        // RecyclerView creates its child views only during layout. The wait ends once at least min
        // children exist.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return list.getChildCount() >= min;
            }
        });
        // Only rows that fit in the 2000-pixel height become children, so a longer list yields a
        // cut-off result, and a min larger than what fits would never satisfy the wait.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), android.R.id.text1) + "|" + text(list.getChildAt(i), android.R.id.text2));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView t = (TextView) row.findViewById(id);
        // A hidden or gone text view contributes an empty string, so a row whose second field is
        // hidden reads as "name|".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.recycler_view);
    }

    private static View page(GradeDetalActivity detail, int index) {
        // Relies on MyPagerAdapter.getItem returning a fragment whose view already exists; a null
        // view would make list() fail.
        return ((GradeDetalActivity.MyPagerAdapter) detail.pager.getAdapter()).getItem(index).getView();
    }

    /** The school's classes as the server holds them now (tests elsewhere may change babies). */
    static JSONArray serverClasses() throws Exception {
        // WebHelper fills the one-element array with the reply, and the test requires its return
        // code to be 0 before the array is read.
        JSONObject[] out = new JSONObject[1];
        // The school index comes from the logged-in user info, so this only works after setUp's
        // login.
        assertEquals(0, WebHelper.queryClassByMaster(RuntimeEnvironment.getApplication(), out, App.sUserInfo.getInt("school_index")));
        return out[0].getJSONArray("class");
    }

    /**
     * Builds "name|field" for every person in the JSON array and sorts the result, matching the
     * shape rows() produces so the two lists compare with equals whatever the display order.
     * Teachers use mobilephone as the field and babies use sex.
     */
    private static List<String> expected(JSONArray people, String second) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < people.length(); i++) {
            rows.add(people.getJSONObject(i).getString("name") + "|" + people.getJSONObject(i).getString(second));
        }
        Collections.sort(rows);
        return rows;
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List<String> sorted(List<String> rows) {
        Collections.sort(rows);
        return rows;
    }

    /**
     * Waits for at least two rows, so the server must hold at least two classes. Matching on the
     * name plus the separator keeps a name that is a prefix of another from matching.
     */
    private GradeDetalActivity openClass(String name) throws Exception {
        GradeActivity grades = openClasses(mMain);
        RecyclerView list = list(grades.getWindow().getDecorView());
        List<String> rows = rows(list, 2);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(name + "|")) {
                // Row index i is also child index i because rows() walks the children in order.
                list.getChildAt(i).performClick();
            }
        }
        return open(grades, GradeDetalActivity.class);
    }

    @Test
    public void classesAreListedWithTheirCountsFromTheServer() throws Exception {
        // nothing stored yet: what the screen shows comes from its own refresh
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Emptying the three stored tables leaves the screen's first load nothing locally, so the
        // rows checked below can only come from its server refresh.
        db.delete("grade", null, null);
        db.delete("grade_teacher", null, null);
        db.delete("grade_baby", null, null);
        GradeActivity grades = openClasses(mMain);
        JSONArray classes = serverClasses();
        // Waits until as many rows as the server has classes are shown.
        List<String> rows = rows(list(grades.getWindow().getDecorView()), classes.length());
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            // Each class row reads as its name, then the teacher and baby counts: a class with 2
            // teachers and 3 babies must show 老师2人 学生3人.
            assertTrue(rows.toString(), rows.contains(String.format("%s|老师%d人 学生%d人", c.getString("name"),
                    c.getJSONArray("teacher").length(), c.getJSONArray("baby").length())));
        }
        // the waiting text of the empty first load does not stay over the list
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Advancing the main looper by one second first lets any delayed hide of the empty-state
        // container run; the container must then be GONE.
        assertEquals(View.GONE, grades.findViewById(R.id.desc_empty_container).getVisibility());
    }

    @Test
    public void aClassShowsItsTeachersAndItsBabies() throws Exception {
        // Uses the first class exactly as the server returns it now, so the expected values stay
        // right when other tests change that class's babies.
        JSONObject c = serverClasses().getJSONObject(0);
        GradeDetalActivity detail = openClass(c.getString("name"));
        // The detail screen's title is the class name.
        assertEquals(c.getString("name"), detail.getTitle().toString());
        // Teachers appear on page 0 as name|mobilephone and babies on page 1 as name|sex; both
        // sides are sorted, so only content is compared, not order.
        assertEquals(expected(c.getJSONArray("teacher"), "mobilephone"), sorted(rows(list(page(detail, 0)), c.getJSONArray("teacher").length())));
        assertEquals(expected(c.getJSONArray("baby"), "sex"), sorted(rows(list(page(detail, 1)), c.getJSONArray("baby").length())));
    }

    @Test
    public void aClassShowsItsTeachersAndItsBabiesAgainWhenTheScreenIsMadeAnew() throws Exception {
        JSONObject c = serverClasses().getJSONObject(0);
        // The intent is kept so the detail screen can be built again from the same extras.
        Intent intent = openClass(c.getString("name")).getIntent();
        // as after turning the device or when the system brings the app back: made anew from its saved state
        GradeDetalActivity detail = Robolectric.buildActivity(GradeDetalActivity.class, intent).setup().recreate().get();
        assertEquals(expected(c.getJSONArray("teacher"), "mobilephone"), sorted(rows(list(page(detail, 0)), c.getJSONArray("teacher").length())));
        assertEquals(expected(c.getJSONArray("baby"), "sex"), sorted(rows(list(page(detail, 1)), c.getJSONArray("baby").length())));
    }

    /**
     * Opens the teacher's sheet three times and taps a different button each time; the started
     * intents are collected in button order and checked after the loop.
     */
    @Test
    public void aTeachersSheetCallsTextsAndOpensTheChat() throws Exception {
        JSONObject c = serverClasses().getJSONObject(0);
        JSONObject teacher = c.getJSONArray("teacher").getJSONObject(0);
        GradeDetalActivity detail = openClass(c.getString("name"));
        String[] buttons = {"打电话", "发短信", "进入聊天"};
        List<Intent> started = new ArrayList<Intent>();
        for (String button : buttons) {
            RecyclerView teachers = list(page(detail, 0));
            // Finds the teacher's row by its name|mobilephone string and taps it to bring up the
            // ActionSheet.
            teachers.getChildAt(rows(teachers, 1).indexOf(teacher.getString("name") + "|" + teacher.getString("mobilephone"))).performClick();
            // Idling the main looper lets the fragment transaction commit, so the sheet is among
            // the manager's fragments.
            shadowOf(Looper.getMainLooper()).idle();
            ActionSheet sheet = null;
            // Keeps the last ActionSheet in the manager's list; if there is none, sheet stays null
            // and the next line throws.
            for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
                sheet = f instanceof ActionSheet ? (ActionSheet) f : sheet;
            }
            // The sheet's buttons are the children of the first child of its dialog's content
            // view; click() picks one by its label.
            ViewGroup panel = (ViewGroup) sheet.getDialog().findViewById(android.R.id.content);
            click((ViewGroup) panel.getChildAt(0), button);
            shadowOf(Looper.getMainLooper()).idle();
            // Each tap must have started one activity, taken here in order, so started holds the
            // call, text and chat intents at 0, 1 and 2.
            started.add(shadowOf(detail).getNextStartedActivity());
        }
        assertEquals(Intent.ACTION_CALL, started.get(0).getAction());
        // The call and text intents carry the teacher's mobile number as tel: and smsto: URIs.
        assertEquals("tel:" + teacher.getString("mobilephone"), started.get(0).getDataString());
        assertEquals(Intent.ACTION_SENDTO, started.get(1).getAction());
        assertEquals("smsto:" + teacher.getString("mobilephone"), started.get(1).getDataString());
        Intent chat = started.get(2);
        // The chat intent targets ChatActivity, with the teacher's teacher_index as sender_id and
        // the logged-in user's index and name as the other extras.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(teacher.getInt("teacher_index"), chat.getIntExtra("sender_id", 0));
        assertEquals(App.sUserInfo.getInt("index"), chat.getIntExtra("extra_user_index", 0));
        assertEquals(App.sUserInfo.getString("name"), chat.getStringExtra("my_name"));
    }

    /**
     * Every child must be a TextView or the cast fails. An AssertionError naming the label is
     * thrown when no button matches, so a renamed button fails clearly.
     */
    private static void click(ViewGroup panel, String title) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (title.equals(((TextView) panel.getChildAt(i)).getText().toString())) {
                panel.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    @Test
    public void aBabyOpensItsProfile() throws Exception {
        JSONObject c = serverClasses().getJSONObject(0);
        JSONObject baby = c.getJSONArray("baby").getJSONObject(0);
        // 刘朵朵's mother clears her hobby on her own phone: the server holds it as null
        MasterChatHistoryActivityTest.as("13800000006", "modify_baby_info", new JSONObject().put("baby_index", 1002).put("hobby", JSONObject.NULL));
        // The try/finally puts the hobby back whatever happens, because the change lives on the
        // shared server, where other tests read that baby.
        try {
            GradeDetalActivity detail = openClass(c.getString("name"));
            RecyclerView babies = list(page(detail, 1));
            List<String> rows = rows(babies, 1);
            // Taps the first baby's row; the profile must carry its baby_index as the
            // extra-baby-idx extra and show its name, hobby and birth date.
            babies.getChildAt(rows.indexOf(baby.getString("name") + "|" + baby.getString("sex"))).performClick();
            BabyInfoActivity profile = open(detail, BabyInfoActivity.class);
            assertEquals(baby.getInt("baby_index"), profile.getIntent().getIntExtra("extra-baby-idx", 0));
            assertEquals(baby.getString("name"), profile.getTitle().toString());
            assertEquals(baby.getString("hobby"), ((TextView) profile.findViewById(R.id.mdy_baby_info_profile_fourth_content)).getText().toString());
            assertEquals(baby.getString("birthdate"), ((TextView) profile.findViewById(R.id.mdy_baby_info_profile_third_content)).getText().toString());

            // a hobby held as null shows empty, not as the word null
            babies.getChildAt(rows.indexOf("刘朵朵|女")).performClick();
            // open() takes the intent of this second tap, on the baby whose hobby was just set to
            // null.
            profile = open(detail, BabyInfoActivity.class);
            assertEquals("", ((TextView) profile.findViewById(R.id.mdy_baby_info_profile_fourth_content)).getText().toString());
        } finally {
            // Restores the hobby value the other tests expect.
            MasterChatHistoryActivityTest.as("13800000006", "modify_baby_info", new JSONObject().put("baby_index", 1002).put("hobby", "唱歌"));
        }
    }
}
