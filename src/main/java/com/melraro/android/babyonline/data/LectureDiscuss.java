/*
 * Defines the local table of comments on lectures. Each row has an autoincrement _id, the server
 * index, the commenter's phone and name, an expert index, the text and a send time.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class LectureDiscuss implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "lecture_discuss";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String MOBILEPHONE = "mobilephone";

	@TableCol
	public static final String USER_NAME = "user_name";

	@TableCol
	public static final String EXPERT_INDEX = "expert_index";

	@TableCol
	public static final String DISCUSS_CONTENT = "discuss_content";

	@TableCol
	public static final String SENDTIME = "sendtime";

	public static void createTable(SQLiteDatabase db) {
		// expert_index is stored with a VARCHAR(128) declared type; sendtime is not null, so every
		// insert must carry it.
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s VARCHAR(128), " + // mobilephone
				"%s VARCHAR(128), " + // user_name
				"%s VARCHAR(128), " + // expert_index
				"%s VARCHAR(512), " + // discuss_content
				"%s datetime not null" + // sendtime
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, MOBILEPHONE, USER_NAME, EXPERT_INDEX, DISCUSS_CONTENT,
				SENDTIME);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
