/*
 * Defines the local person table for people such as teachers and users. Each row holds a server
 * index, identity and family flags, name, sex, type, status, photo, mobile number and relation;
 * createTable turns the constants into SQL and runs it.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Person implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "person";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String IDENTIFY = "identify";

	@TableCol
	public static final String NAME = "name";

	@TableCol
	public static final String SEX = "sex";

	@TableCol
	public static final String TYPE = "type";

	@TableCol
	public static final String STATUS = "status";

	@TableCol
	public static final String FAMILY = "family";

	@TableCol
	public static final String PHOTO = "photourl";

	@TableCol
	public static final String MOBILE = "mobilephone";

	@TableCol
	public static final String RELATION = "relation";

	/**
	 * Role codes: 2 for head teacher, 4 for teacher, 6 for user; createTable does not use them.
	 */
	public static final int TYPE_MASTER = 2; // 班主任
	public static final int TYPE_TEACHER = 4; // 老师
	public static final int TYPE_USER = 6; // 用户

	public static void createTable(SQLiteDatabase db) {
		// identify, type, status and family are tinyint(1) not null default 0, so omitting them on
		// insert stores 0. sex is VARCHAR(2), and mobile and relation are VARCHAR(15).
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s tinyint(1) not null default 0, " + // identify
				"%s VARCHAR(10)," + // name
				"%s VARCHAR(2)," + // sex
				"%s tinyint(1) not null default 0, " + // type
				"%s tinyint(1) not null default 0, " + // status
				"%s tinyint(1) not null default 0, " + // family flag
				"%s VARCHAR(50)," + // photo
				"%s VARCHAR(15), " + // mobile
				"%s VARCHAR(15)" + // relation
				")";

		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, IDENTIFY, NAME, SEX, TYPE, STATUS, FAMILY, PHOTO, MOBILE,
				RELATION);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
