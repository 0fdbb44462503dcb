/*
 * Builds the attendance table. Its annotated constants give the table name and the column keys
 * that BabyOnlineSQLiteOpenHelper.fixCols keeps when rows are stored. createTable issues the
 * schema from onCreate.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Attendence implements BaseColumns {

    @TableName
    public static final String TABLE_NAME = "attendence";

    @TableCol
    public static String INDEX = "my_index";

    @TableCol
    public static final String BABY_INDEX = "baby_index";

    @TableCol
    public static final String KEY_DIRECT = "direct";

    @TableCol
    public static final String KEY_PUNCHED_TIME = "punchedtime";

    @TableCol
    public static final String ATTENDANCE_USER_INDEX = "attendance_user_index";

    /**
     * Placeholders are filled in argument order, not field order, so attendance_user_index gets
     * DEFAULT 0 and punchedtime comes last. A new column needs a placeholder and an argument in
     * matching positions.
     */
    public static void createTable(SQLiteDatabase db) {
        final String sql = String.format("CREATE TABLE %s(" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER , "+
                        "%s INTEGER , " +
                        "%s INTEGER , " +
                        "%s INTEGER DEFAULT 0, " +
                        "%s datetime)"
                , TABLE_NAME, _ID
                , INDEX
                , BABY_INDEX
                , KEY_DIRECT
                , ATTENDANCE_USER_INDEX
                , KEY_PUNCHED_TIME
        );
        Log.i(_ID, sql);
        db.execSQL(sql);
    }
}
