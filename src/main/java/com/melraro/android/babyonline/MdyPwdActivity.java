/*
 * Lets a user either change a known password or, when the forget-password extra is set, reset it
 * with an SMS verification code for the phone number passed in the intent. In reset mode onCreate
 * shows a dialog that either starts a background request for a new code or reuses one stored in
 * the activity preferences while it is still inside its two-minute window. The code index and
 * expiry time are shared by the request task, hasVerifyed and the final reset call through
 * mVerifyCodeNO and those preferences. The next-step menu item checks the three fields and runs a
 * second background task that hashes the passwords with MD5 and calls the web service. On success
 * that task stores the new password and finishes with RESULT_OK.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import org.json.JSONException;

/**
 * This activity modify user's password
 * Also used to reset password use mobile phone number and verification code which obtain from server.
 *
 */
public class MdyPwdActivity extends Activity {
	
	public static final String KEY_PHONE = "key_phone"; ///< the phone number intent extra key 
	public static final String KEY_FORGET_PWD = "key_forget_pwd"; ///< forget password or not 

	/**
	 * Password change task, replaced on every next-step tap and kept so onDestroy can cancel it.
	 */
	protected AsyncTask<Void, Integer, Integer> mAyncTask;
	/**
	 * Non-null while a code request is running, so a second confirm tap starts no second request;
	 * its onPostExecute sets it back to null.
	 */
	public AsyncTask<Void, Integer, Integer> mObtainVerificationCodeTask;
	
    private static final String KEY_STEP = "key-step";

    private static final String KEY_VERIFY_CODE_INDEX = "verify-code-index";
	private static final String EXPIRE_TIME = "expire_time";
	/**
	 * Also used by hasVerifyed to work back from the stored expiry to the time of the request.
	 */
	private static final long EXPIRE_TIME_MILLS = 2 * 60 * 1000; // expire time: 2 minutes
	
	private int mVerifyCodeNO; ///< verification code number
	/**
	 * Stays 0 until the user answers the start dialog in reset mode; it is saved across recreation
	 * so the dialog is not shown again after a rotation.
	 */
	private int mStep;
	private String mPhone; ///< the phone number
	
	/**
	 * mFirst holds the verification code in reset mode and the old password in modify mode, while
	 * mSecond and mThird hold the new password twice.
	 */
	TextView mFirst;
	TextView mSecond;
	TextView mThird;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be requested before setContentView; it enables the title-bar spinner that both
        // tasks toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.register_step_two);
		
		mFirst = (TextView)findViewById(R.id.register_verification_code);
		mSecond = (TextView)findViewById(R.id.register_pwd);
		mThird = (TextView)findViewById(R.id.register_verify_pwd);
		
        setProgressBarIndeterminateVisibility(false);

