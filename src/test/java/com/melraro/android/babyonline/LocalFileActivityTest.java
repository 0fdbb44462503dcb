/*
 * Writes two snapshots and one recording under App.sRoot, named as the live video screen names
 * them, then drives LocalFileActivity's list through listing, opening, multi-select sharing,
 * deleting and switching to recordings with the action bar's file type spinner. keep, text and
 * spinner are the test's helpers: keep creates the files, text reads a row's bound text without a
 * layout pass, and spinner finds the type selector in the window's views. ShadowPackageMonitor is
 * installed through @Config so the share button's chooser model can be built under Robolectric.
 */
package com.melraro.android.babyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The snapshots and recordings the live video screen keeps, opened from a camera list's folder button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalFileActivityTest.ShadowPackageMonitor.class)
public class LocalFileActivityTest {

    /** Robolectric's package manager cannot watch packages, as the share button's list of apps asks. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        /**
         * The empty body turns registration into a no-op, so whatever builds the chooser's app
         * list can call it without Robolectric failing.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts with the stub kindergarten server running, as the other test classes
        // here also do.
        KindergartenServer.start();
    }

    /** A file as the live video screen names it: "<camera>-<yy-MM-dd HH.mm.ss>". */
    private static File keep(String folder, String name) throws Exception {
        // The folder lives under App.sRoot, where the screen looks; mkdirs creates it for the
        // first file and quietly does nothing when it already exists.
        File dir = new File(App.sRoot, folder);
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Any content will do: the assertions look only at names, the intents built from the
        // paths, and whether the files still exist.
        out.write(new byte[]{1, 2, 3});
        out.close();
        return f;
    }

    private static String text(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter inflate and bind a fresh row, so the text
        // can be read without measuring or laying out the ListView.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(View view) {
        // Depth-first and in child order, so the first Spinner found in the tree wins; null means
        // the tree holds none.
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view that is not a ViewGroup
        // runs no iterations and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void snapshotsAndRecordingsListedOpenedSharedAndDeleted() throws Exception {
        // The name splits at the first dash into the row's two texts: "小一班教室-24-01-02
        // 10.20.30.jpg" is expected to show "小一班教室" in text1 and "24-01-02 10.20.30" in text2,
        // with the extension dropped.
        File first = keep(App.SNAPSHOT, "小一班教室-24-01-02 10.20.30.jpg");
        File second = keep(App.SNAPSHOT, "户外操场-24-01-03 08.00.00.jpg");
        keep(App.RECORD, "幼儿园大门-24-01-04 16.45.10.mp4");

        LocalFileActivity screen = Robolectric.buildActivity(LocalFileActivity.class, new Intent()).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Only the two snapshots are counted, because the screen opens on the snapshot type and
        // the .mp4 lives in the App.RECORD folder.
        assertEquals(2, list.getCount());
        ArrayList<String> names = new ArrayList<String>();
        // The order of the rows is not asserted: both joined labels are collected and then checked
        // with contains.
        for (int i = 0; i < 2; i++) {
            names.add(text(list, i, android.R.id.text1) + " " + text(list, i, android.R.id.text2));
        }
        assertTrue(names.toString(), names.contains("小一班教室 24-01-02 10.20.30"));
        assertTrue(names.toString(), names.contains("户外操场 24-01-03 08.00.00"));

        // open one
        list.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent it returns, so the later check after opening
        // the recording sees only that second start.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The list's items are path strings, and the view intent carries the file Uri built from
        // that path.
        assertEquals(Uri.fromFile(new File((String) list.getItemAtPosition(0))), view.getData());

        // check both: they are shared together, then deleted
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // The contextual action mode is read from ListView's private mChoiceActionMode field,
        // because the ListView does not hand it out; its title shows how many rows are checked.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("2", mode.getTitle().toString());
        // the share button's list of apps, filled with the intent the screen shares
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, screen), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The chooser model is fetched under ShareActionProvider's default history file name, the
        // same key the share button uses, so getIntent returns the intent the screen last gave it.
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        // With two rows checked, the share is one ACTION_SEND_MULTIPLE carrying both file Uris in
        // EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/jpeg", share.getType());
        ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.contains(Uri.fromFile(first)) && shared.contains(Uri.fromFile(second)));

        // Runs the delete item of the action mode's menu as if it were tapped; both files must be
        // gone from disk and the list left empty.
        mode.getMenu().performIdentifierAction(R.id.action_delete_items, 0);
        assertFalse(first.exists() || second.exists());
        assertEquals(0, list.getCount());

        // switch to the recordings with the action bar's file type
        shadowOf(Looper.getMainLooper()).idle();
        // The search starts at the decor view because the spinner sits in the action bar, outside
        // the activity's content view.
        Spinner type = spinner(screen.getWindow().getDecorView());
        assertEquals("抓拍", type.getSelectedItem());
        // The listener is called directly with position 1 (the second type, recordings), and the
        // list must then hold only the .mp4 row.
        type.getOnItemSelectedListener().onItemSelected(type, null, 1, 1);
        assertEquals(1, list.getCount());
        assertEquals("幼儿园大门", text(list, 0, android.R.id.text1));
        list.performItemClick(null, 0, 0);
        assertEquals("video/*", shadowOf(screen).getNextStartedActivity().getType());
    }
}
