/*
 * Runs network and database work off the main thread as IntentService requests, handled one at a
 * time on a worker thread. Static helpers build the intents. startSendFeedback uploads user
 * feedback through WebHelper.setCommonInfo and reports the result in a toast posted to the main
 * thread. startQueryPrize fetches a baby's prizes from the last month, tags each prize with the
 * baby index, and stores them through BabyOnlineSQLiteOpenHelper. When rows are inserted, it
 * announces this with a local broadcast that reuses the request's action string.
 * ACTION_RESPONSE_QINGJIA carries the same two extras and takes the same upload path as feedback.
 */
package com.melraro.android.babyonline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.common.DisplayFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class KBBIntentService extends IntentService {
    public static final String ACTION_CHECK_VERSION = "com.melraro.android.babyonline.action.FOO";
    private static final String ACTION_SEND_FEED_BACK = "com.melraro.android.babyonline.action.BAZ";

    /**
     * The first extra is sent as the "id" field and the second as "content".
     */
    private static final String EXTRA_PARAM1 = "com.melraro.android.babyonline.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.melraro.android.babyonline.extra.PARAM2";

    public static final String ACTION_RESPONSE_QINGJIA = "extra-response-qingjia";

    /**
     * Starts this service to send the given user feedback. If the service is
     * already performing a task this action will be queued.
     */
    public static void startSendFeedback(Context context, String param1, String param2) {
        Intent intent = new Intent(context, KBBIntentService.class);
        intent.setAction(ACTION_SEND_FEED_BACK);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        // If the service is already busy, startService queues the intent behind the running
        // request.
        context.startService(intent);
    }

    public KBBIntentService() {
        // The name is given to the worker thread that IntentService creates.
        super("KBBIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent when it restarts the service, and such a request
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_FEED_BACK.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                try {
                    handleSendFeedback(param1, param2);
                    throw new JSONException("feedback");
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.log(String.format("%s says %s", param1, param2));
                }
            } else if(ACTION_RESPONSE_QINGJIA.equals(action)){
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                try{
                    // This does the same upload and toast as feedback, but without the extra log
                    // line written by the feedback branch.
                    handleSendFeedback(param1, param2);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else if("action-received-prize-from-server".equals(action)){
                // A missing extra yields the default 0, which is treated as no baby, so nothing is
                // fetched.
                int index = intent.getIntExtra("extra-baby-idx", 0);
                if(index != 0){
                    // A one-element array acts as an out-parameter that receives the response
                    // object from getCommonInfo.
                    JSONObject[] datas = new JSONObject[1];
                    try{
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar calendar = Calendar.getInstance();
                        // from_time is today minus one calendar month, formatted as yyyy-MM-dd;
                        // end_time is empty and count is -1, and both are passed to the server
                        // unchanged.
                        calendar.add(Calendar.MONTH, -1);
                        int errCode = WebHelper.getCommonInfo(getApplicationContext(), datas, "get_baby_prize",
                                "babyindex", index, "from_time", sdf.format(calendar.getTime()), "end_time", "", "count", -1);
                        // Any nonzero error code skips parsing and storing, and sends no
                        // broadcast.
                        if(errCode == 0){
                            JSONArray array = datas[0].getJSONArray("prize");
                            for(int i=0;i< array.length();i++)
                                array.getJSONObject(i).put("baby_index", index);
                            // The broadcast is an empty intent and is sent only when the insert
                            // reports more than zero rows.
                            if(BabyOnlineSQLiteOpenHelper.insert(this, Prize.class, array)>0){
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action-received-prize-from-server"));
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    private void handleSendFeedback(String param1, String param2) throws JSONException {
        final int result = WebHelper.setCommonInfo(getApplicationContext(), "user_feedback_info", "id", param1, "content", param2);
        App.log(String.format("%s feedback:\t %s", param1, param2));
        // a toast belongs to the main thread; this worker's looper ends with the request
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Result 0 shows a fixed thank-you message, and any other code is turned into text
                // by DisplayFilter.translate. The result is final so the Runnable can capture it.
                Toast.makeText(getApplicationContext(), result == 0 ? "您的反馈建议已成功发送，谢谢反馈！"
                        : DisplayFilter.translate(result), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void startQueryPrize(Context context, int babyidx) {
        Intent intent = new Intent(context, KBBIntentService.class);
        // The same action string is used again as the local broadcast sent after prizes are
        // stored.
        intent.setAction("action-received-prize-from-server");
        intent.putExtra("extra-baby-idx", babyidx);
        context.startService(intent);
    }
}
