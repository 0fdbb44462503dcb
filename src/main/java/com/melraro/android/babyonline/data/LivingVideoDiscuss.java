/*
 * Defines the local table of comments on live video. Each row links to a camera_index and a
 * user_index and holds the text, a replay_index and a required send time; createTable builds and
 * runs the statement.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class LivingVideoDiscuss implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "living_video_discuss";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String CAMERA_INDEX = "camera_index";

	@TableCol
	public static final String USER_INDEX = "user_index";

	@TableCol
	public static final String CONTENT = "content";

	@TableCol
	public static final String REPLAY_INDEX = "replay_index";

	@TableCol
	public static final String SENDTIME = "sendtime";

	public static void createTable(SQLiteDatabase db) {
		// The table name plus seven columns make eight %s placeholders here, and they must line up
		// one for one, in order, with the eight format arguments below.
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s INTEGER, " + // camera_id
				"%s INTEGER, " + // user_index
				"%s VARCHAR(512), " + // discuss
				"%s INTEGER, " + // replay_index
				"%s datetime not null" + // sendtime
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, CAMERA_INDEX, USER_INDEX, CONTENT, REPLAY_INDEX,
				SENDTIME);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
