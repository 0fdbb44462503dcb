/*
 * Defines the local school message table, created by createTable: a server index, a type, a type
 * index, content text and a required send time.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Message implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "school_message";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String TYPE = "type";

	@TableCol
	public static final String TYPE_INDEX = "type_index";

	@TableCol
	public static final String CONTENT = "content";

	@TableCol
	public static final String SENDTIME = "sendtime";

	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s VARCHAR(128), " + // type
				"%s VARCHAR(128), " + // content
				"%s VARCHAR(512), " + // type_index
				"%s datetime not null" + // sendtime
				")";
		// The arguments fill placeholders in order, so type and content get VARCHAR(128) and
		// type_index gets VARCHAR(512).
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, TYPE, CONTENT, TYPE_INDEX, SENDTIME);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
