/*
 * Defines the local notification table for school and class news, built by createTable from the
 * column constants. getCurrentDateTime renders the current time in the text layout that SQLite
 * date functions use.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class News implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "notify";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String TYPE = "type";

	@TableCol
	public static final String SEND_DATE_TIME = "sendtime";

	@TableCol
	public static final String READ_STATE = "read_state";

	@TableCol
	public static final String TITLE = "title";

	@TableCol
	public static final String SUMMARY = "summary";

	@TableCol
	public static final String IGNORED = "ignore";

	@TableCol
	public static final String URL = "url";

	/**
	 * News kind codes: 0 for school news, 2 for class news.
	 */
	public static final int TYPE_SCHOOL_NEWS = 0; // 学校新闻
	public static final int TYPE_CLASS_NEWS = 2; // 班级新闻

	/**
	 * Returns local time as yyyy-MM-dd HH:mm:ss, always 19 characters. A new formatter is made on
	 * each call, so no SimpleDateFormat instance is shared between callers.
	 */
	public static String getCurrentDateTime() {
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		return dateFmt.format(now);
	}

	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + "%s INTEGER, "
				+ "%s INTEGER, " + "%s datetime not null," + // sendtime
				"%s INTEGER," + "%s VARCHAR(50)," + "%s VARCHAR(50)," + "%s tinyint(1) default 0,"
				+ "%s VARCHAR(1024)" + ")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, TYPE, SEND_DATE_TIME, READ_STATE, TITLE, SUMMARY,
				IGNORED, URL);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
