package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a reply to a topic ("_id" -1) or to one of its discussions ("_id" = the discussion's
 * row _id, whose sender becomes the receiver). The server's discussion row is stored in the
 * local discuss table under the topic's index, and RESULT_OK tells the caller to re-read it.
 */
public class ReplayActivity extends Activity {
	private int mTopicIndex;
	private int mReceiverIndex = 0;
	private AsyncTask<Void, Integer, Integer> mSendTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mTopicIndex = getIntent().getIntExtra("my_index", 0);
		String title = getIntent().getStringExtra("title");
		TextView titleView = (TextView) findViewById(android.R.id.title);
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		
		// A reply to a discussion goes to that discussion's sender.
		int discussId = getIntent().getIntExtra("_id", -1);
		if(discussId != -1){
			Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query(Discuss.TABLE_NAME, null,
					"_id=?", new String[]{String.valueOf(discussId)}, null, null, null);
			if(c.moveToFirst()){
				mReceiverIndex = c.getInt(c.getColumnIndex(Discuss.DISCUSS_SENDUSER_INDEX));
				String name = c.getString(c.getColumnIndex(Discuss.SENDER_NAME));
				((EditText) findViewById(android.R.id.edit)).setHint(String.format("回复%s", TextUtils.isEmpty(name) ? "" : name));
			}
			c.close();
		}
		setTitle(mReceiverIndex > 0 ? "回复" : "评论");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_topic, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			finish();
			return true;
		}else if(id == R.id.action_send){
			doSend();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void doSend(){
		final String text = ((EditText) findViewById(android.R.id.edit)).getText().toString().trim();
		if(TextUtils.isEmpty(text)){
			Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mSendTask != null)
			return;
		final ProgressDialog dlg = ProgressDialog.show(this, getString(com.melraro.android.mymodule.app2.R.string.app_name), "请稍候...", false, false);
		mSendTask = new AsyncTask<Void, Integer, Integer>(){
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result;
				try {
					JSONObject[] content = new JSONObject[1];
					// The content goes out Base64-encoded, as the server stores and returns it.
					result = WebHelper.getCommonInfo(getApplicationContext(), content,
							"user_discuss_topic",
							"topic_index", mTopicIndex,
							"discuss_receiver_index", mReceiverIndex,
							"discuss_content", Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
					if(result == 0){
						JSONArray array = content[0].getJSONArray("discuss");
						for (int i = 0; i < array.length(); i++) {
							array.getJSONObject(i).put(Discuss.TOPIC_INDEX, mTopicIndex);
						}
						BabyOnlineSQLiteOpenHelper.insert(ReplayActivity.this, Discuss.class, array);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = -1;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				dlg.dismiss();
				mSendTask = null;
				if(result == 0){
					Toast.makeText(ReplayActivity.this, "评论成功.", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}else{
					Toast.makeText(ReplayActivity.this,
							DisplayFilter.translate(ReplayActivity.this, "评论未成功，系统信息:%s", result),
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				dlg.dismiss();
			}
		};
		mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onDestroy() {
		if(mSendTask != null){
			mSendTask.cancel(true);
			mSendTask = null;
		}
		super.onDestroy();
	}
}
