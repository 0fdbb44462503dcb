/*
 * Shows one user's chat history, identified by a JSON "extra_user_info" extra that must carry
 * "index" and "name". The list itself lives in a PersonalChatHistoryFragment taken from the
 * layout. The activity re-queries it when a local "action-received-message" broadcast arrives, or
 * when a chat opened with REQUEST_CHAT returns RESULT_OK. Missing or unparsable user info finishes
 * the screen before any layout or receiver is set up.
 */
package com.melraro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.melraro.android.babyonline.App;
import com.melraro.android.lnas.babyonline.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示聊天记录的界面
 */
public class MasterChatHistoryActivity extends Activity {


    public static final String TAG = "SQL";
    /**
     * 用户信息 jsonobject
     */
    public JSONObject mUserInfo;
    /**
     * Both values are parsed from the user-info JSON in onCreate. They stay at their defaults when
     * parsing fails.
     */
    public int mUserIndex;
    public String mUserName;

    /**
     * onActivityResult only refreshes when a result comes back under this request code.
     */
    public static final int REQUEST_CHAT = 0x1200;
    /**
     * Found by id after setContentView, so it is null on the paths where onCreate finishes early.
     */
    PersonalChatHistoryFragment personChatHistoryFragment;
    private BroadcastReceiver mReceiver;

    /**
     * 获取用户信息，并进行解析
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String user_info = getIntent().getStringExtra("extra_user_info");
        // A null or empty extra finishes the screen at once.
        if (TextUtils.isEmpty(user_info)) {
            finish();
        } else {
            try {
                mUserInfo = new JSONObject(user_info);
                mUserIndex = mUserInfo.getInt("index");
                mUserName = mUserInfo.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
                App.logException(e);
                finish();
                // The return is needed because finish() does not stop onCreate. Without it, the
                // layout and receiver setup would still run.
                return;
            }


            setContentView(R.layout.master_chathistory);
            personChatHistoryFragment = (PersonalChatHistoryFragment) getFragmentManager().findFragmentById(R.id.personal_chat);
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // Reloads the conversations whenever a new message is broadcast locally.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    personChatHistoryFragment.queryCursor();
                }
            };
            // The receiver is registered only on this success path, which is why onDestroy checks
            // mReceiver for null before unregistering.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("action-received-message"));
        }
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Umeng analytics calls in onResume and onPause are kept as a pair so session time is
        // measured.
        MobclickAgent.onResume(this);//统计时长
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CHAT == requestCode && resultCode == RESULT_OK) {
            //重新查询聊天记录
            personChatHistoryFragment.queryCursor();
            // Passing RESULT_OK on lets the screen that opened this one know the chats changed.
            setResult(RESULT_OK);
        }
    }

    /**
     * 对home事件的处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation is applied right after finish, so it is used for the closing
        // transition from both the home button and back.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
