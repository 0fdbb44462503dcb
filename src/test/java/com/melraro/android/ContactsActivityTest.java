/*
 * Tests the contacts screen against the stub server. It checks the rows, the name search, each
 * row's popup menu and the group chat that the header row opens. setUp logs the headmaster in and
 * opens the screen from home entry 6. serverContacts builds the expected rows from the server's
 * own users and classes, in the same "first line|second line" form that GradeActivityTest.rows
 * reads from the list, so the tests compare like with like.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The home screen's "通讯录": the class contacts, their search, the row menu and the class group chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    private ContactsActivity mContacts;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
        // Every test starts on a freshly opened contacts screen with its list already found.
        mContacts = GradeActivityTest.openFromHome(LoginFlowTest.logIn("13800000001", "123456"), 6, ContactsActivity.class);
        mList = (RecyclerView) mContacts.findViewById(R.id.recycler_view);
    }

    /** The other users as the server holds them now, each with its row: teachers and babies' family. */
    private Map<JSONObject, String> serverContacts() throws Exception {
        // Maps each baby's index to its name across all classes, so that a parent's row can name
        // their baby.
        Map<Integer, String> babies = new HashMap<Integer, String>();
        JSONArray classes = GradeActivityTest.serverClasses();
        for (int i = 0; i < classes.length(); i++) {
            for (int j = 0; j < classes.getJSONObject(i).getJSONArray("baby").length(); j++) {
                JSONObject baby = classes.getJSONObject(i).getJSONArray("baby").getJSONObject(j);
                babies.put(baby.getInt("baby_index"), baby.getString("name"));
            }
        }
        JSONObject[] out = new JSONObject[1];
        // queryUser returns 0 on success. The result goes into out[0], and -1 is passed for all
        // three filters.
        assertEquals(0, WebHelper.queryUser(RuntimeEnvironment.getApplication(), out, -1, -1, -1));
        Map<JSONObject, String> contacts = new LinkedHashMap<JSONObject, String>();
        for (int i = 0; i < out[0].getJSONArray("user").length(); i++) {
            JSONObject u = out[0].getJSONArray("user").getJSONObject(i);
            JSONArray own = u.getJSONArray("babyindex");
            // The logged-in user never appears in their own contacts.
            if (u.getInt("index") == App.sUserInfo.getInt("index")) {
                continue;
            } else if (u.getInt("type") == 4) {
                // A type 4 user's row is their name, with their sex on the second line.
                contacts.put(u, u.getString("name") + "|" + u.getString("sex"));
            } else if (own.length() > 0) {
                // with several babies the row names one of them
                contacts.put(u, own.length() > 1 ? null : u.getString("name") + "|"
                        + (u.getString("relation").isEmpty() ? u.getString("sex") : babies.get(own.getInt(0)) + "的" + u.getString("relation")));
            }
        }
        return contacts;
    }

    /** The rows once the list shows all of them: the header row and one row a contact. */
    private List<String> shown(final int contacts) throws Exception {
        // Waits for the list to hold the header plus one row for each contact.
        List<String> rows = GradeActivityTest.rows(mList, contacts + 1);
        assertEquals(contacts + 1, rows.size());
        return rows;
    }

    @Test
    public void theClassContactsAreParentsWithTheirBabyAndTeachers() throws Exception {
        Map<JSONObject, String> contacts = serverContacts();
        List<String> rows = shown(contacts.size());
        assertEquals(App.sUserInfo.getString("schoolname") + " " + App.sUserInfo.getString("classname") + "|", rows.get(0));
        for (String row : contacts.values()) {
            // A null entry is a parent with several babies, whose row text is not predicted, so it
            // is skipped.
            assertTrue(row + " in " + rows, row == null || rows.contains(row));
        }
    }

    @Test
    public void searchingKeepsTheRowsWhoseNameMatches() throws Exception {
        Map<JSONObject, String> contacts = serverContacts();
        final List<String> rows = shown(contacts.size());
        String keyword = null;
        for (JSONObject u : contacts.keySet()) {
            // The keyword is the first character of the name of the last type 4 user in the
            // server's order.
            keyword = u.getInt("type") == 4 ? u.getString("name").substring(0, 1) : keyword;
        }
        // the header row stays
        final List<String> matching = new ArrayList<String>(rows.subList(0, 1));
        // Rows are matched on their whole text, both lines included, to mirror the filter.
        for (String row : rows.subList(1, rows.size())) {
            if (row.contains(keyword)) {
                matching.add(row);
            }
        }
        View decor = mContacts.getWindow().getDecorView();
        // Tapping the search action shows the SearchView, which find then digs out of the window.
        decor.findViewById(R.id.menu_item_search).performClick();
        // Passing false means the query is typed but not submitted, so the filter has to work on
        // text changes alone.
        find(decor, SearchView.class).setQuery(keyword, false);
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mList.getAdapter().getItemCount() == matching.size();
            }
        });
        // This guard proves that the keyword really filters: some rows are kept, but not all of
        // them.
        assertTrue(matching.size() > 1 && matching.size() < rows.size());
        assertEquals(matching, GradeActivityTest.rows(mList, matching.size()));
    }

    /**
     * Searches the tree depth first and returns the first view of the given class, or null if
     * there is none.
     */
    private static <T> T find(View view, Class<T> kind) {
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aRowsMenuCallsTextsAndOpensTheChat() throws Exception {
        Map<JSONObject, String> contacts = serverContacts();
        List<String> rows = shown(contacts.size());
        JSONObject parent = null;
        for (JSONObject u : contacts.keySet()) {
            // Picks the last type 6 contact whose row text is known, which means a parent with one
            // baby.
            parent = u.getInt("type") == 6 && contacts.get(u) != null ? u : parent;
        }
        int[] items = {R.id.action_contact_call, R.id.action_contact_send_message, R.id.action_contact_chat};
        Intent[] started = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            // The row's index in rows matches its child position, because shown laid out the whole
            // list. The menu is opened again for each item.
            mList.getChildAt(rows.indexOf(contacts.get(parent))).findViewById(R.id.camera_item_more).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // A parent's menu has no action_contact_qingjia item.
            assertNull(popup.getMenu().findItem(R.id.action_contact_qingjia));
            // The menu's listener is called directly with the item, the way a tap on that item
            // would call it.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            started[i] = shadowOf(mContacts).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CALL, started[0].getAction());
        assertEquals("tel:" + parent.getString("mobilephone"), started[0].getDataString());
        assertEquals(Intent.ACTION_SENDTO, started[1].getAction());
        assertEquals("smsto:" + parent.getString("mobilephone"), started[1].getDataString());
        assertEquals(ChatActivity.class.getName(), started[2].getComponent().getClassName());
        assertEquals(parent.getInt("index"), started[2].getIntExtra("sender_id", 0));
        // A one-to-one chat is marked as not a group chat. The default of true makes a missing
        // extra fail the check.
        assertFalse(started[2].getBooleanExtra("extra_group_chat", true));
        assertEquals(App.sUserInfo.getInt("index"), started[2].getIntExtra("extra_user_index", 0));
        assertEquals(App.sUserInfo.getString("name"), started[2].getStringExtra("my_name"));
    }

    @Test
    public void theHeaderRowOpensTheClassGroupChat() throws Exception {
        // Waits only for the header row to exist.
        GradeActivityTest.rows(mList, 1);
        mList.getChildAt(0).performClick();
        Intent chat = shadowOf(mContacts).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // For a group chat, sender_id carries the class index and not a user's index.
        assertEquals(App.sUserInfo.getInt("class_index"), chat.getIntExtra("sender_id", 0));
        assertTrue(chat.getBooleanExtra("extra_group_chat", false));
    }
}
