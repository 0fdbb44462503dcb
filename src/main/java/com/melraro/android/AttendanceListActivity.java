/*
 * Lists a baby's attendance days, newest first, one row per date, and fills each row with that
 * day's punches. It fits CursorRecyclerActivity's load steps: doLoadLocal groups the local
 * attendence table by date, doLoadRemote and doLoadMore fetch records through
 * BabySafeActivity.queryAndSaveAttendance and then query the local table again, and the done
 * methods swap mCursor and refresh the adapter. onBindViewHolder runs a second query per row to
 * get that date's punch records. The baby index comes from the intent, and 0 ends the activity.
 */
package com.melraro.android;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.log.Log;
import com.melraro.android.lnas.babyonline.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AttendanceListActivity extends CursorRecyclerActivity {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    private static final String[] sWeekDays = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    private static final int[] sWeekDayColors = new int[]{
            Color.parseColor("#33B5E5"),
            Color.parseColor("#AA66CC"),
            Color.parseColor("#99CC00"),
            Color.parseColor("#FFBB33"),
            Color.parseColor("#FF4444")
    };

    public static class AttendanceViewHolder extends RecyclerView.ViewHolder {
        final ViewGroup mAttendanceContainer;
        final View mEmpty;
        final TextView mDate;

        /**
         * Adapter position of the row last bound to this holder, set in onBindViewHolder.
         */
        int mPosition;

        public AttendanceViewHolder(View itemView) {
            super(itemView);
            mAttendanceContainer = (ViewGroup) itemView.findViewById(R.id.baby_safe_attendance_item_attendance_container);
            mEmpty = itemView.findViewById(android.R.id.empty);
            mDate = (TextView) itemView.findViewById(android.R.id.text1);
            mPosition = 0;
        }
    }

    int mBabyIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBabyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
        // mConfirmLoading is cleared before super.onCreate and checked after it, so a missing baby
        // index ends the activity.
        if (mBabyIndex == 0) {
            mConfirmLoading = false;
        }
        super.onCreate(savedInstanceState);
        if (!mConfirmLoading) {
            finish();
            return;
        }
    }

    @Override
    protected boolean loadMoreAvailable() {
        // Always true, so older records can always be requested; doLoadMore reports when none
        // remain.
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AttendanceViewHolder(LayoutInflater.from(this).inflate(R.layout.attendance_list_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        AttendanceViewHolder avh = (AttendanceViewHolder) viewHolder;

        avh.mPosition = position;

        // A yyyy-MM-dd string from doLoadLocal's DATE() column.
        String date = mCursor.getString(mCursor.getColumnIndex("date"));

        // Selects punchedtime as begtime and matches it by date prefix; the doubled % acts as one
        // wildcard in LIKE.
        String sql = "SELECT punchedtime AS begtime,'' AS endtime,'' AS reason, direct, attendance_user_index FROM attendence WHERE " + "begtime LIKE '" + date + "%%' AND baby_index=" + mBabyIndex;
        Log.d("SQL", sql);
        Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);

        avh.mDate.setText(date);
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            // Example: a Saturday gives DAY_OF_WEEK 7, index 6, so the text gets that weekday name
            // after the date.
            avh.mDate.setText(String.format("%s(星期%s)", date, sWeekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        BabySafeActivity.initAttendance(this, (ViewGroup) avh.itemView, cursor);
        // The per-day cursor is used only while the row is filled, then closed.
        cursor.close();
    }

    @Override
    protected Object doLoadLocal() {
        // DATE() cuts punchedtime to yyyy-MM-dd, the format parsed in onBindViewHolder. Grouping
        // gives one row per day of this baby.
        String sql = String.format("SELECT DATE(%s) AS date,%s FROM %s WHERE %s=? GROUP BY date ORDER by date DESC", "punchedtime", "_id", "attendence", "baby_index");
        Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, new String[] { String.valueOf(mBabyIndex) });
        // An empty result becomes null, so doneLoadLocal shows the no-records text.
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        super.doneLoadLocal(value);

        mCursor = (Cursor) value;
        if (mCursor != null) {
            mRecycler.getAdapter().notifyDataSetChanged();
            setEmptyText(null);
        } else {
            setEmptyText("没有打卡信息");
        }
    }

    @Override
    protected Object doLoadRemote(Object[] params) {
        // Only a positive result queries the local table again; otherwise null is passed to
        // doneLoadRemote.
        final int result = BabySafeActivity.queryAndSaveAttendance(this, mBabyIndex, false, 10);
        if (result > 0) {
            return doLoadLocal();
        }
        return null;
    }

    @Override
    protected void doneLoadRemote(Object value) {
        super.doneLoadRemote(value);
        if (value != null) {
            // The old cursor is closed before the new one replaces it.
            if (mCursor != null) mCursor.close();
            mCursor = (Cursor) value;
            mRecycler.getAdapter().notifyDataSetChanged();
        } else if (getItemCount() == 0) {
            setEmptyText("没有获取到打卡信息");
        } else {
            setEmptyText(null);
        }
    }

    @Override
    protected Object doLoadMore(long id, boolean before) {
        final int result = BabySafeActivity.queryAndSaveAttendance(this, mBabyIndex, true, 10);
        if (result > 0) return doLoadLocal();
        // Maps the fetch result to 0 when nothing new arrived and -1 otherwise; doneLoadMore uses
        // these codes.
        return (result == 0) ? 0 : -1;
    }

    @Override
    protected void doneLoadMore(long id, Object value) {
        super.doneLoadMore(id, value);
        // -1 is ignored, leaving the current list as it is.
        if (Integer.valueOf(-1).equals(value)) {
            //load failed
        } else if (Integer.valueOf(0).equals(value)) {
            Toast.makeText(this, "没有更多的考勤记录了", Toast.LENGTH_SHORT).show();
        } else if (value instanceof Cursor) {
            // The new cursor holds every day again, not just the added ones, so it replaces the
            // old one whole.
            if (mCursor != null) mCursor.close();
            mCursor = (Cursor) value;
            mRecycler.getAdapter().notifyDataSetChanged();
        }
    }
}
