/*
 * Defines the local topic table: posts with the sender's index, name and photo, a theme, links,
 * school and class indexes, read and ignore flags, and a send time. createTable formats the column
 * constants into SQL and executes it.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Topic implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "topic";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String SENDER_INDEX = "sender_user_index";

	@TableCol
	public static final String SENDER_NAME = "sender_user_name";

	@TableCol
	public static final String SENDER_PHOTO = "sender_user_photo";

	@TableCol
	public static final String SEND_TIME = "sendtime";

	@TableCol
	public static final String STATE = "read_state";

	@TableCol
	public static final String THEME = "theme";

	@TableCol
	public static final String URL = "url";

	@TableCol
	public static final String PHOTO_URL = "photourl";

	@TableCol
	public static final String SCHOOL_INDEX = "school_index";

	@TableCol
	public static final String CLASS_INDEX = "class_index";

	@TableCol
	public static final String IGNORED = "ignore";

	public static void createTable(SQLiteDatabase db) {
		// Column order differs from field order, and the format arguments below follow this order,
		// so SENDER_NAME fills the VARCHAR(50) slot; read_state and ignore default to 0 when
		// omitted.
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s INTEGER, " + // sender_index
				"%s TINYINT DEFAULT 0, " + // read_state
				"%s VARCHAR(128), " + // theme
				"%s VARCHAR(128), " + // url
				"%s VARCHAR(128), " + // photo url
				"%s VARCHAR(50), " + // name
				"%s VARCHAR(128), " + // sender_photo
				"%s tinyint(1) default 0," + // ignore
				"%s INTEGER, " + // school_index
				"%s INTEGER, " + // class_index
				"%s datetime" + // sendtime
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, SENDER_INDEX, STATE, THEME, URL, PHOTO_URL, SENDER_NAME,
				SENDER_PHOTO, IGNORED, SCHOOL_INDEX, CLASS_INDEX, SEND_TIME);
		// Logs under the tag "_id" and then executes; with no IF NOT EXISTS, a second call on the
		// same database throws.
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
