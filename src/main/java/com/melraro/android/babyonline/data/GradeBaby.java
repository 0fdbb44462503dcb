package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class GradeBaby implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "grade_baby";

	@TableCol
	public static final String CLASS_INDEX = "class_index";

	@TableCol
	public static final String BABY_INDEX = "baby_index";

	public static void createTable(SQLiteDatabase db) {
		final String fmt = "CREATE TABLE %s("
				+ "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "%s INTEGER, "
				+ "%s INTEGER"
				+ ")";
		db.execSQL(String.format(fmt, TABLE_NAME, _ID, CLASS_INDEX, BABY_INDEX));
	}

}
