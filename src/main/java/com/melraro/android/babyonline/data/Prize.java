/*
 * Defines the local table of prizes awarded to babies. Each row holds the server index, the
 * baby_index it belongs to, the prize name and an optional prizetime.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Prize implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "prize";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String BABY_INDEX = "baby_index";

	@TableCol
	public static final String PRIZENAME = "name";

	@TableCol
	public static final String DATE = "prizetime";

	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s INTEGER, " + // baby_index
				"%s VARCHAR(50), " + // name
				"%s datetime" + // prizetime
				")";
		// Six arguments fill the six placeholders in order, and the SQL is logged under the tag
		// "_id" before execSQL runs it.
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, BABY_INDEX, PRIZENAME, DATE);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
