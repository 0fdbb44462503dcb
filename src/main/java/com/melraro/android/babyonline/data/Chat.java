/*
 * Defines the local SQLite schema for chat messages: public constants hold the column names, and
 * createTable builds and runs the matching CREATE TABLE statement from them. Code that reads or
 * writes rows uses the same constants, so renaming a constant changes both the schema and every
 * query built from it.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Implementing BaseColumns supplies _ID ("_id"), which createTable makes the autoincrement primary
 * key, separate from the server-side MSG_ID column.
 */
public class Chat implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "chat";

	@TableCol
	public static final String MSG_ID = "my_index"; // 消息ID吧

	@TableCol
	public static final String GROUP_INDEX = "group_index"; // 群组ID吧

	@TableCol
	public static final String SENDER_INDEX = "sender_user_index"; // 发送人的ID

	@TableCol
	public static final String SENDER_NAME = "sender_user_name"; // 发送人名字

	@TableCol
	public static final String RECEIVER_INDEX = "receiver_user_index"; // 接受人ID

	@TableCol
	public static final String RECEIVER_NAME = "receiver_user_name"; // 接受人名字

	@TableCol
	public static final String CHAT_CONTNET = "content"; // 消息

	@TableCol
	public static final String PHOTO_URL = "photourl"; // 图片URL

	@TableCol
	public static final String SEND_DATE_TIME = "sendtime";

	@TableCol
	public static final String IGNORED = "ignore";

	@TableCol
	public static final String READ_STATE = "status";

	public static void createTable(SQLiteDatabase db) {
		// The format call below fills the placeholders in order, so a new column needs a %s here
		// and an argument there at the same position; group_index becomes -1 and ignore becomes 0
		// when an insert omits them, while sendtime must always be given.
		String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // msg_id
				"%s INTEGER default -1, " + // group_id
				"%s INTEGER, " + // sender index
				"%s VARCHAR(50), " + // sender name
				"%s INTEGER, " + // receiver index
				"%s VARCHAR(50), " + // receiver name
				"%s VARCHAR(1024), " + // content
				"%s VARCHAR(1024), " + // url
				"%s datetime not null," + // sendtime
				"%s tinyint(1) default 0," + // ignored
				"%s tinyint(1)" + // status
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, MSG_ID, GROUP_INDEX, SENDER_INDEX, SENDER_NAME,
				RECEIVER_INDEX, RECEIVER_NAME, CHAT_CONTNET, PHOTO_URL, SEND_DATE_TIME, IGNORED, READ_STATE);
		// Logs the generated SQL at info level under the tag "_id".
		Log.i(_ID, sql);
		// This is a plain CREATE TABLE with no IF NOT EXISTS, so running it on a database that
		// already has the table makes execSQL throw.
		db.execSQL(sql);
	}

}
