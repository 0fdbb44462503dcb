/*
 * Covers SendTopicActivity end to end against the stub server: pictures picked from a fake
 * MediaStore or taken with the camera, pictures shared in from other apps, removal in the image
 * gallery, and refusals without a network or a school index. MediaImages stands in for the
 * device's MediaStore provider, and picture copies stub JPEGs onto the emulated storage. send taps
 * the send button, waits for the screen to close, reads the stored topic's photourl and checks
 * each URL serves a JPEG. The picture grid always ends in the add tile, so its child count is the
 * number of pictures plus one.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melraro.android.TopicDetailActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.imagepicker.ImagePickerActivity;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/** Sending a topic: from the list's menu, with pictures from the device and the camera, and shared from other apps. */
@RunWith(RobolectricTestRunner.class)
public class SendTopicActivityTest {

    /**
     * Each test logs in itself, so setUp only starts the server and clears the static session and
     * server address.
     */
    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** The device's MediaStore images: those inserted are listed. */
    public static class MediaImages extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's position plus one is its _ID.
         */
        private final List<ContentValues> mImages = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row is added first, so size() after the add is its 1-based id: the first insert
            // gets _ID 1 and returns the content Uri ending in /1.
            mImages.add(values);
            values.put(MediaStore.Images.Media._ID, mImages.size());
            return ContentUris.withAppendedId(uri, mImages.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored: every stored image is returned,
            // with only the asked-for columns, and a column a row lacks comes back null.
            MatrixCursor rows = new MatrixCursor(projection);
            for (ContentValues image : mImages) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = image.get(projection[i]);
                }
                rows.addRow(row);
            }
            return rows;
        }

        /** MediaStore.scanFile, which hands a camera a content Uri for the file Uri an app gave. */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The path arrives as the call's arg; it is stored as the image's DATA column and the
            // new row's content Uri is returned under EXTRA_STREAM.
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DATA, path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports image/jpeg, whatever row it names.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is removed or changed: delete and update report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File picture(String name, File file) throws Exception {
        // The source is read from stubs/files relative to the working directory; the parent
        // folders are created and an existing target is overwritten.
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/files/" + name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static void chooseInDialog(int item) {
        // Taps an item of the most recently shown AlertDialog; in the add-picture dialog, item 0
        // is the camera and item 1 the device's pictures, as the intents the tests then read show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Taps send, waits for the screen to close and returns the photourl of the topic it stored. */
    static JSONArray send(SendTopicActivity send) throws Exception {
        // Sending is asynchronous, so the wait holds until the activity finishes; it must finish
        // with RESULT_OK.
        shadowOf(send).clickMenuItem(R.id.action_send);
        waitFor(send::isFinishing);
        assertEquals(SendTopicActivity.RESULT_OK, shadowOf(send).getResultCode());
        // The topic row is found by the _id in the result intent; a missing extra falls back to 0,
        // which moveToFirst then fails to find.
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("topic", new String[]{"photourl"}, "_id=?",
                new String[]{String.valueOf(shadowOf(send).getResultIntent().getIntExtra("_id", 0))}, null, null, null);
        assertTrue(c.moveToFirst());
        JSONArray urls = new JSONArray(c.getString(0));
        c.close();
        for (int i = 0; i < urls.length(); i++) {
            // Each stored URL is decoded with App.decodeUrl and fetched from the stub server, so
            // the assertion checks what the server actually kept.
            byte[] jpeg = new URL(App.decodeUrl(urls.getString(i))).openStream().readAllBytes();
            // The mask undoes Java's signed bytes: 0xFF reads as -1, and (0xFF << 8) | 0xD8 gives
            // 0xFFD8, the JPEG start-of-image marker.
            assertEquals(0xFFD8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
        }
        return urls;
    }

    @Test
    public void sendTextWithPickedAndTakenPicturesLessOneRemovedToTheSchool() throws Exception {
        TopicsActivity topics = TopicsActivityTest.openTopics(LoginFlowTest.logIn("13800000001", "123456"));
        // The send screen is started for a result from the topics menu; the same intent later
        // carries the result back to the topics screen.
        shadowOf(topics).clickMenuItem(R.id.action_send_topic);
        Intent sendIntent = shadowOf(topics).getNextStartedActivityForResult().intent;
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, sendIntent).setup().get();
        ((EditText) send.findViewById(android.R.id.edit)).setText("春游的照片");

        send.findViewById(R.id.send_topic_add_item).performClick();
        // Item 1 opens the image picker, started for a result.
        chooseInDialog(1);
        Intent pickIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        // The fake provider is registered under MediaStore's authority only now, before any image
        // is inserted or the picker queries them.
        Robolectric.buildContentProvider(MediaImages.class).create(MediaStore.AUTHORITY);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        for (String name : new String[]{"cookbook-fruit.jpg", "cookbook-baozi.jpg"}) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DATA, picture(name, new File(camera, name)).getPath());
            image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
            // Both rows carry the file's path and the "Camera" bucket, the columns the picker is
            // given here.
            send.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickIntent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gallery_grid);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        ((ViewGroup) picker.findViewById(R.id.confirm_btns)).getChildAt(1).performClick();
        shadowOf(send).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The camera path needs mounted storage; aPhotoTakenWithoutStorageAddsNothing covers the
        // unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send.findViewById(R.id.send_topic_add_item).performClick();
        chooseInDialog(0);
        Intent cameraIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        // No camera runs: the capture file the screen prepared is the first file listed in
        // App.sRoot/Preview, and a stub JPEG is copied over it before the result arrives with no
        // data.
        picture("cookbook-noodles.jpg", new File(App.sRoot, "Preview").listFiles()[0]);
        shadowOf(send).receiveResult(cameraIntent, SendTopicActivity.RESULT_OK, null);
        ViewGroup pictures = (ViewGroup) send.findViewById(R.id.topic_img_grid);
        // Two picked pictures plus one taken make three, plus the add tile, for 4 children.
        assertEquals(4, pictures.getChildCount());

        pictures.getChildAt(0).performClick();
        Intent galleryIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, galleryIntent).setup().get();
        ViewGroup pager = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        // Each gallery page is tagged with its Uri, so the first extra_urls entry finds the first
        // picture's page and its delete button.
        pager.findViewWithTag(galleryIntent.getParcelableArrayExtra("extra_urls")[0])
                .findViewById(R.id.gallery_item_delete).performClick();
        shadowOf(send).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // One picture removed leaves two pictures plus the add tile.
        assertEquals(3, pictures.getChildCount());

        send.findViewById(R.id.sendtopic_swith_visibility).performClick();
        chooseInDialog(1);
        // Item 1 of the visibility dialog makes the topic visible to the whole school.
        assertEquals("本学校可见", ((TextView) send.findViewById(R.id.sendtopic_swith_visibility)).getText().toString());

        // The two remaining pictures reach the server.
        assertEquals(2, send(send).length());
        // Handing the send result to the topics screen must open TopicDetailActivity for the new
        // topic's _id.
        shadowOf(topics).receiveResult(sendIntent, SendTopicActivity.RESULT_OK, shadowOf(send).getResultIntent());
        Intent detail = shadowOf(topics).getNextStartedActivityForResult().intent;
        assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(shadowOf(send).getResultIntent().getIntExtra("_id", 0), detail.getIntExtra("_id", -1));
        View row = TopicsActivityTest.row(topics, "春游的照片");
        // The new topic's row in the topics list shows both pictures.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.topic_img_grid)).getChildCount());
    }

    @Test
    public void sharedImageFromAnotherAppOpensTheSendScreen() throws Exception {
        LoginFlowTest.logIn("13800000001", "123456");
        // The shared file is given as a file Uri under the emulated Pictures folder.
        File shared = picture("cookbook-egg.jpg", new File(Environment.getExternalStorageDirectory(), "Pictures/egg.jpg"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves which of the app's activities handles this share, and the
        // intent is pinned to it, as the system would route an incoming share.
        share.setClassName(context, context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, share).setup().get();
        // One shared picture plus the add tile.
        assertEquals(2, ((ViewGroup) send.findViewById(R.id.topic_img_grid)).getChildCount());
        assertEquals(1, send(send).length());
    }

    @Test
    public void threeSharedPicturesReachTheServerInTheirOrder() throws Exception {
        LoginFlowTest.logIn("13800000001", "123456");
        ArrayList<Uri> shared = new ArrayList<Uri>();
        StringBuilder chosen = new StringBuilder();
        // Blank images 120 px high; with the halving, the expected string is "160 80 120 ", and
        // the widths the server returns must match in that same order.
        for (int width : new int[]{320, 160, 240}) {
            // the app sends each picture at half its width (calculateInSampleSize)
            chosen.append(width / 2).append(' ');
            File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/" + width + ".jpg");
            picture.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(width, 120, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            shared.add(Uri.fromFile(picture));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        Context context = RuntimeEnvironment.getApplication();
        share.setClassName(context, context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        JSONArray urls = send(Robolectric.buildActivity(SendTopicActivity.class, share).setup().get());
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < urls.length(); i++) {
            // Each uploaded picture is read back from the server and decoded, so the order of
            // photourl is compared with the order of the shared Uris.
            widths.append(ImageIO.read(new URL(App.decodeUrl(urls.getString(i)))).getWidth()).append(' ');
        }
        assertEquals(chosen.toString(), widths.toString());
    }

    @Test
    public void aPhotoTakenWithoutStorageAddsNothing() throws Exception {
        LoginFlowTest.logIn("13800000001", "123456");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Class index 11 lets the send screen open without a sharing intent or the topics screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendTopicActivity.class).putExtra("extra-class-idx", 11);
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, intent).setup().get();
        send.findViewById(R.id.send_topic_add_item).performClick();
        chooseInDialog(0);
        Intent cameraIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        // With storage unmounted, the camera intent carries no output location.
        assertNull(cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(send).receiveResult(cameraIntent, SendTopicActivity.RESULT_OK, new Intent());
        // A camera result carrying an empty intent adds no picture: only the add tile remains.
        assertEquals(1, ((ViewGroup) send.findViewById(R.id.topic_img_grid)).getChildCount());
    }

    @Test
    public void theGalleryPagesOnAfterTheFirstOfFourPicturesIsRemoved() throws Exception {
        LoginFlowTest.logIn("13800000001", "123456");
        ArrayList<Uri> shared = new ArrayList<Uri>();
        for (String name : new String[]{"cookbook-fruit.jpg", "cookbook-baozi.jpg", "cookbook-noodles.jpg", "cookbook-egg.jpg"}) {
            shared.add(Uri.fromFile(picture(name, new File(Environment.getExternalStorageDirectory(), "Pictures/" + name))));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        Context context = RuntimeEnvironment.getApplication();
        share.setClassName(context, context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, share).setup().get();
        ((ViewGroup) send.findViewById(R.id.topic_img_grid)).getChildAt(0).performClick();
        Intent galleryIntent = shadowOf(send).getNextStartedActivityForResult().intent;
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, galleryIntent).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        pager.findViewWithTag(galleryIntent.getParcelableArrayExtra("extra_urls")[0])
                .findViewById(R.id.gallery_item_delete).performClick();
        // Swiped to the last picture, the second one's page is let go.
        pager.setCurrentItem(1, false);
        // Jumping without smooth scrolling, first to page 1 and then 2, leaves only the pages
        // around the current one; with ViewPager's default limit of one page, the remaining
        // cookbook-baozi page is dropped.
        pager.setCurrentItem(2, false);
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.append(((Uri) pager.getChildAt(i).getTag()).getLastPathSegment()).append(' ');
        }
        // After fruit's removal the pages are baozi, noodles and egg; at page 2, only noodles and
        // egg keep views, in that child order.
        assertEquals("cookbook-noodles.jpg cookbook-egg.jpg ", pages.toString());
        // The result intent already lists the three remaining pictures.
        assertEquals(3, shadowOf(gallery).getResultIntent().getParcelableArrayExtra("extra_urls").length);
    }

    @Test
    public void sendingIsRefusedWithoutANetworkOrASchool() throws Exception {
        LoginFlowTest.logIn("13800000001", "123456");
        Context context = RuntimeEnvironment.getApplication();
        // Both a class index and a school index of 0 are passed; the second refusal comes from the
        // session's missing school_index.
        Intent intent = new Intent(context, SendTopicActivity.class).putExtra("extra-class-idx", 11).putExtra("extra-school-idx", 0);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the screen toasts and closes during setup; the network info is
        // kept so it can be restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        SendTopicActivity offline = Robolectric.buildActivity(SendTopicActivity.class, intent).setup().get();
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The key is removed from the session object the login stored.
        App.sUserInfo.remove("school_index");
        SendTopicActivity noSchool = Robolectric.buildActivity(SendTopicActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("学校索引不合法", shadowOf(dialog).getMessage().toString());
        // The positive button only posts the closing, so the looper is idled before the finish is
        // checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noSchool.isFinishing());
    }

    @Test
    public void uploadSendsALargeFileInChunksThatTheServerJoins() throws Exception {
        LoginFlowTest.logIn("13800000001", "123456");
        // 2600 KiB of random bytes from a fixed seed, so every run uploads the same data.
        byte[] data = new byte[2600 * 1024];
        new Random(7).nextBytes(data);
        InputStream in = new ByteArrayInputStream(data);
        Map<InputStream, String> urls = new HashMap<InputStream, String>();
        // uploadFile fills the map with each uploaded stream's URL, keyed by the stream itself.
        App.uploadFile(RuntimeEnvironment.getApplication(), new InputStream[]{in}, urls);
        // The downloaded file must equal the input byte for byte, so any pieces must be joined
        // whole and in order.
        assertArrayEquals(data, new URL(App.decodeUrl(urls.get(in))).openStream().readAllBytes());
    }
}
