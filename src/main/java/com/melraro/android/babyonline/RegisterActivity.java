/*
 * Walks a user through a two-page phone registration held in a ViewAnimator: page 0 takes an
 * 11-character phone number, resolves the web service for it, then after a confirmation dialog
 * requests an SMS verification code; page 1 takes that code and a password and submits the
 * registration. The action bar's next-step item drives both pages by switching on mRegisterState,
 * which showNext and showPrevie keep equal to the visible page. Network calls run in AsyncTasks
 * held in fields, so a running lookup or code request is not started twice and onDestroy can
 * cancel them. Server calls return integer codes where 0 means success and anything else goes to
 * notifyError.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * The redirect and verification-code fields are reset to null in their onPostExecute, so
	 * non-null means that task is in flight; onDestroy cancels whichever are still set.
	 */
	private AsyncTask<Void, Integer, Integer> mRegisterUsr;
	private AsyncTask<Void, Integer, Integer> mRedirectWebservice;
	private AsyncTask<Void, Integer, Integer> mObtainVerificationCodeTask;

	/**
	 * Index of the visible page, 0 for phone entry and 1 for code and password;
	 * onOptionsItemSelected switches on it, so it must change only through showNext and
	 * showPrevie.
	 */
	private byte mRegisterState = 0;
	private String mPhone;
	/**
	 * Sequence number returned with the last successful code request; it is shown in the code
	 * field's hint and sent back with the registration.
	 */
	private int mVerifyCodeNO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be requested before setContentView, otherwise requestWindowFeature throws and the
		// spinner toggled by setProgressBarIndeterminateVisibility is unavailable.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		

		setContentView(R.layout.fragment_register);		
		setProgressBarIndeterminateVisibility(false);
		
		EditText numberET = (EditText)findViewById(R.id.register_phone);
		// Prefills the phone field from the caller's extra; the same key carries the phone back in
		// the result intent after a successful registration.
		String phone = getIntent().getStringExtra("com.Lo.EMAIL");
		if(!TextUtils.isEmpty(phone))
		{
			numberET.setText(phone);
		}
		
		ViewAnimator root = (ViewAnimator)findViewById(R.id.rigester_root);
		root.setInAnimation(this, R.anim.slide_in_right);
		root.setOutAnimation(this, R.anim.slide_out_left);

		findViewById(R.id.login_clear_user).setOnClickListener(this);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Moves forward one page with right-to-left slides and advances mRegisterState to match.
	 */
	private void showNext()
	{
		ViewAnimator root = (ViewAnimator)findViewById(R.id.rigester_root);
		root.setInAnimation(this, R.anim.slide_in_right);
		root.setOutAnimation(this, R.anim.slide_out_left);
		root.showNext();

		mRegisterState++;
	}
	/**
	 * Reverse of showNext using the platform's left-to-right slides; onBackPressed only calls it
	 * when the current page index is above 0.
	 */
	private void showPrevie() {
		ViewAnimator root = (ViewAnimator)findViewById(R.id.rigester_root);
		root.setInAnimation(this, android.R.anim.slide_in_left);
		root.setOutAnimation(this, android.R.anim.slide_out_right);
		root.showPrevious();
		mRegisterState--;
	}
	@Override
	public void  onClick(View v)
	{
		// Only the clear button is registered with this listener, so any click empties the phone
		// field.
		EditText et = (EditText)findViewById(R.id.register_phone);
		et.setText(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy(){
		// cancel(true) interrupts a running doInBackground, and a cancelled task gets onCancelled
		// instead of onPostExecute, so no dialog or page change follows on the destroyed activity.
		for(AsyncTask<Void, Integer, Integer> t: new AsyncTask[]{
				mRegisterUsr,
				mRedirectWebservice,
				mObtainVerificationCodeTask
		}){
			if(t != null){
				t.cancel(true);
			}
		}
		super.onDestroy();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){

		// A touch that reaches the activity clears the error marker of the focused field;
		// returning false leaves the event unconsumed.
		ViewAnimator root = (ViewAnimator)findViewById(R.id.rigester_root);
		View view = root.findFocus();
		if(view != null && view instanceof TextView){
			((TextView)view).setError(null);
		}

		return false;
	}
	@Override
	public void onBackPressed() {
		ViewAnimator root = (ViewAnimator)findViewById(R.id.rigester_root);
		// On the first page Back leaves the activity; on later pages it steps back one page
		// instead.
		if(root.indexOfChild(root.getCurrentView()) == 0){
			super.onBackPressed();
			return;
		}
		showPrevie();
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_next_step, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.menu_item_text_next_step) {
			switch(mRegisterState){
			case 0:
			{
				final EditText numberET = (EditText)findViewById(R.id.register_phone);
				// Only the length is checked: exactly 11 characters passes, so a 10-digit entry is
				// rejected with an error shown on the field.
				if(numberET.getText().toString().length() != 11){
					numberET.setError("请输入合法的手机号码");
					numberET.requestFocus();
					break;
				}
				mPhone = numberET.getText().toString();
				numberET.setError(null);

				// The null check stops repeated taps from starting a second lookup while one is
				// running.
				if(mRedirectWebservice == null){
					mRedirectWebservice = new AsyncTask<Void, Integer, Integer>(){
						@Override
						protected Integer doInBackground(Void... params) {
							// Resolves the web service for this phone number; a non-zero return
							// skips the SMS dialog and is reported through notifyError.
							int result = App.getWebserviceURL(RegisterActivity.this, mPhone);
							return result;
						}
						@Override
						protected void onPreExecute(){
							super.onPreExecute();
							setProgressBarIndeterminateVisibility(true);
							
							EditText numberET = (EditText)findViewById(R.id.register_phone);
							// Re-reads the phone on the UI thread just before the background
							// lookup, so the task uses the field's current text.
							mPhone = numberET.getText().toString();
						}
						@Override
						protected void onPostExecute(Integer result){
							super.onPostExecute(result);
							mRedirectWebservice = null;
							setProgressBarIndeterminateVisibility(false);
							if(result != 0){
								RegisterActivity.this.notifyError(result);
								return;
				            }
				            
				            new AlertDialog.Builder(RegisterActivity.this)
				    		.setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
				    		.setMessage("我们将给您的手机发送短信验证码")
				    		.setPositiveButton( "确定", new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog,int which){
				    				// Guarded like the lookup: confirming again while a code
				    				// request runs does nothing.
				    				if(mObtainVerificationCodeTask == null){
				    					mObtainVerificationCodeTask = new AsyncTask<Void, Integer, Integer>(){
				    						private EditText verificationET;
				    						@Override
				    						protected void onPreExecute(){
				    							super.onPreExecute();
				    							verificationET = (EditText)findViewById(R.id.register_verification_code);
				    							verificationET.setText(null);
				    							setProgressBarIndeterminateVisibility(true);
				    						}
				    						@Override
				    						protected void onPostExecute(Integer result){
				    							setProgressBarIndeterminateVisibility(false);
				    							super.onPostExecute(result);
				    							mObtainVerificationCodeTask = null;
				    							if(result != 0){
				    								RegisterActivity.this.notifyError(result);
				    		    					return;
				    		                    }
				    		                    Toast.makeText(RegisterActivity.this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
				    		                    verificationET.setHint(String.format("验证码序号(%d)", mVerifyCodeNO));
				    						
				    						
				    							// Moves to the code and password page only after the
				    							// code was sent successfully.
				    							showNext();
				    						}
				    						
				    						@Override
				    						protected Integer doInBackground(Void... params){
				    							
				    							int result = 0;
				    							try {
				    								long begin = System.currentTimeMillis();
					    							int[] verifyCodeNO = new int[1];
					    							// The server's sequence number comes back through
					    							// the one-element array used as an out-parameter.
					    							result = App.requestVerificationCode(verifyCodeNO, mPhone);
					    							if(result != 0){
					    								return result;
					    							}
					    							
					    							// keep the progress indicator visible for at least 1.5s
					    							long spend = System.currentTimeMillis() - begin;
					    							// For example, a request answered in 400 ms sleeps
					    							// another 1100 ms; one taking 2000 ms does not
					    							// sleep.
					    							if(1500 > spend){
					    								Thread.sleep(1500 - spend);
					    							}
					    							
				    								// Set before onPostExecute runs, which then puts it
				    								// in the code field's hint.
				    								RegisterActivity.this.mVerifyCodeNO = verifyCodeNO[0];
				    							} catch (InterruptedException e) {
				    								e.printStackTrace();
				    							}
				    							return result;
				    						}
				    					};
				    					mObtainVerificationCodeTask.execute();
				    				}
				    			}
				    		}).setNegativeButton( "取消" , null).show();
						}
					};
					mRedirectWebservice.execute();}
				}
				
				break;
			case 1:
			{
				EditText verifyET = (EditText)findViewById(R.id.register_verification_code);
				String verificationCode = verifyET.getText().toString();
				// Checks run in order: code present, password present, password at least 6
				// characters, confirmation equal; the first failure marks and focuses its field
				// and ends the step without a request.
				if(TextUtils.isEmpty(verificationCode)){
					verifyET.setError("请输入验证码");
					verifyET.requestFocus();
					break;
				}
				
				EditText pwdET = (EditText)findViewById(R.id.register_pwd);
				final String pwd = pwdET.getText().toString();
				if(TextUtils.isEmpty(pwd)){
					pwdET.setError("请输入密码");
					pwdET.requestFocus();
					break;
				}
				if(pwd.length() < 6){
					pwdET.setError("密码至少为6位");
					pwdET.requestFocus();
					break;
				}
				pwdET.setError(null);

				EditText verifyPwdET = (EditText)findViewById(R.id.register_verify_pwd);
				String verifyPwd = verifyPwdET.getText().toString();
				if(!pwd.equals(verifyPwd)){
					verifyPwdET.setError("两次输入的密码不一致");
					verifyPwdET.requestFocus();
					break;
				}
				verifyPwdET.setError(null);
				
				// Submits the registration; onPreExecute copies the inputs into fields on the UI
				// thread, and doInBackground reads only those copies.
				mRegisterUsr = new AsyncTask<Void, Integer, Integer>(){
					private String mVerifyCode;
					private String mPwd;
					
					@Override
					protected Integer doInBackground(Void... params) {
						int result = 0;
						try {
							long time = System.currentTimeMillis();
							// The password is sent as MD5.byteArray2String of MD5.encrypt over its
							// default-charset bytes, along with the code sequence number, the
							// entered code, the device id and Build.MODEL; the first argument is
							// always empty.
							result = WebHelper.register("", 
									mPhone, 
									MD5.byteArray2String(MD5.encrypt(mPwd.getBytes())), 
									mVerifyCodeNO, 
									mVerifyCode, 
									App.getDeviceId(RegisterActivity.this),
									Build.MODEL);

							// Same 1.5 second minimum as the code request, e.g. a 300 ms reply
							// waits 1200 ms more.
							long spend = System.currentTimeMillis() - time;
							if(spend < 1500){
								Thread.sleep(1500 - spend);
							}
							// On success the phone and the plain password go back to the caller as
							// RESULT_OK, under the key also used for the prefill extra.
							if(result == 0){
								Intent intent = new Intent();
								intent.putExtra("com.Lo.EMAIL", mPhone);
								intent.putExtra("com.PASSWORD", mPwd);
								setResult(Activity.RESULT_OK, intent);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return result;
					}
					
					@Override
					protected void onPreExecute(){
						super.onPreExecute();
						setProgressBarIndeterminateVisibility(true);
						EditText numberET = (EditText)findViewById(R.id.register_phone);
						mPhone = numberET.getText().toString();
						
						EditText verifyET = (EditText)findViewById(R.id.register_verification_code);
						mVerifyCode = verifyET.getText().toString();
						EditText pwdET = (EditText)findViewById(R.id.register_pwd);
						mPwd = pwdET.getText().toString();

						// A code request still in flight is cancelled so it can no longer show a
						// toast or advance the page during registration.
						if(mObtainVerificationCodeTask != null){
							mObtainVerificationCodeTask.cancel(true);
						}
					}
					@Override
					protected void onPostExecute(Integer result){
						super.onPostExecute(result);
						setProgressBarIndeterminateVisibility(false);
						
						if(result != 0){
							notifyError(result);
		                    return;
		                }
		                
		                // After success the only way out offered is finishing the activity with a
		                // fade transition.
		                new AlertDialog.Builder(RegisterActivity.this)
		        		.setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
		        		.setMessage("恭喜！您的帐号已经激活成功。" )
		        		.setPositiveButton( "确定", new DialogInterface.OnClickListener(){
		        			public void onClick(DialogInterface dialog,int which) {RegisterActivity.this.finish();
		                    RegisterActivity.this.overridePendingTransition(com.giljulio.imagepicker.R.anim.abc_fade_in, com.giljulio.imagepicker.R.anim.abc_fade_out);
		        		}
		        		}).show();
					}
				};
				mRegisterUsr.execute();
			}
				break;
			}
				
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			return false;
		}
		return true;
	}
	
	private void notifyError(Integer result){
		// Code 9077 gets a dialog whose button opens the dialer with no number filled in; every
		// other non-zero code becomes a toast of DisplayFilter.translate applied to "%s" and the
		// code.
		if(result == 9077){
            new AlertDialog.Builder(this)
    		.setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
    		.setMessage("您的手机号码未在幼儿园登记，请您联系老师登记后重新注册。" )
    		.setPositiveButton( "确定", new DialogInterface.OnClickListener(){
    			
				public void onClick(DialogInterface dialog,int which) {
				
                    try{
                       // Starting the dialer is wrapped so a device that cannot handle ACTION_DIAL
                       // only logs the exception.
                       Intent intent = new Intent(Intent.ACTION_DIAL, null);
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
				}
            }).show();
        }else{
        	Toast.makeText(RegisterActivity.this, DisplayFilter.translate(this, "%s", result.intValue()), Toast.LENGTH_SHORT).show();
        }
	}
}
