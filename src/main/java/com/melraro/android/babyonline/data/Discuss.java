/*
 * Holds the schema of the local topic-comment table as static strings, plus a createTable method
 * that formats them into SQL and executes it. Each comment row links to a topic by topic_index and
 * records the sender and receiver ids and names and the sender photo.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Discuss implements BaseColumns {

	/**
	 * These fields are not final, so createTable and any query read whatever value they hold at
	 * run time.
	 */
	@TableName
	public static  String TABLE_NAME = "discuss";

	@TableCol
	public static  String INDEX = "my_index"; // 主键Id

	@TableCol
	public static  String TOPIC_INDEX = "topic_index"; // 话题ID

	@TableCol
	public static  String DISCUSS_CONTENT = "discuss_content"; // 评论内容

	@TableCol
	public static  String DISCUSS_SENDUSER_INDEX = "discuss_senduser_index"; // 发表评论的用户ID

	@TableCol
	public static  String SENDER_NAME = "discuss_senduser_name"; // 发表评论的用户姓名

	@TableCol
	public static  String SENDER_PHOTO = "discuss_senduser_photourl"; // 发表评论的用户的照片

	@TableCol
	public static  String RECEIVER_INDEX = "discuss_receiver_index"; // 接受评论的用户ID

	@TableCol
	public static  String RECEIVER_NAME = "discuss_receiver_name"; // 接受评论的用户姓名

	@TableCol
	public static  String SEND_DATE_TIME = "sendtime";

	public static void createTable(SQLiteDatabase db) {
		// Column order here differs from field order, and the format arguments below follow this
		// order; sendtime is not null, so every insert must supply it.
		String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // _id
				"%s INTEGER, " + // index
				"%s INTEGER, " + // TOPIC_INDEX
				"%s INTEGER, " + // RECEIVER_INDEX
				"%s VARCHAR(20)," + // RECEIVER_NAME
				"%s datetime not null," + // SEND_DATE_TIME
				"%s VARCHAR(1024)," + // DISCUSS_CONTENT
				"%s VARCHAR(20)," + // SENDER_NAME
				"%s VARCHAR(128)," + // SENDER_PHOTO
				"%s INTEGER" + // DISCUSS_SENDUSER_INDEX
				")";
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, TOPIC_INDEX, RECEIVER_INDEX, RECEIVER_NAME, SEND_DATE_TIME, DISCUSS_CONTENT, SENDER_NAME, SENDER_PHOTO,DISCUSS_SENDUSER_INDEX);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
