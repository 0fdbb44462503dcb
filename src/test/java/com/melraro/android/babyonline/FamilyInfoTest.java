/*
 * Tests the form screens for a baby's family member and for the logged-in headmaster's own
 * profile. AddOrMdyFamilyInfoActivity is filled as a user would fill it: each press of save asks
 * for the next empty field through a dialog, which is answered with type() or a list item.
 * addUpToThePhone drives this up to the phone prompt, and the phone is then typed or picked from
 * the Contacts provider. Results are checked on BabyInfoActivity and in the local person table.
 * MdyMyInfoActivity is opened from the home list, edited, saved and reopened, and also recreated
 * to see what survives.
 */
package com.melraro.android.babyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melraro.android.BabyInfoActivityTest.text;
import static com.melraro.android.BabyInfoActivityTest.type;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.BabyInfoActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.imagepicker.ImagePickerActivity;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import eu.janmuller.android.simplecropimage.CropImage;

/** A baby's family members (added from the baby's screens) and the headmaster's own information. */
@RunWith(RobolectricTestRunner.class)
public class FamilyInfoTest {

    /**
     * The home screen from setUp's login; the my-info tests click its list and open the activity
     * it started.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
        mMain = LoginFlowTest.logIn("13800000001", "123456");
    }

    /** The add screen as the baby's screens open it; saving asks for each empty field in turn, up to the phone. */
    private static AddOrMdyFamilyInfoActivity addUpToThePhone(String name, int relation) {
        // The cast picks the CharSequence overload of putExtra for the baby's name, and the baby
        // index comes in as an int extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddOrMdyFamilyInfoActivity.class)
                .putExtra("extra-baby-idx", 1001).putExtra("extra-baby-name", (CharSequence) "张小明");
        AddOrMdyFamilyInfoActivity a = Robolectric.buildActivity(AddOrMdyFamilyInfoActivity.class, i).setup().get();
        assertEquals("添加家人", a.getTitle().toString());
        // The first save, with nothing filled in, asks for the name.
        a.findViewById(android.R.id.button2).performClick();
        type(name);
        a.findViewById(android.R.id.button2).performClick();
        // relation is a position in the relation dialog's list. Idling the main looper lets that
        // choice take effect before the next save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(relation);
        shadowOf(Looper.getMainLooper()).idle();
        // This save leaves the phone prompt open for the caller to answer.
        a.findViewById(android.R.id.button2).performClick();
        return a;
    }

