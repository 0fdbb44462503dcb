/*
 * Defines the local table of likes on topics, named support; each row ties a topic_index to the
 * liking user's index and name, with a send time.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Like implements BaseColumns {

	@TableName
	public static  String TABLE_NAME = "support";

	@TableCol
	public static  String INDEX = "my_index"; // 主键Id

	@TableCol
	public static  String TOPIC_INDEX = "topic_index"; // 话题ID

	@TableCol
	public static  String USER_NAME = "user_name"; // 点赞用户名字

	@TableCol
	public static  String LIKE_USER_INDEX = "user_index"; // 点赞用户ID

	@TableCol
	public static  String SEND_DATE_TIME = "sendtime";

	public static void createTable(SQLiteDatabase db) {
		// The numbered block comments pair each placeholder with its argument in the format call,
		// which helps keep the two in the same order when columns are added.
		String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " /* 1 */ +
				"%s INTEGER, "/* 2 */ + // my_index
				"%s INTEGER, " + // TOPIC_INDEX   /* 3 */
				"%s datetime not null," /* 4 */ + // SEND_DATE_TIME
				"%s VARCHAR(50)," /* 5 */ +              // user_name
				"%s INTEGER" /* 6 */ +                    // user_index
				")";
		String sql = String.format(fmt,/* 1 */TABLE_NAME, _ID,/* 2 */INDEX,/* 3 */TOPIC_INDEX, /* 4 */SEND_DATE_TIME, /* 5 */USER_NAME, /* 6 */LIKE_USER_INDEX);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
