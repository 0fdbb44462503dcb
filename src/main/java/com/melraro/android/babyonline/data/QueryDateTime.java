/*
 * Defines a small local table that holds a begin and an end datetime per row, both nullable,
 * behind an autoincrement _id.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class QueryDateTime implements BaseColumns {

	/**
	 * The table and column names are mixed-case or upper-case strings, unlike the lower-case names
	 * in the sibling tables; SQLite matches identifiers without regard to case.
	 */
	@TableName
	public static final String TABLE_NAME = "QueryDateTime";

	@TableCol
	public static final String BEGIN_TIME = "BEGIN_TIME";

	@TableCol
	public static final String END_TIME = "END_TIME";

	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s datetime," + // BEGIN_TIME
				"%s datetime" + // END_TIME
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, BEGIN_TIME, END_TIME);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
