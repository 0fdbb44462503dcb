/*
 * Lets the user choose a leave start and end, enter a reason, and send the request as a chat
 * message to one person row, then store it locally. onCreate loads that row, seeds a one-day range
 * starting now, and wires the calendars and time pickers. Their listeners keep mBegin, mEnd and
 * the matching labels in step. mRoot steps through pages: the menu offers "next" until the last
 * page, which shows a coloured summary and a confirm item. Confirm validates the input and sends
 * on a background AsyncTask; a result of 0 inserts a row into the leave table and finishes.
 */
package com.melraro.android.lnas.babyonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Leave;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.common.DisplayFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AskForLeave extends Activity implements CalendarView.OnDateChangeListener, TimePicker.OnTimeChangedListener {
    ViewAnimator mRoot;
    /**
     * Start and end of the requested leave. Date listeners change only year, month and day, and
     * time listeners only hour and minute, so seconds and milliseconds keep their values from
     * creation.
     */
    Calendar mBegin;
    Calendar mEnd;
    /**
     * _id of the person row the request is addressed to; 0 means the intent carried no such extra.
     */
    int mReceiverUserId;
    
    Cursor mCursor = null;
    public static final String EXTRA_RECEIVER_USER_ID = "receiver-user-id";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReceiverUserId = getIntent().getIntExtra(EXTRA_RECEIVER_USER_ID,0);
        // Without a receiver there is nothing to address, so the activity closes before any layout
        // or cursor exists and mCursor stays null.
        if(mReceiverUserId == 0){
        	finish();
        	return;
        }
        // The cursor stays open for the whole activity because the confirm step later reads
        // my_index and name from it. onDestroy closes it.
        mCursor = TheApp.lockDataBase().rawQuery("SELECT * FROM person WHERE _id = "+mReceiverUserId, null);
        // An id with no person row also ends the activity before setContentView, so mRoot is never
        // assigned on this path.
        if(!mCursor.moveToFirst()){
        	mCursor.close();
        	finish();
        	return;
        }
        setContentView(R.layout.activity_ask_for_leave);
        
        //init variables
        mRoot = (ViewAnimator)findViewById(R.id.root);
        // Default range is now until the same clock time tomorrow, e.g. a start at 10:30 today
        // gives an end at 10:30 the next day.
        mBegin = Calendar.getInstance();
        mEnd = Calendar.getInstance();
        mEnd.add(Calendar.DATE,1);
        // After recreation the chosen range comes back; the labels keep their text themselves.
        if(savedInstanceState != null) {
            mBegin = (Calendar)savedInstanceState.getSerializable("begin");
            mEnd = (Calendar)savedInstanceState.getSerializable("end");
        }
        mReceiverUserId = getIntent().getIntExtra(EXTRA_RECEIVER_USER_ID,0);
        
        //init text
        if(savedInstanceState == null) {
            TextView beginDateTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_date_begin_text);
            beginDateTV.setText(String.format("%s:%s", "开始日期",
                    new SimpleDateFormat("MM月dd日").format(mBegin.getTime())));

            TextView beginTimeTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_time_begin_text);
            beginTimeTV.setText(String.format("%s:%s", "开始时间",
                    new SimpleDateFormat("HH时mm分").format(mBegin.getTime())));

            TextView endDateTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_date_end_text);
            endDateTV.setText(String.format("%s:%s", "结束日期",
                    new SimpleDateFormat("MM月dd日").format(mEnd.getTime())));

            TextView endTimeTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_time_end_text);
            endTimeTV.setText(String.format("%s:%s", "结束时间",
                    new SimpleDateFormat("HH时mm分").format(mEnd.getTime())));
        }
        //set begin and end dates
        CalendarView begin = (CalendarView)mRoot.findViewById(R.id.ask_for_leave_date_begin);
        // The calendars are positioned from mBegin and mEnd on every creation, so a restored range
        // shows up too; the time pickers are not set from them and only get listeners.
        begin.setDate(mBegin.getTimeInMillis());
        begin.setOnDateChangeListener(this);
        CalendarView end = (CalendarView)mRoot.findViewById(R.id.ask_for_leave_date_end);
        end.setDate(mEnd.getTimeInMillis());
        end.setOnDateChangeListener(this);
        
        TimePicker picker_begin = (TimePicker)mRoot.findViewById(R.id.ask_for_leave_time_begin);
        picker_begin.setOnTimeChangedListener(this);
        TimePicker picker_end = (TimePicker)mRoot.findViewById(R.id.ask_for_leave_time_end);
        picker_end.setOnTimeChangedListener(this);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("begin", mBegin);
        outState.putSerializable("end", mEnd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The confirm menu appears only on the last page of mRoot and every other page gets the
    	// next-step menu; invalidateOptionsMenu calls after each page change make this run again.
    	if(mRoot.getDisplayedChild() == mRoot.getChildCount()-1){
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_confirm, menu);
    	} else {
    		getMenuInflater().inflate(R.menu.menu_next_step, menu);
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == android.R.id.home){
    		finish();
    		return true;
    	}
    	if(item.getItemId() == R.id.menu_item_text_next_step){
    		// Moving forward is the only way to reach the summary page, so its text is rebuilt
    		// here from the current mBegin and mEnd each time it is shown.
    		mRoot.showNext();
    		invalidateOptionsMenu();
    		if(mRoot.getDisplayedChild() == mRoot.getChildCount()-1){
    			TextView text1 = (TextView)mRoot.getChildAt(mRoot.getChildCount()-1).findViewById(android.R.id.text1);
    			String s1 = "请假时间：\n\t从\t";
    			String s2 = "\n\t到\t";
    			String bgtm = new SimpleDateFormat("MM月dd日 HH点mm分").format(mBegin.getTime());
    			String endtm = new SimpleDateFormat("MM月dd日 HH点mm分").format(mEnd.getTime());
    			String time = String.format("%s%s%s%s", s1
    					,bgtm
    					,s2
    					,endtm);
    			// The first red span starts right after s1 and covers bgtm; the second starts
    			// after s1, bgtm and s2 and runs to the end, covering endtm. With the 9-character
    			// s1, the 4-character s2 and 13-character stamps, the spans cover 9–22 and 26–39.
    			SpannableString sps = new SpannableString(time);
    			sps.setSpan(new ForegroundColorSpan(Color.RED), s1.length(), s1.length()+bgtm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			sps.setSpan(new ForegroundColorSpan(Color.RED), s1.length()+bgtm.length()+s2.length(), time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			text1.setText(sps);
    		}
    	} else if(item.getItemId() == R.id.menu_item_confirm){
    		// Only a start strictly after the end is rejected; an equal start and end pass this
    		// check.
    		if(mBegin.after(mEnd)){
    			Toast.makeText(this, "请假时间设置有误", Toast.LENGTH_SHORT).show();
    			return true;
    		}
    		
    		final TextView reason = (TextView)findViewById(R.id.ask_for_leave_reason_text);
    		final String text = reason.getText().toString();
    		// An empty reason keeps the user on the page with focus moved to the field, and
    		// nothing is sent.
    		if(TextUtils.isEmpty(text)){
    			reason.requestFocus();
    			Toast.makeText(this, "请输入请假原因", Toast.LENGTH_SHORT).show();
    			return true;
    		}
    		
    	     // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
    	     // dismisses it.
    	     final ProgressDialog dlg = ProgressDialog.show(this, getString(R.string.app_name)
        		,"请稍候",false,false);
    		 // The current time in milliseconds serves as the request id, so the sent message and
    		 // the local leave row carry the same value.
    		 final long ask_for_leave_id = System.currentTimeMillis();
    		 // Full timestamps are used both in the message payload and in the local row.
    		 final String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mBegin.getTime());
    		 final String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mEnd.getTime());
    		 // The receiver is read before the task starts too, since onDestroy may close the
    		 // cursor while it runs. It is addressed by the person row's my_index, not its _id.
    		 final int index = mCursor.getInt(mCursor.getColumnIndex("my_index"));
    		 final String name = mCursor.getString(mCursor.getColumnIndex("name"));
    		 final AsyncTask<Object, Object, Object> scm = new AsyncTask<Object, Object, Object>(){
    	            @Override
    	            protected void onPostExecute(Object o) {
    	                super.onPostExecute(o);
    	                
    	                dlg.dismiss();
    	                
    	                // doInBackground returns either the result of sendTxtMessage or the
    	                // JSONException message; only a value equal to Integer 0 counts as
    	                // success.
    	                if(o.equals(0)){
    	                    Toast.makeText(AskForLeave.this, "已经发出请假申请，耐心等待老师批复", Toast.LENGTH_SHORT).show();
    	                    ContentValues cv = new ContentValues();
							// The local row reuses the values captured before the task started,
							// and fixCols is applied with Leave.class before the insert. If a
							// JSONException is thrown, it is only logged, and finish still runs
							// without the row being written.
							try {
								cv.put("babyname", App.getCurrentBabyName(AskForLeave.this));
								cv.put("begtime", beginTime);
								cv.put("endtime", endTime);
								cv.put("reason", text);
								cv.put("ask_for_leave_request_id", ask_for_leave_id);
								BabyOnlineSQLiteOpenHelper.fixCols(cv,Leave.class);
							    TheApp.lockDataBase().insert("leave", null, cv);
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                        
	                        finish();
	                    } else {
	                    	// Non-zero Integer results are turned into display text by
	                    	// DisplayFilter.translate; any other object, such as an exception
	                    	// message, is shown through String.valueOf.
	                    	if(o instanceof Integer){
	                    		int result = (Integer)o;
	                    		Toast.makeText(AskForLeave.this, DisplayFilter.translate(AskForLeave.this, result), Toast.LENGTH_SHORT).show();
	                    	} else {
	                    		Toast.makeText(AskForLeave.this, String.valueOf(o), Toast.LENGTH_SHORT).show();
	                    	}
	                    }
	                }
	
					@Override
					protected Object doInBackground(Object... params) {
						try{
		                	// The sender's own index comes from App.sUserInfo; if reading it
		                	// throws JSONException, the catch below turns that into a message
		                	// string result.
		                	int myId = App.sUserInfo.getInt("index");
		                    
							// The payload is {type: "askforleave", value: {id, action: "request",
							// baby_index, baby_name, reason, begintime, endtime}}, sent as a
							// string.
							JSONObject chat_content = new JSONObject();
							{
								JSONObject ask_for_leave_content = new JSONObject();
								ask_for_leave_content.put("id", ask_for_leave_id);
								ask_for_leave_content.put("action","request");
								ask_for_leave_content.put("baby_index", App.getCurrentBabyIdx(AskForLeave.this));
								ask_for_leave_content.put("baby_name", App.getCurrentBabyName(AskForLeave.this));
								ask_for_leave_content.put("reason", text);
								ask_for_leave_content.put("begintime", beginTime);
								ask_for_leave_content.put("endtime", endTime);
								chat_content.put("type", "askforleave");
								chat_content.put("value", ask_for_leave_content);
							}
		                    // The message goes from myId to the receiver's my_index read earlier
		                    // from mCursor.
		                    return WebHelper.sendTxtMessage(getApplicationContext(), new JSONObject[1],
		                                            chat_content.toString(), myId, index, -1);
		                }
		                catch (JSONException e){
		                    e.printStackTrace();
		                    return e.getMessage();
		                }
					}
                };
                // executeParallel runs the task on the pooled executor, so it does not queue
                // behind other AsyncTasks running serially.
                AsyncTaskCompat.executeParallel(scm);
    	}
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		// Back walks mRoot backwards one page at a time and only leaves the activity from the
		// first page; the menu is rebuilt to match the page.
		if(mRoot.getDisplayedChild()==0){
			super.onBackPressed();
		} else {
			mRoot.showPrevious();
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onSelectedDayChange(CalendarView view, int year, int month,
			int dayOfMonth) {
		// Both calendars share this listener, and the view id selects which Calendar changes.
		// set(year, month, day) keeps hour and minute, and month is zero-based as CalendarView
		// reports it.
		if(view.getId() == R.id.ask_for_leave_date_begin){
			mBegin.set(year, month, dayOfMonth);
			TextView beginDateTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_date_begin_text);
	        beginDateTV.setText(String.format("%s:%s", "开始日期",
	                new SimpleDateFormat("MM月dd日").format(mBegin.getTime())));
		} else if(view.getId() == R.id.ask_for_leave_date_end){
			mEnd.set(year, month, dayOfMonth);
			TextView endDateTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_date_end_text);
	        endDateTV.setText(String.format("%s:%s", "结束日期",
	                new SimpleDateFormat("MM月dd日").format(mEnd.getTime())));
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Both pickers share this listener; only hour and minute are replaced, so the date chosen
		// on the calendar page is kept.
		if(view.getId() == R.id.ask_for_leave_time_begin){
			mBegin.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mBegin.set(Calendar.MINUTE, minute);
			TextView beginTimeTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_time_begin_text);
	        beginTimeTV.setText(String.format("%s:%s", "开始时间",
	                new SimpleDateFormat("HH时mm分").format(mBegin.getTime())));
		} else if(view.getId() == R.id.ask_for_leave_time_end){
			mEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mEnd.set(Calendar.MINUTE, minute);
			TextView endTimeTV = (TextView)mRoot.findViewById(R.id.ask_for_leave_time_end_text);
	        endTimeTV.setText(String.format("%s:%s", "结束时间",
	                new SimpleDateFormat("HH时mm分").format(mEnd.getTime())));
		}
	}

	@Override
	protected void onDestroy() {
		// mCursor is still null when onCreate finished early because the receiver extra was
		// missing.
		if(mCursor != null)
			mCursor.close();
		super.onDestroy();
	}
	
}
