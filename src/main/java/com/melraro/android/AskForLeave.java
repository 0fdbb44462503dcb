/*
 * Runs a multi-page form that picks a start and end date and time, asks for a reason, and sends a
 * leave request as a chat message to the person whose id arrives in the intent. mBegin and mEnd
 * are the shared state: defaults or restored values seed them, the CalendarView and TimePicker
 * listeners change them, and each change rewrites a matching label. The options menu moves through
 * the ViewAnimator pages and shows confirm only on the last one, which also shows a summary.
 * Confirm checks the range and the reason, builds the JSON message on a background thread and
 * sends it through WebHelper. On a zero result the request is stored in the local leave table and
 * the screen closes.
 */
package com.melraro.android;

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
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AskForLeave extends Activity implements CalendarView.OnDateChangeListener, TimePicker.OnTimeChangedListener {
    /**
     * Intent key for the receiver's person id; if it is missing or 0, onCreate finishes at once.
     */
    public static final String EXTRA_RECEIVER_USER_ID = "receiver-user-id";

    /**
     * Pages of the form; the last child is the summary page, and whether it is shown decides which
     * menu is inflated.
     */
    ViewAnimator mRoot;
    /**
     * Chosen start of leave; the date part comes from the calendar and the hour and minute from
     * the time picker, each set separately.
     */
    Calendar mBegin;
    Calendar mEnd;
    int mReceiverUserId;

    /**
     * Open on the receiver's person row from onCreate until onDestroy, because the background send
     * task reads my_index from it.
     */
    Cursor mCursor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReceiverUserId = getIntent().getIntExtra(EXTRA_RECEIVER_USER_ID, 0);
        if (mReceiverUserId == 0) {
            finish();
            return;
        }
        mCursor = TheApp.lockDataBase().rawQuery("SELECT * FROM person WHERE _id = " + mReceiverUserId, null);
        // An id with no matching person row ends the activity before any layout is set.
        if (!mCursor.moveToFirst()) {
            mCursor.close();
            finish();
            return;
        }
        setContentView(R.layout.activity_ask_for_leave);
        mRoot = (ViewAnimator) findViewById(R.id.root);

        mBegin = Calendar.getInstance();
        mEnd = Calendar.getInstance();
        // The default range is exactly one day, so it starts out valid: begin Mon 09:30 gives end
        // Tue 09:30.
        mEnd.add(Calendar.DATE, 1);
        // After recreation the chosen range comes back; the labels keep their text themselves.
        if (savedInstanceState != null) {
            mBegin = (Calendar) savedInstanceState.getSerializable("begin");
            mEnd = (Calendar) savedInstanceState.getSerializable("end");
        }

        mReceiverUserId = getIntent().getIntExtra(EXTRA_RECEIVER_USER_ID, 0);

        // On a fresh start the four labels are filled from the defaults; later changes come from
        // the listeners below.
        if (savedInstanceState == null) {
            TextView beginDateTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_date_begin_text);
            beginDateTV.setText(String.format("%s:%s", "开始日期", new SimpleDateFormat("MM月dd日").format(mBegin.getTime())));
            TextView beginTimeTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_time_begin_text);
            beginTimeTV.setText(String.format("%s:%s", "开始时间", new SimpleDateFormat("HH时mm分").format(mBegin.getTime())));
            TextView endDateTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_date_end_text);
            endDateTV.setText(String.format("%s:%s", "结束日期", new SimpleDateFormat("MM月dd日").format(mEnd.getTime())));
            TextView endTimeTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_time_end_text);
            endTimeTV.setText(String.format("%s:%s", "结束时间", new SimpleDateFormat("HH时mm分").format(mEnd.getTime())));
        }

        CalendarView begin = (CalendarView) mRoot.findViewById(R.id.ask_for_leave_date_begin);
        // The calendars show the current range, which is the restored one after recreation.
        begin.setDate(mBegin.getTimeInMillis());
        begin.setOnDateChangeListener(this);

        CalendarView end = (CalendarView) mRoot.findViewById(R.id.ask_for_leave_date_end);
        end.setDate(mEnd.getTimeInMillis());
        end.setOnDateChangeListener(this);

        TimePicker picker_begin = (TimePicker) mRoot.findViewById(R.id.ask_for_leave_time_begin);
        picker_begin.setOnTimeChangedListener(this);
        TimePicker picker_end = (TimePicker) mRoot.findViewById(R.id.ask_for_leave_time_end);
        picker_end.setOnTimeChangedListener(this);

        // The up arrow is handled in onOptionsItemSelected and closes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Calendar is Serializable, so the whole range, time of day included, survives recreation.
        outState.putSerializable("begin", mBegin);
        outState.putSerializable("end", mEnd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu call, so the menu follows the page shown.
        if (mRoot.getDisplayedChild() == mRoot.getChildCount() - 1) {
            getMenuInflater().inflate(R.menu.menu_confirm, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_next_step, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_item_text_next_step) {
            // The menu is rebuilt after moving, so that reaching the last page swaps next-step for
            // confirm.
            mRoot.showNext();
            invalidateOptionsMenu();
            if (mRoot.getDisplayedChild() == mRoot.getChildCount() - 1) {
                TextView text1 = (TextView) mRoot.getChildAt(mRoot.getChildCount() - 1).findViewById(android.R.id.text1);
                String s1 = "请假时间：\n" + "\t从\t";
                String s2 = "\n" + "\t到\t";
                String bgtm = new SimpleDateFormat("MM月dd日 HH点mm分").format(mBegin.getTime());
                String endtm = new SimpleDateFormat("MM月dd日 HH点mm分").format(mEnd.getTime());
                String time = String.format("%s%s%s%s", s1, bgtm, s2, endtm);
                SpannableString sps = new SpannableString(time);
                // Colours the two times red by offset: s1 is 9 characters and bgtm 13, so the
                // first span covers [9, 22); s2 adds 4, so the second runs from 26 to the end of
                // the text.
                sps.setSpan(new ForegroundColorSpan(Color.RED), s1.length(), s1.length() + bgtm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new ForegroundColorSpan(Color.RED), s1.length() + bgtm.length() + s2.length(), time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text1.setText(sps);
            }
        } else if (item.getItemId() == R.id.menu_item_confirm) {

            // after() is strict, so a begin equal to the end still passes.
            if (mBegin.after(mEnd)) {
                Toast.makeText(this, "请假时间设置有误", Toast.LENGTH_SHORT).show();
                return true;
            }

            TextView reason = (TextView) findViewById(R.id.ask_for_leave_reason_text);
            final String text = reason.getText().toString();
            if (TextUtils.isEmpty(text)) {
                reason.requestFocus();
                Toast.makeText(this, "请输入请假原因", Toast.LENGTH_SHORT).show();
                return true;
            }

            // The dialog cannot be cancelled; onPostExecute dismisses it whatever the result.
            final ProgressDialog dlg = ProgressDialog.show(this, getString(com.melraro.android.mymodule.app2.R.string.app_name), "请稍候", false, false);

            // the current time serves as the unique id of the leave request
            final long ask_for_leave_id = System.currentTimeMillis();

            // Formatted here on the UI thread into final strings, so the background task and the
            // local insert store the same values.
            final String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mBegin.getTime());
            final String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mEnd.getTime());

            // executeParallel puts the task on the thread pool executor instead of the serial
            // default.
            AsyncTaskCompat.executeParallel(new AsyncTask<Object, Object, Object>() {

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    dlg.dismiss();
                    // 0 means the send succeeded. Other Integers are result codes turned into text
                    // by DisplayFilter, and any other object, such as an exception message, is
                    // shown as it is.
                    if (o.equals(0)) {
                        Toast.makeText(AskForLeave.this, "已经发出请假申请，耐心等待老师批复", Toast.LENGTH_SHORT).show();
                        ContentValues cv = new ContentValues();
                        try {
                            cv.put("babyname", App.getCurrentBabyName(AskForLeave.this));
                            cv.put("begtime", beginTime);
                            cv.put("endtime", endTime);
                            cv.put("reason", text);
                            // Uses the same id sent in the message, so the stored row and the
                            // remote request match.
                            cv.put("ask_for_leave_request_id", ask_for_leave_id);
                            TheApp.lockDataBase().insert("leave", null, cv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The screen closes only on success; on any failure the user stays on the
                        // form and can confirm again.
                        AskForLeave.this.finish();

                    } else if (o instanceof Integer) {

                        int result = (Integer) o;
                        Toast.makeText(AskForLeave.this, DisplayFilter.translate(AskForLeave.this, result), Toast.LENGTH_SHORT).show();

                    } else
                        Toast.makeText(AskForLeave.this, String.valueOf(o), Toast.LENGTH_SHORT).show();
                }

                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        // Sender is the logged-in user's index; the receiver is the my_index
                        // column of the person row held in mCursor.
                        int myId = App.sUserInfo.getInt("index");
                        int index = mCursor.getInt(mCursor.getColumnIndex("my_index"));
                        mCursor.getString(mCursor.getColumnIndex("name"));

                        JSONObject chat_content = new JSONObject();
                        JSONObject ask_for_leave_content = new JSONObject();
                        ask_for_leave_content.put("id", ask_for_leave_id);
                        ask_for_leave_content.put("action", "request");
                        ask_for_leave_content.put("baby_index", App.getCurrentBabyIdx(AskForLeave.this));
                        ask_for_leave_content.put("baby_name", App.getCurrentBabyName(AskForLeave.this));
                        ask_for_leave_content.put("reason", text);
                        ask_for_leave_content.put("begintime", beginTime);
                        ask_for_leave_content.put("endtime", endTime);

                        // The leave details are nested under "value" of a message typed
                        // "askforleave", and the whole object goes out as the message text.
                        chat_content.put("type", "askforleave");
                        chat_content.put("value", ask_for_leave_content);

                        return WebHelper.sendTxtMessage(getApplicationContext(), new JSONObject[1], chat_content.toString(), myId, index, -1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The message text is returned instead of a code, so onPostExecute shows
                        // it through its final branch.
                        return e.getMessage();
                    }
                }
            });


        }
        // Next-step and confirm also end here after their work, so the framework's default
        // handling still runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through earlier pages and leaves the screen only from the first one.
        if (mRoot.getDisplayedChild() == 0) {
            super.onBackPressed();
        } else {
            mRoot.showPrevious();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        if (view.getId() == R.id.ask_for_leave_date_begin) {
            // Sets only year, month and day, keeping the chosen hour and minute; month is
            // zero-based, as CalendarView supplies it.
            mBegin.set(year, month, dayOfMonth);
            TextView beginDateTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_date_begin_text);
            beginDateTV.setText(String.format("%s:%s", "开始日期", new SimpleDateFormat("MM月dd日").format(mBegin.getTime())));
        } else if (view.getId() == R.id.ask_for_leave_date_end) {
            mEnd.set(year, month, dayOfMonth);
            TextView endDateTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_date_end_text);
            endDateTV.setText(String.format("%s:%s", "结束日期", new SimpleDateFormat("MM月dd日").format(mEnd.getTime())));
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (view.getId() == R.id.ask_for_leave_time_begin) {
            // Only the hour and minute change; the chosen date is kept.
            mBegin.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mBegin.set(Calendar.MINUTE, minute);
            TextView beginTimeTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_time_begin_text);
            beginTimeTV.setText(String.format("%s:%s", "开始时间", new SimpleDateFormat("HH时mm分").format(mBegin.getTime())));
        } else if (view.getId() == R.id.ask_for_leave_time_end) {
            mEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mEnd.set(Calendar.MINUTE, minute);
            TextView endTimeTV = (TextView) mRoot.findViewById(R.id.ask_for_leave_time_end_text);
            endTimeTV.setText(String.format("%s:%s", "结束时间", new SimpleDateFormat("HH时mm分").format(mEnd.getTime())));
        }
    }

    @Override
    protected void onDestroy() {
        // mCursor is still null when onCreate ended early on a zero id.
        if (mCursor != null) mCursor.close();
        super.onDestroy();
    }
}
