/*
 * Collects free-text feedback, hands it to KBBIntentService for sending in the background, and
 * closes; the up button also just closes.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melraro.android.lnas.babyonline.R;

public class SendAdviseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_advise);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Empty text only refocuses the field. The sender label joins the app name and the saved
	 * account with a colon, e.g. "name:account"; with no saved account String.format writes null
	 * there.
	 */
	public void onSend(View view){
		EditText edit = (EditText)findViewById(android.R.id.edit);
		if(TextUtils.isEmpty(edit.getText())){
			edit.requestFocus();
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String account = pref.getString("com.Lo.EMAIL", null);
		KBBIntentService.startSendFeedback(this, String.format("%s:%s", getString(com.melraro.android.mymodule.app2.R.string.app_name), account), edit.getText().toString());
		Toast.makeText(this, "建议正在发送中...", Toast.LENGTH_SHORT).show();
		finish();
	}

}
