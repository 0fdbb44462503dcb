/*
 * Defines the baby table. The @TableName and @TableCol constants give the table and the columns
 * that insert keeps, and createTable issues the CREATE TABLE statement from onCreate.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class Baby implements BaseColumns {

    @TableName
    public static final String TABLE_NAME = "baby";

    @TableCol
    public static final String INDEX = "my_index";

    @TableCol
    public static final String NAME = "name";

    @TableCol
    public static final String SEX = "sex";

    @TableCol
    public static final String HOBBY = "hobby";

    @TableCol
    public static final String BIRTH_DATE = "birthdate";

    @TableCol
    public static final String PHOTO = "photourl";

    /**
     * Run only on a database without this table, because the statement has no IF NOT EXISTS; the
     * upgrade below 25 drops "baby" before onCreate recreates it. Sex defaults to 0 and birthdate
     * to an empty string.
     */
    public static void createTable(SQLiteDatabase db){
        final String sql = String.format("CREATE TABLE %s(" +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "%s INTEGER, " +
                "%s VARCHAR(10)," +
                "%s tinyint(1) not null default 0, " +
                "%s VARCHAR(10)," +
                "%s datetime not null default ''," +
                "%s VARCHAR(50))"
                , TABLE_NAME, _ID
                , INDEX
                , NAME
                , SEX
                , HOBBY
                , BIRTH_DATE
                , PHOTO
        );
        Log.i(_ID, sql);
        db.execSQL(sql);
    }

}
