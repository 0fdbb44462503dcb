package com.melraro.android.babyonline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity {

	/**
	 * Shows the baby's attendance of today in the given view: the last punch of today, else a
	 * leave covering today, else that there is no record yet. Reads the local attendence and leave
	 * tables only.
	 */
	public static void initAttendance(int babyIndex, TextView view) {
		Calendar c = Calendar.getInstance();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		c.add(Calendar.DAY_OF_YEAR, 1);
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		String baby = String.valueOf(babyIndex);

		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		Cursor cursor = db.query("attendence", new String[] { "direct", "punchedtime" },
				"baby_index=? AND punchedtime>=? AND punchedtime<?", new String[] { baby, today, tomorrow },
				null, null, "punchedtime DESC", "1");
		if (cursor.moveToFirst()) {
			// punchedtime is "yyyy-MM-dd HH:mm:ss"; only the time is shown.
			String time = cursor.getString(1);
			String[] parts = time.split(" ");
			view.setText(String.format("今日考勤：%s %s", cursor.getInt(0) == 0 ? "入园" : "离园",
					parts.length < 2 ? time : parts[1]));
			cursor.close();
			return;
		}
		cursor.close();

		cursor = db.query("leave", new String[] { "reason" },
				"baby_index=? AND begtime<? AND endtime>=?", new String[] { baby, tomorrow, today },
				null, null, "begtime DESC", "1");
		if (cursor.moveToFirst()) {
			view.setText(String.format("今日请假 (%s)", cursor.getString(0)));
		} else {
			view.setText("今日暂无考勤记录");
		}
		cursor.close();
	}
}
