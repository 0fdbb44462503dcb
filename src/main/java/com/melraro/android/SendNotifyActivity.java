/*
 * Composes a teacher notice and posts it, reusing the topic-sending screen this class extends.
 * doCreate resets the image path list, rebuilds the image grid, sets the input hint and hides the
 * visibility switch. doSend checks the text and then runs a background task that posts it to the
 * server as teacher_send_notify. On a successful reply, the notify array is stored locally as News
 * rows, and the screen returns RESULT_OK and closes. Any other result keeps the screen open and
 * shows a toast with the result code.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melraro.android.babyonline.SendTopicActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNotifyActivity extends SendTopicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts with an empty path list before initImageGrid runs, so the grid is built from an
        // empty list.
        mPaths = new ArrayList<>();
        mImgGrid = (ViewGroup) findViewById(R.id.topic_img_grid);
        initImageGrid();


        ((EditText) findViewById(android.R.id.edit)).setHint("输入通知内容");
        findViewById(R.id.sendtopic_swith_visibility).setVisibility(View.GONE);

    }

    @Override
    protected void doSend() {
        EditText et = ((EditText) findViewById(android.R.id.edit));
        String topicContent = et.getText().toString();

        // Empty text stops here with a toast, so no task or progress dialog is created.
        if (TextUtils.isEmpty(topicContent)) {
            Toast.makeText(this, "请输入通知内容", Toast.LENGTH_SHORT).show();
            return;
        }

        mSendTask = new AsyncTask<Void, Integer, Integer>() {
            ProgressDialog mDlg = null;

            JSONObject mTopic = null;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    JSONObject[] jo = new JSONObject[1];
                    EditText et = ((EditText) findViewById(android.R.id.edit));
                    String topicContent = et.getText().toString();
                    // No photo is sent, because both photo fields are empty strings. Type is 0
                    // when mClassIndex is 0 and 2 for any other index; for example, index 3 sends
                    // 2. The reply is read from jo[0] only when the call returns 0.
                    int ret = WebHelper.getCommonInfo(getApplicationContext(),
                            jo,
                            "teacher_send_notify",

                            "content", topicContent,
                            "photo", "",
                            "phototype", "",
                            "type", (mClassIndex == 0) ? 0 : 2);
                    if (0 == ret) {
                        mTopic = jo[0];

                        JSONArray notifies = mTopic.getJSONArray("notify");

                        // Each returned notice gets read_state 1 before it is inserted, so the
                        // sender's own notices are stored as already read.
                        for (int i = 0; i < notifies.length(); ++i) {
                            JSONObject o = notifies.getJSONObject(i);
                            o.put("read_state", 1);
                        }

                        BabyOnlineSQLiteOpenHelper.insert(SendNotifyActivity.this, News.class, notifies);
                    }
                    return ret;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A reply that fails JSON parsing ends up here as -1, which onPostExecute reports
                // as a failure code.
                return -1;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled by the user and stays up until onPostExecute or
                // onCancelled dismisses it.
                mDlg = ProgressDialog.show(SendNotifyActivity.this, getString(com.melraro.android.mymodule.app2.R.string.app_name), "请稍候...", false, false);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                mDlg.dismiss();
                if (0 == integer) {
                    Toast.makeText(SendNotifyActivity.this, "发送通知成功.", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    SendNotifyActivity.this.finish();
                } else {
                    Toast.makeText(SendNotifyActivity.this, DisplayFilter.translate(SendNotifyActivity.this,"发送通知未成功，系统信息:%s", integer), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mDlg.dismiss();
            }
        }.execute();
    }


}