        mPhone = getIntent().getStringExtra(KEY_PHONE);
        // Without a phone number neither mode can reach the server, so the activity closes at
        // once.
        if(TextUtils.isEmpty(mPhone)) {
        	finish();
        } else {
        	if (savedInstanceState != null) {
        		mStep = savedInstanceState.getInt(KEY_STEP, 0);
        		mVerifyCodeNO = savedInstanceState.getInt(KEY_VERIFY_CODE_INDEX, 0);
        	}
        	boolean forgetPwd= getIntent().getBooleanExtra(KEY_FORGET_PWD,
					false);
        	if(forgetPwd) {
        		setTitle("重置密码");
        		
        		// Only the first creation shows the dialog; once either button has raised mStep, a
        		// recreated activity skips it.
        		if(mStep == 0) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(com.melraro.android.mymodule.app2.R.string.app_name).setMessage("我们将给您的手机发送短信验证码").setPositiveButton("确定", new OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Raised before the request runs, so even a failed request keeps the
    						// dialog from coming back after recreation.
    						mStep++;
    						if(mObtainVerificationCodeTask == null) {
    			    			mObtainVerificationCodeTask = new AsyncTask<Void, Integer, Integer>(){
    			    				
    			    				private EditText verificationET;
    			    				
    								@Override
    								protected void onPreExecute() {
    									super.onPreExecute();
    									verificationET = (EditText) findViewById(R.id.register_verification_code);
    									// Clears any code typed earlier, because a new one is
    									// being sent.
    									verificationET.setText(null);
    									setProgressBarIndeterminateVisibility(true);
    								}
    								
    								@Override
    								protected void onPostExecute(Integer result) {
    									setProgressBarIndeterminateVisibility(false);
    									super.onPostExecute(result);
    									// Cleared first so that a later confirm can create a new
    									// task.
    									mObtainVerificationCodeTask = null;
    									final int code = result;
    									// A non-zero result comes from the URL lookup or the code
    									// request and is shown translated.
    									if(code != 0) {
    										Toast.makeText(MdyPwdActivity.this, DisplayFilter.translate(MdyPwdActivity.this, code), Toast.LENGTH_SHORT).show();
    									}else{
    										Toast.makeText(MdyPwdActivity.this, "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
    										verificationET.setHint(String.format("验证码序号(%d)", mVerifyCodeNO));
    									}
    								}
    								
    								@Override
    								protected Integer doInBackground(Void... params) {
    									int result = 0;
    									try {
    				        				// Looks up the web service URL for this phone before
    				        				// asking for a code; any non-zero result stops the
    				        				// task here.
    				        				result = App.getWebserviceURL(MdyPwdActivity.this, mPhone);
    				        				if(result != 0) {
    				        					return result;
    				        				}
    										
    				        				// One-element array used as an out parameter that
    				        				// receives the index of the sent code.
    				        				int []verificationCodeNO = new int[1];
    				        				result = App.requestVerificationCode(verificationCodeNO, mPhone);
    				        				if(result != 0) {
    				        					return result;
    				        				}
    				        				mVerifyCodeNO = verificationCodeNO[0];
    				        				// Stores the expiry as elapsedRealtime plus two
    				        				// minutes, together with the index. For example, a
    				        				// request at 10,000 ms stores 130,000, which
    				        				// hasVerifyed accepts until then.
    				        				getPreferences(MODE_PRIVATE).edit().putLong(EXPIRE_TIME, SystemClock.elapsedRealtime() + EXPIRE_TIME_MILLS).putInt(KEY_VERIFY_CODE_INDEX, mVerifyCodeNO).apply();
    									} catch (InterruptedException e) {
    										e.printStackTrace();
    									}
    									
    									return result;
    								}
    								
    							}.execute();
    			    		}
    					}
    				});
        			// One-element out array that hasVerifyed fills with the stored index.
        			final int index[] = new int[1];
        			boolean verifyed = hasVerifyed(index);
        			if(verifyed) {
        				// Offered only while a stored code is still valid; it reuses that index
        				// instead of requesting a new code.
        				builder.setNegativeButton("已获取过验证码", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mStep++;
								mVerifyCodeNO = index[0];
								EditText verificationET = (EditText) findViewById(R.id.register_verification_code);
								verificationET.setHint(String.format("验证码序号(%d)", mVerifyCodeNO));
							}
						});
        			}
        			builder.show();
        		}
        	}else{
        		mFirst.setHint("输入原始密码");
        		mFirst.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        		mSecond.setHint("请输入密码");
        		mThird.setHint("请确认密码");
        	}
        	
			getActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}

	/**
	 * Check if the verification code has been obtain already.
	 * @param index[0] the index number.
	 * @return True if already verified. False otherwise.
	 */
	private boolean hasVerifyed(int []index) {
		boolean verifyed = false;
		// 0 means no code has been stored in this activity's preferences.
		long expireTime = getPreferences(MODE_PRIVATE).getLong(EXPIRE_TIME, 0);
		if(expireTime != 0) {
			long now = SystemClock.elapsedRealtime();
			// The lower bound rejects an expiry more than two minutes ahead of now, which can
			// happen after a reboot because elapsedRealtime restarts from zero. For example,
			// expiry 130,000 accepts now from 10,000 up to 129,999.
			if(now >= expireTime - EXPIRE_TIME_MILLS && now < expireTime) {
				index[0] = getPreferences(MODE_PRIVATE).getInt(KEY_VERIFY_CODE_INDEX, 0);
				verifyed = true;
			}
		}
		return verifyed;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the step and code index across recreation; the phone number comes back from the
        // intent.
        outState.putInt(KEY_STEP, mStep);
        outState.putInt(KEY_VERIFY_CODE_INDEX, mVerifyCodeNO);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_next_step, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}else if(item.getItemId() == R.id.menu_item_text_next_step) {
			boolean forgetPwd = getIntent().getBooleanExtra(KEY_FORGET_PWD,
						false);
			if(forgetPwd){
				// Only reset mode requires mFirst to be filled here; in modify mode an empty old
				// password is not rejected at this point.
				if(TextUtils.isEmpty(mFirst.getText().toString())) {
					mFirst.setError("请输入验证码");
					mFirst.requestFocus();
					return true;
				}
			}
			
			final String first = mFirst.getText().toString();
			final String pwd = mSecond.getText().toString();
			String verifyPwd = mThird.getText().toString();
			// The new password needs at least six characters, so "abc12" is refused.
			if(pwd.length() < 6) {
				Toast.makeText(this, "密码至少为6位,请重新输入", Toast.LENGTH_SHORT).show();
				mSecond.requestFocus();
				return true;
			}
			if(!pwd.equals(verifyPwd)) {
				Toast.makeText(this, "您输入的新密码不一致", Toast.LENGTH_SHORT).show();
				mThird.requestFocus();
				return true;
			}
			
			final boolean forgetPwdTmp = forgetPwd;
			mAyncTask = new AsyncTask<Void, Integer, Integer>(){

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					setProgressBarIndeterminateVisibility(true);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					setProgressBarIndeterminateVisibility(false);
					if(result == 0) {
						Toast.makeText(MdyPwdActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
						// Saves the new plain password to the default preferences under
						// com.PASSWORD, using a synchronous commit before the activity finishes.
						PreferenceManager.getDefaultSharedPreferences(MdyPwdActivity.this).edit().putString("com.PASSWORD", pwd).commit();
						setResult(RESULT_OK);
						finish();
					}else if(result == 9042) {
						// wrong original password
						Toast.makeText(MdyPwdActivity.this, "原始密码输入错误", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(MdyPwdActivity.this, DisplayFilter.translate(result), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// Start time for the minimum spinner duration enforced in finally.
					final long now = System.currentTimeMillis();
					// Stays -1 if a JSONException interrupts the call, which falls to the generic
					// translated message.
					int result = -1;
					try {
						// The URL may already be known from the code request, so it is fetched
						// only when empty.
						if(TextUtils.isEmpty(WebHelper.sURL)) {
        					int urlResult = App.getWebserviceURL(MdyPwdActivity.this, mPhone);
        					if(urlResult != 0) {
        						return urlResult;
        					}
        				}
						if(forgetPwdTmp){
							// Reset pwd
							result  = WebHelper.reset_user_pwd(mPhone, MD5.byteArray2String(MD5.encrypt(pwd.getBytes())), first, mVerifyCodeNO);
						}else{
							// Modify pwd
	    					result = WebHelper.mdy_pwd(getApplicationContext(),
	    							"password", MD5.byteArray2String(MD5.encrypt(first.getBytes())), "newpassword", MD5.byteArray2String(MD5.encrypt(pwd.getBytes())));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally{
						// keep the progress visible for at least 1.5 seconds
						long delta = System.currentTimeMillis() - now;
						// For example, a call that took 400 ms sleeps another 1,100 ms.
						if(1500 > delta) {
							try {
								Thread.sleep(1500 - delta);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					return result;
				}

				
			}.execute();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Only the password task is cancelled; cancel(true) interrupts its thread, and a cancelled
		// task does not run onPostExecute.
		if(mAyncTask != null) {
			mAyncTask.cancel(true);
		}
		super.onDestroy();
	}
	
}
