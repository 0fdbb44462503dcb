/*
 * Takes one preview snapshot per day from a stored camera and saves it as
 * <root>/Preview/yy-MM-dd.jpg. onHandleIntent reads the first key_camera row, opens an MC
 * connection with that row's server details and asks VAHelper to write the snapshot to that path.
 * On success it flags the row with key_has_new and broadcasts the path locally. If no receiver
 * takes the broadcast, it shows a notification with the picture instead. The finally step releases
 * the connection and then either sets an alarm to rerun this service in five minutes or hands over
 * to QueryInfosService.startSnapshotTask.
 */
package com.melraro.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.QueryInfosService;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.va.VAHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SnapshotIntentService extends IntentService{

    public static final String TAG = "SNAPSHOT";


    public SnapshotIntentService() {
        super("SnapshotIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // If the Preview directory does not exist, the service returns at once and schedules
        // nothing further.
        String previewPath = App.sRoot + "/Preview";

        File file = new File(previewPath);
        if(!file.exists()) {
            Log.i(TAG, "snapshot task in, but no previewPath exists. just quit");
            return;
        }

        // format: <root>/Preview/yy-MM-dd.jpg
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
        String fileName = sdf.format(date);

        File previewFile = new File(previewPath, fileName + ".jpg");
        final String path = previewFile.getPath();

        // The file name depends only on today's date, so once today's file exists, later runs on
        // the same day return without connecting.
        if(new File(path).exists()) {
            Log.i(TAG, "snapshot task in, but preview file already created. just quit");
            return;
        }

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        // Rows are sorted by flag descending and only the first row is used. An empty table skips
        // everything and falls through to closing the cursor.
        Cursor cursor = db.query("key_camera", null, null, null, null, null, "flag DESC");
        if (cursor.moveToFirst()) {
            String enableTime = cursor.getString(cursor.getColumnIndex("enabletime"));
            // When CamerasActivity.checkEnabled rejects the row's enabletime, no connection is
            // made and control passes to startSnapshotTask instead of retrying.
            boolean enabled = CamerasActivity.checkEnabled(this, enableTime, null, null);
            if (!enabled) {
                cursor.close();
                Log.i(TAG, "snapshot task in, but camera not enabled. simply post");
                QueryInfosService.startSnapshotTask(this);
                return;
            }

            String puid = cursor.getString(cursor.getColumnIndex("puid"));
            int idx = cursor.getInt(cursor.getColumnIndex("idx"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String host = cursor.getString(cursor.getColumnIndex("icvs2_host"));
            int port = cursor.getInt(cursor.getColumnIndex("icvs2_port"));
            String ep = cursor.getString(cursor.getColumnIndex("icvs2_epid"));
            String iid = cursor.getString(cursor.getColumnIndex("icvs2_id"));
            String ipw = cursor.getString(cursor.getColumnIndex("icvs2_password"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));

            final boolean fixAddress = cursor.getInt(cursor.getColumnIndex("key_fixaddress")) == 1;

            // The stored password is passed as its MD5 digest, and a key_fixaddress value of 1
            // becomes true for the fixAddress flag.
            MC mc = new MC(this, host, port, iid, MD5.encrypt(ipw.getBytes()), ep, "aBabyOnlineLNAS", fixAddress);
            int ret = mc.create();
            //snapFromServer
            try {
                // A connection that cannot be created keeps create's error, and a snapshot call
                // that throws leaves -1, so the finally block below sets the retry alarm for both.
                if(0 == ret) {
                    ret = -1;
                    // The snapshot is requested for resource type IV at the row's idx on the row's
                    // puid, and it is written straight to path.
                    ret = VAHelper.snapFromServer(this, mc, path, new MCHelper.ResInfo(puid,"IV", idx));
                }
                if(0 == ret) {
                    final Intent broadcast = new Intent("action-snap-from-server");
                    broadcast.putExtra("extra-snap-path", path);
                    broadcast.putExtra("extra-camera-id", id);
                    // update the status.
                    ContentValues values = new ContentValues();
                    // key_has_new is set to 1 on the row with this _id before the broadcast,
                    // whether or not anyone receives the broadcast.
                    values.put("key_has_new", 1);
                    db.update("key_camera", values, "_id =?", new String[]{String.valueOf(id)});
                    // sendBroadcast returns false when no receiver is registered for the action,
                    // and that is the only case in which a notification is built.
                    if(!LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)) {
                        // Picasso's into must be called on the main thread, and this worker thread
                        // finishes once onHandleIntent returns, so the image loading is posted to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                // opens the live video of this camera when the notification is tapped.
                                Intent intent = new Intent(SnapshotIntentService.this, BabyOnlineLiveVideoActivity.class);
                                // These extras carry the same connection values that were used for
                                // the snapshot, so the video screen gets everything read from the
                                // row.
                                intent.putExtra("key_camera", name);
                                intent.putExtra("extra_puid", puid);
                                intent.putExtra("extra_res_idx", idx);
                                intent.putExtra("icvs2_host", host);
                                intent.putExtra("icvs2_port", port);
                                intent.putExtra("icvs2_ep", ep);
                                intent.putExtra("icvs2_id", iid);
                                intent.putExtra("icvs2_password", ipw);
                                intent.putExtra("key_fixaddress", fixAddress);
                                PendingIntent pi = PendingIntent.getActivity(SnapshotIntentService.this, 0, intent, 0);


                                // The saved file is loaded back as a bitmap for the big-picture
                                // style. If loading fails, onBitmapFailed does nothing and no
                                // notification appears.
                                Picasso.with(SnapshotIntentService.this).load(Uri.fromFile(new File(path))).into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        // The share action sends the same jpg file through
                                        // ACTION_SEND, using the MIME type looked up for the jpg
                                        // extension.
                                        intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"));
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));

                                        PendingIntent sharePi = PendingIntent.getActivity(SnapshotIntentService.this, 0, intent, 0);


                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SnapshotIntentService.this)
                                                .setSmallIcon(R.drawable.ic_stat_preview_camera)
                                                .setContentTitle(getString(com.melraro.android.mymodule.app2.R.string.app_name) + "每日一刻")
                                                .setContentText(name)
                                                .setSound(alarmSound)
                                                .setAutoCancel(true)
                                                .setContentIntent(pi)
                                                .addAction(R.drawable.ic_action_share, "分享至", sharePi)
                                                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                                                ;
                                        // Notification id 0 is used on every run, so a newer
                                        // snapshot notification replaces the previous one.
                                        nmgr.notify(0, mBuilder.build());
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                });

                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is deleted on every way out of the try block, whether it
                // succeeded or failed.
                mc.delete();
                if(0 != ret) {
                    // now is moved five minutes ahead, and checkpoint keeps the current minutes
                    // and seconds with the hour set to 15. At 14:58, now becomes 15:03 and
                    // checkpoint 15:58, so a retry is set. At 15:10, now becomes 15:15 and
                    // checkpoint 15:10, so retries stop. In effect, retries are scheduled only
                    // while the current hour is before 15.
                    Calendar now = Calendar.getInstance();
                    Calendar checkpoint = Calendar.getInstance();
                    now.add(Calendar.MINUTE, 5);
                    checkpoint.set(Calendar.HOUR_OF_DAY, 15);
                    // more than 3pm. do not re-trigger.
                    if(now.after(checkpoint)) {

                        // Past the cutoff, the failed attempt is not retried here; control passes
                        // to startSnapshotTask, just as it does on success.
                        QueryInfosService.startSnapshotTask(this);
                    }else {

                        Log.i(TAG, String.format("snapshot task triggered result %d, retrigger at %s", ret, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime())));
                        // The alarm reruns this service with a plain intent at the shifted time.
                        // AlarmManager.RTC does not wake a sleeping device, so the run may come
                        // later than set.
                        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, SnapshotIntentService.class), 0);

                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        am.set(AlarmManager.RTC, now.getTimeInMillis(), pi);
                    }
                }else {
                    Log.i(TAG, String.format("snapshot successfully "));
                    QueryInfosService.startSnapshotTask(this);
                }

            }
        }

        // Execution reaches this line after a handled row or with an empty table; the
        // disabled-camera branch closes the cursor itself before returning.
        cursor.close();

    }


}
