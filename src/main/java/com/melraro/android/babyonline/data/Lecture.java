/*
 * Defines the local lecture table, one row per live session. Each row holds the session's text
 * fields, the device puid and channel idx, connection settings for the icvs2 forwarding server,
 * and a time window. createTable builds the statement from the constants and executes it.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Lecture implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "lecture";

	@TableCol
	public static final String INDEX = "my_index";

	@TableCol
	public static final String KEY_TITLE = "title"; // 直播标题

	@TableCol
	public static final String KEY_NAME = "name"; // 课程名字

	@TableCol
	public static final String KEY_DESC = "description"; // 描述

	@TableCol
	public static final String KEY_PUID = "puid"; // 设备PUID

	@TableCol
	public static final String KEY_IDX = "idx"; // 通道idx

	@TableCol
	public static final String KEY_ADDRESS = "icvs2_host"; // icvs2 转发服务器地址

	@TableCol
	public static final String KEY_PORT = "icvs2_port"; // icvs2 转发服务器端口

	@TableCol
	public static final String KEY_USR = "icvs2_id"; // icvs2用户名

	@TableCol
	public static final String KEY_PWD = "icvs2_password"; // icvs2密码

	@TableCol
	public static final String KEY_EP = "icvs2_epid"; // icvs2转发服务器EPID

	@TableCol
	public static final String KEY_START_TIME = "starttime"; // 开始时间

	@TableCol
	public static final String KEY_END_TIME = "endtime"; // 结束时间

	@TableCol
	public static final String KEY_FIXADDRESS = "key_fixaddress"; // 固定地址状态

	/**
	 * Builds the CREATE TABLE SQL with String.format, logs it under the tag "_id" and executes it;
	 * the table must not exist yet, or execSQL throws.
	 */
	public static void createTable(SQLiteDatabase db) {
		// idx defaults to 0, and the fix-address flag is not null with default 0. Both starttime
		// and endtime are not null, so an insert that lacks either time fails.
		final String fmt = "CREATE TABLE %s(" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " + // id
				"%s INTEGER, " + // my_index
				"%s VARCHAR(128), " + // title
				"%s VARCHAR(128), " + // name
				"%s VARCHAR(512), " + // description
				"%s VARCHAR(32)," + // puid
				"%s INTEGER default 0, " + // idx
				"%s VARCHAR(32)," + // icvs2_host
				"%s INTEGER, " + // icvs2_port
				"%s VARCHAR(32)," + // icvs2_id
				"%s VARCHAR(32)," + // icvs2_password
				"%s VARCHAR(32)," + // icvs2_epid
				"%s tinyint(1) not null default 0, " + // fix address state
				"%s datetime not null, " + // starttime
				"%s datetime not null" + // endtime
				")";
		// These arguments follow the column layout above, not the field declaration order, so the
		// fix-address flag comes before the two times.
		String sql = String.format(fmt, TABLE_NAME, _ID, INDEX, KEY_TITLE, KEY_NAME, KEY_DESC, KEY_PUID, KEY_IDX,
				KEY_ADDRESS, KEY_PORT, KEY_USR, KEY_PWD, KEY_EP, KEY_FIXADDRESS, KEY_START_TIME, KEY_END_TIME);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

}
