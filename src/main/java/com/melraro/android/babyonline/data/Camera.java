/*
 * Describes the camera table: @TableName and @TableCol constants give the table and the columns
 * that insert keeps, among them the icvs2_ host, port, id, password and epid columns and the play
 * and like counters. createTable builds the schema from onCreate and again in the version 34
 * upgrade, which drops and rebuilds the table.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Camera implements BaseColumns {

    @TableName
    public static final String TABLE_NAME = "key_camera";

    @TableCol
    public static final String INDEX = "my_index";

    @TableCol
    public static final String BABY_INDEX = "baby_index";

    @TableCol
    public static final String KEY_PUID = "puid";

    @TableCol
    public static final String KEY_IDX = "idx";

    @TableCol
    public static final String KEY_ADDRESS = "icvs2_host";

    @TableCol
    public static final String KEY_PORT = "icvs2_port";

    @TableCol
    public static final String KEY_USR = "icvs2_id";

    @TableCol
    public static final String KEY_PWD = "icvs2_password";

    @TableCol
    public static final String KEY_EP = "icvs2_epid";

    @TableCol
    public static final String KEY_ENABLED_TIME = "enabletime";

    @TableCol
    public static final String KEY_FLAG = "flag";

    @TableCol
    public static final String KEY_HAS_NEW = "key_has_new";

    @TableCol
    public static final String KEY_PLAYED_TIMES = "played_times";

    @TableCol
    public static final String KEY_LIKED_TIMES = "liked_times";

    @TableCol
    public static final String KEY_FIXADDRESS = "key_fixaddress";

    @TableCol
    public static final String KEY_NAME = "name";

    /**
     * Placeholders follow the argument list, not field order. key_fixaddress comes right after
     * enabletime and defaults to 1; idx, flag, key_has_new, played_times and liked_times default
     * to 0; name is last. A new column needs both a placeholder and an argument at the same
     * position, or the types and defaults shift onto the wrong columns.
     */
    public static void createTable(SQLiteDatabase db) {
        final String sql = String.format("CREATE TABLE %s(" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s VARCHAR(32)," +
                        "%s INTEGER default 0, " +
                        "%s VARCHAR(32)," +
                        "%s INTEGER, " +
                        "%s VARCHAR(32)," +
                        "%s VARCHAR(32)," +
                        "%s VARCHAR(32)," +
                        "%s VARCHAR(512)," +
                        "%s tinyint(1) not null default 1, " +
                        "%s tinyint(1) not null default 0, " +
                        "%s tinyint(1) not null default 0, " +
                        "%s INTEGER not null default 0, " +
                        "%s INTEGER not null default 0, " +
                        "%s VARCHAR(50))"
                , TABLE_NAME, _ID
                , INDEX
                , BABY_INDEX
                , KEY_PUID
                , KEY_IDX
                , KEY_ADDRESS
                , KEY_PORT
                , KEY_USR
                , KEY_PWD
                , KEY_EP
                , KEY_ENABLED_TIME
                , KEY_FIXADDRESS
                , KEY_FLAG
                , KEY_HAS_NEW
                , KEY_PLAYED_TIMES
                , KEY_LIKED_TIMES
                , KEY_NAME
        );
        // The statement is logged under the tag "_id" before it runs.
        Log.i(_ID, sql);
        db.execSQL(sql);
    }
}
