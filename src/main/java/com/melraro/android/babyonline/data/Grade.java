/*
 * Defines the local grade table, created by createTable, with an autoincrement _id, the server
 * index, a class index and a short name.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Grade implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "grade";
	
	@TableCol
	public static final String INDEX = "my_index";
	
	@TableCol
	public static final String CLASS_INDEX = "class_index"; // 班级ID
	
	@TableCol
	public static final String NAME= "name"; // 年级Name
	
	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s("
				+ "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "%s INTEGER, "
				+ "%s INTEGER, "
				+ "%s VARCHAR(10)"
				+ ")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, CLASS_INDEX, NAME);
		// Unlike most of the sibling tables, this one writes no log line before the statement
		// runs; execSQL throws if the table already exists.
		db.execSQL(sql);
	}

}
