/*
 * Describes the local cookbook table: column-name constants, a createTable method that builds the
 * schema from them, and type2Desc, which turns the numeric meal type into a display label.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Cookbook implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "cookbook";
	
	@TableCol
	public static final String INDEX = "my_index";  // 菜谱ID
	
	@TableCol
	public static final String SCHOOL_INDEX= "school_index"; // 学校ID
	
	@TableCol
	public static final String TYPE= "type"; // 菜谱类型， 0：早餐， 2：中餐， 4：晚餐， 6：加餐
	
	@TableCol
	public static final String NAME = "name"; // 名字
	
	@TableCol
	public static final String INGREDIENTS = "ingredients"; // 原材料
	
	@TableCol
	public static final String PHOTOURL = "photourl"; // 图片url
	
	@TableCol
	public static final String DESCRIPTION = "description"; // 简单描述内容

	@TableCol
	public static final String DATE = "date"; // 日期
	
	public static void createTable(SQLiteDatabase db) {
		// Column types follow placeholder order: type is tinyint(1) and holds the meal codes, and
		// the last column, date, is a nullable datetime.
		final String fmt = "CREATE TABLE %s("
				+ "%s INTEGER PRIMARY KEY AUTOINCREMENT, " // id
				+ "%s INTEGER, " // index
				+ "%s INTEGER, " // school index
				+ "%s tinyint(1), " // type
				+ "%s VARCHAR(50), " // name
				+ "%s VARCHAR(150), " // 原材料
				+ "%s VARCHAR(150), " // 图片URL
				+ "%s VARCHAR(500), " // 描述
				+ "%s datetime"
				+ ")";
		String sql = String.format(fmt,
				TABLE_NAME,
				_ID, 
				INDEX, 
				SCHOOL_INDEX,
				TYPE,
				NAME,
				INGREDIENTS,
				PHOTOURL,
				DESCRIPTION,
				DATE
				);
		Log.i(_ID, sql);
		db.execSQL(sql);
	}

	/**
	 * Maps the meal codes 0, 2, 4 and 6 to the breakfast, lunch, dinner and extra-meal labels. Any
	 * other value, such as 1 or 8, falls to default and returns the initial empty string, so
	 * callers never get null.
	 */
	public final static String type2Desc(int type) {
		String desc = ""; 
		switch (type) {
		case 0:
			desc = "早餐";
			break;
		case 2:
			desc = "中餐";
			break;
		case 4:
			desc = "晚餐";
			break;
		case 6:
			desc = "加餐";
			break;

		default:
			break;
		}
		
		return desc;
	}
}
