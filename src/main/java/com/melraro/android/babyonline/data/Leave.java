/*
 * Holds the schema for leave requests stored on the device: constants name the columns, and
 * createTable formats them into a CREATE TABLE statement and runs it.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Leave implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "leave";

	/**
	 * INDEX and BABY_INDEX are not final, so the SQL that createTable builds uses whatever values
	 * they hold when it runs.
	 */
	@TableCol
	public static String INDEX = "my_index";

	@TableCol
	public static String BABY_INDEX = "baby_index"; // 宝贝序号

	@TableCol
	public static final String KEY_REQUEST_ID = "ask_for_leave_request_id"; // 请假申请编号

	@TableCol
	public static final String KEY_BABYNAME = "babyname"; // 宝贝名字

	@TableCol
	public static final String KEY_REASON = "reason"; // 请假原因

	@TableCol
	public static final String KEY_BEGIN_TIME = "begtime"; // 开始时间

	@TableCol
	public static final String KEY_END_TIME = "endtime"; // 结束时间

	public static void createTable(SQLiteDatabase db) {
		// Both time columns are nullable datetimes. babyname is VARCHAR(10) as a declared type
		// only, because SQLite does not enforce the length.
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " // id
				+ "%s INTEGER , " // my_index
				+ "%s INTEGER , " // baby_index
				+ "%s INTEGER , " // request_id
				+ "%s VARCHAR(10)," // babyname
				+ "%s VARCHAR(128)," // reason
				+ "%s datetime ," // begin time
				+ "%s datetime" // end time
				+ ")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, BABY_INDEX, KEY_REQUEST_ID, KEY_BABYNAME, KEY_REASON,
				KEY_BEGIN_TIME, KEY_END_TIME);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