    @Test
    public void aFamilyMemberIsAddedAndListedWithTheBaby() throws Exception {
        // 137 followed by the last eight digits of the current 13-digit millisecond count gives an
        // 11-digit number that differs between runs.
        String phone = "137" + String.valueOf(System.currentTimeMillis()).substring(5);
        final AddOrMdyFamilyInfoActivity a = addUpToThePhone("张小明的奶奶", 3);
        // Item 1 of the phone prompt takes a typed number; item 0, used in the contacts test,
        // picks the number from the contacts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        type(phone);
        a.findViewById(android.R.id.button2).performClick();
        // The screen finishes once the member is added, and the toast then confirms it.
        LoginFlowTest.waitFor(a::isFinishing);
        assertEquals("添加家长成功", ShadowToast.getTextOfLatestToast());

        Intent i = new Intent(RuntimeEnvironment.getApplication(), BabyInfoActivity.class).putExtra("extra-baby-idx", 1001)
                .putExtra("extra_user_index", 101);
        BabyInfoActivity baby = Robolectric.buildActivity(BabyInfoActivity.class, i).setup().get();
        ViewGroup family = (ViewGroup) baby.findViewById(R.id.baby_info_profile_parents_container);
        // The new member is the last child of the parents container.
        View last = family.getChildAt(family.getChildCount() - 1);
        assertEquals("奶奶 张小明的奶奶", text(last, android.R.id.text1) + " " + text(last, android.R.id.text2));
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select mobilephone from person where name=?",
                new String[] { "张小明的奶奶" });
        // moveToLast reads the last matching row, since earlier runs may have added a member with
        // the same name.
        assertTrue(c.moveToLast());
        assertEquals(phone, c.getString(0));
        c.close();
    }

    /** The phone's contacts: one person with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries under the phone-numbers URI get a single NUMBER column, with the one number
            // only for the exact selection contact_id = 7; any other selection gets an empty
            // cursor, not null.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
                if ("contact_id = 7".equals(selection)) {
                    c.addRow(new Object[] { "13912345678" });
                }
                return c;
            }
            // Every other URI, such as the lookup of the picked contact, gets one contact with id
            // 7 that has a phone number.
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
            c.addRow(new Object[] { 7, "1" });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not handled: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theMembersPhoneIsPickedFromTheContacts() {
        // Registers Contacts under the contacts authority so that the screen's queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        AddOrMdyFamilyInfoActivity a = addUpToThePhone("张小明的外公", 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick returns contact 7's URI, which the provider turns into its single number.
        shadowOf(a).receiveResult(pick.intent, AddOrMdyFamilyInfoActivity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("13912345678", text(a.getWindow().getDecorView(), R.id.mdy_baby_info_profile_third_content));
    }

    @Test
    public void myInfoChangesNameSexAndPhotoAndShowsThemNextTime() throws Exception {
        // The finally block undoes the server-side change even if an assert fails.
        try {
            ListView home = (ListView) mMain.findViewById(android.R.id.list);
            // performItemClick at position and id 11 makes the home screen start
            // MdyMyInfoActivity, which is then built from the recorded intent.
            home.performItemClick(null, 11, 11);
            Intent mine = shadowOf(mMain).getNextStartedActivity();
            final MdyMyInfoActivity a = Robolectric.buildActivity(MdyMyInfoActivity.class, mine).setup().get();
            View screen = a.getWindow().getDecorView();
            assertEquals("阳光幼儿园 小一班", text(screen, android.R.id.summary));
            assertEquals("王园长", text(screen, R.id.mdy_baby_info_profile_first_content));
            assertEquals("女", text(screen, R.id.mdy_baby_info_profile_second_content));
            assertEquals("13800000001", text(screen, R.id.mdy_baby_info_profile_third_content));
            // A registered account's phone is its login.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.mdy_baby_info_profile_third_btn).getVisibility());

            // Each field's button opens a dialog: type() fills the name, and item 0 of the sex
            // list sets the value that the reopened screen later shows.
            a.findViewById(R.id.mdy_baby_info_profile_first_btn).performClick();
            type("王校长");
            a.findViewById(R.id.mdy_baby_info_profile_second_btn).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

            // A picture from the album, cropped square.
            File picture = new File(a.getFilesDir(), "album.jpg");
            FileOutputStream out = new FileOutputStream(picture);
            // A 120 by 80 picture, wider than it is tall, written as JPEG so the picker and the
            // crop can read it.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // Tapping the photo offers a choice, and item 1 leads to ImagePickerActivity.
            a.findViewById(android.R.id.icon).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
            // The picker's result carries the file URI under EXTRA_IMAGE_URL, and the screen
            // answers by starting the crop.
            shadowOf(a).receiveResult(picker, MdyMyInfoActivity.RESULT_OK,
                    new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URL, Uri.fromFile(picture)));
            Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
            CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
            ArrayList<View> ok = new ArrayList<View>();
            // The crop screen's confirm button is found by its label text.
            crop.getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
            ok.get(0).performClick();
            // The crop's result is handed back by hand, in the same way as the picker's.
            shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

            a.findViewById(android.R.id.button2).performClick();
            // Waits for any toast to appear, then checks that it is the success one.
            LoginFlowTest.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
            assertEquals("王校长", App.sUserInfo.getString("name"));
            Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select photourl from person where my_index=101", null);
            assertTrue(c.moveToFirst());
            // The stored photo URL points at the KindergartenServer's files path, which shows that
            // the cropped picture was uploaded there.
            assertTrue(c.getString(0), c.getString(0).startsWith("http://kindergarten.example:" + KindergartenServer.PORT + "/files/"));
            c.close();

            // Reopening from the home list must show the saved name and sex.
            home.performItemClick(null, 11, 11);
            MdyMyInfoActivity again = Robolectric.buildActivity(MdyMyInfoActivity.class, shadowOf(mMain).getNextStartedActivity())
                    .setup().get();
            assertEquals("王校长", text(again.getWindow().getDecorView(), R.id.mdy_baby_info_profile_first_content));
            assertEquals("男", text(again.getWindow().getDecorView(), R.id.mdy_baby_info_profile_second_content));
        } finally {
            // The seed's headmaster again, for the other tests.
            WebHelper.setCommonInfo(RuntimeEnvironment.getApplication(), "modify_user_info", "name", "王园长", "sex", "女",
                    "index", "101");
        }
    }

    @Test
    public void myInfoKeepsItsRowsAndAChangedSexWhenTheScreenTurns() {
        ((ListView) mMain.findViewById(android.R.id.list)).performItemClick(null, 11, 11);
        ActivityController<MdyMyInfoActivity> mine = Robolectric.buildActivity(MdyMyInfoActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup();
        // The sex changed before recreate is the state that must survive it.
        mine.get().findViewById(R.id.mdy_baby_info_profile_second_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // recreate destroys and rebuilds the activity as a rotation would, passing its saved state
        // along.
        mine.recreate();
        ViewGroup rows = (ViewGroup) mine.get().findViewById(R.id.mdy_baby_info_profile_container);
        StringBuilder shown = new StringBuilder(text(mine.get().getWindow().getDecorView(), R.id.mdy_baby_info_head_name));
        // Each of the first three rows in the container holds a label TextView and a value
        // TextView.
        for (int i = 0; i < 3; i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            shown.append(';').append(((TextView) row.getChildAt(0)).getText()).append(' ').append(((TextView) row.getChildAt(1)).getText());
        }
        // The head name is followed by name, sex and phone rows, and the sex keeps the choice made
        // before recreate.
        assertEquals("王园长;称呼 王园长;性别 男;联系方式 13800000001", shown.toString());
        // After recreate, the sex button stays visible, unlike the phone button in the other
        // my-info test.
        assertEquals(View.VISIBLE, mine.get().findViewById(R.id.mdy_baby_info_profile_second_btn).getVisibility());
    }
}
