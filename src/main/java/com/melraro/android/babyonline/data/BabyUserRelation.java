/*
 * Declares the link table pairing a user index with a baby index. extraMdyUserType fills it with
 * one row per pair, checking whether a pair exists by running an update on both columns.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class BabyUserRelation implements BaseColumns {
    @TableName
    public static final String TABLE_NAME = "BabyUserRelation";

    @TableCol
    public static final String USER_INDEX = "u_index";

    @TableCol
    public static final String BABY_INDEX = "b_index";

    /**
     * The baby column is created before the user column, the reverse of the field order.
     */
    public static void createTable(SQLiteDatabase db) {
        final String sql = String.format("CREATE TABLE %s(" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER, " +
                        "%s INTEGER)"
                , TABLE_NAME, _ID
                , BABY_INDEX
                , USER_INDEX
        );
        Log.i(_ID, sql);
        db.execSQL(sql);
    }
}
