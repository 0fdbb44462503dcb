/*
 * Defines the local catalogue of prize types. Each row has a server index, a name declared as
 * VARCHAR(50) and a description declared as VARCHAR(150); createTable formats and runs the
 * statement.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class PrizeType implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "prize_type";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String PRIZE_NAME = "name";

	@TableCol
	public static final String PRIZE_DESC = "description";

	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s VARCHAR(50), " + // name
				"%s VARCHAR(150)" + // description
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, PRIZE_NAME, PRIZE_DESC);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
