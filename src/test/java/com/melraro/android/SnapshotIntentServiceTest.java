/*
 * Checks the daily snapshot from scheduling to notification against the kindergarten server.
 * Opening the home entry schedules a SnapshotIntentService alarm, which snapshotAlarm picks out of
 * all AlarmManager alarms by the component its pending intent names. The camera screen must be
 * opened and both its pages loaded first, because the snapshot reads the camera table those pages
 * write. The service is then started with the alarm's saved intent, and the outcome is read from
 * the preview file, the key_camera row and the posted notification; NATIVE graphics lets the saved
 * JPEG decode to a real bitmap.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.babyonline.QueryInfosService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

/** The daily snapshot ("每日一刻"): scheduled from the home screen, taken from the school's top camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotIntentServiceTest {

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /**
     * Returns the first scheduled alarm whose pending intent targets SnapshotIntentService, or
     * null when none does; alarms for other components are skipped by comparing class names.
     */
    private static ShadowAlarmManager.ScheduledAlarm snapshotAlarm(Context context) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // getComponent is read unguarded, so every scheduled alarm in these tests must carry
            // an explicit component.
            if (SnapshotIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Opens the school's camera screen and waits until both its pages have stored the cameras,
     * as each page rewrites the camera table the snapshot reads and marks.
     */
    private static void openCamerasUntilStored(Intent intent) throws Exception {
        final MasterCamerasActivity cameras = Robolectric.buildActivity(MasterCamerasActivity.class, intent).setup().get();
        CamerasActivityTest.shown((RecyclerView) cameras.findViewById(R.id.recycler_view), 6);
        // Both pages must report loaded before returning, since starting the snapshot between the
        // two table writes could read rows about to be replaced.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CamerasActivityTest.loaded(cameras, 0) && CamerasActivityTest.loaded(cameras, 1);
            }
        });
    }

    @Test
    public void theNextWeekdayAtNineTheTopCameraIsSnappedMarkedNewAndNotified() throws Exception {
        // the home screen schedules it; the school's cameras are stored when their list is opened
        Intent intent = CamerasActivityTest.tapHomeEntry(3);
        final Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = snapshotAlarm(context);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger is formatted in the default time zone, the same one Calendar uses, and must
        // be exactly 09:00:00.
        assertEquals("09:00:00", new SimpleDateFormat("HH:mm:ss").format(at.getTime()));
        // Weekends are skipped, so after nine on a Friday the trigger lands on Monday.
        assertTrue(at.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && at.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        // Three days covers the longest gap, a Friday after nine to Monday at nine; 3 * 24 * 3600
        // is 259200 as int, and multiplying by 1000L makes 259,200,000 ms in long.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis()
                && alarm.getTriggerAtMs() < System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        openCamerasUntilStored(intent);

        // the alarm goes off at 09:00, the last minute of 幼儿园大门's morning hours (07:30-09:00)
        CamerasActivityTest.serverTimeIs(context, "09:00");
        // startCommand(0, 1) delivers the alarm's intent with start id 1, as the alarm firing
        // would.
        Robolectric.buildService(SnapshotIntentService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Picasso hands its decoded picture over after a short delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                // The wait ends once any notification has been posted.
                return shadowOf(nm).size() > 0;
            }
        });

        // The picture is named by today's date as yy-MM-dd under the Preview folder of App.sRoot.
        File picture = new File(App.sRoot + "/Preview", new SimpleDateFormat("yy-MM-dd").format(new Date()) + ".jpg");
        // the stand-in camera's first stream is 352x288
        byte[] jpg = Files.readAllBytes(picture.toPath());
        // Decoding the bytes and checking the width proves a real frame was saved, not an empty
        // file.
        assertEquals(352, BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth());
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select key_has_new from key_camera where puid=?", new String[]{"CAM-0801"});
        assertTrue(c.moveToFirst());
        // key_has_new set to 1 marks the snapshot camera as having a new picture.
        assertEquals(1, c.getInt(0));
        c.close();

        // The first posted notification is read; its title ends with the feature name and its text
        // names the camera.
        Notification n = shadowOf(nm).getNotification(0);
        assertTrue(shadowOf(n).getContentTitle().toString().endsWith("每日一刻"));
        assertEquals("幼儿园大门", shadowOf(n).getContentText().toString());
        assertNotNull(shadowOf(n).getBigPicture());
        // Tapping the notification opens live video of the same camera, identified by its puid
        // extra.
        Intent live = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BabyOnlineLiveVideoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("CAM-0801", live.getStringExtra("extra_puid"));
        // The first action is a share, built as an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        // done for today: the next one is scheduled; stopping the task cancels it
        assertTrue(snapshotAlarm(context).getTriggerAtMs() > System.currentTimeMillis());
        // stopSnapshotTask cancels the alarm, so the lookup afterwards finds none.
        QueryInfosService.stopSnapshotTask(context);
        assertNull(snapshotAlarm(context));
    }

    @Test
    public void withoutANetworkTheSnapshotIsTriedAgain() throws Exception {
        Intent intent = CamerasActivityTest.tapHomeEntry(3);
        Context context = RuntimeEnvironment.getApplication();
        openCamerasUntilStored(intent);
        CamerasActivityTest.serverTimeIs(context, "09:00");

        // the alarm goes off while the phone has no network
        Intent alarm = shadowOf(snapshotAlarm(context).operation).getSavedIntent();
        // The scheduled alarm is cancelled before the service runs, so any alarm found afterwards
        // can only be one the service set itself.
        QueryInfosService.stopSnapshotTask(context);
        // A null active network is how the service sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final ServiceController<SnapshotIntentService> service = Robolectric.buildService(SnapshotIntentService.class, alarm).create().startCommand(0, 1);
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The service stopping itself marks the end of this attempt.
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        // No picture is written while there is no network.
        assertFalse(new File(App.sRoot + "/Preview", new SimpleDateFormat("yy-MM-dd").format(new Date()) + ".jpg").exists());
        // tried again in five minutes, or from 15:00 on the next weekday
        assertNotNull(snapshotAlarm(context));
    }
}
