/*
 * Owns the app's SQLite database: it creates every table through each table class's createTable,
 * migrates older schema versions, and keeps one shared writable connection, opened by initDB, that
 * the insert helpers reach through getDB. insert turns a JSONArray into rows: objects are sorted
 * by "index", flattened into ContentValues, given a my_index key, reshaped per table, trimmed by
 * reflection to the @TableCol columns of the table class, then updated by my_index or inserted,
 * all in one transaction. initDB must run before any insert or any getDB caller.
 */
package com.melraro.android.babyonline.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melraro.android.babyonline.App;
import com.melraro.android.babywebhelper.WebHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyOnlineSQLiteOpenHelper extends SQLiteOpenHelper {

    public static final String EXTRA_USER_INFO = "extra_user_info";

    public static final String BABY_ONLINE_DB = "BabyOnlineSQLiteOpenHelper.db";

    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the stored
     * version, so each raise needs a matching case at the end of the switch there.
     */
    private static final int VERSION = 35;

    private static final String TAG = "TAG";

    private static final int OLD_VERSION = 34;

    private final Context mContext;

    /**
     * The context is kept because onCreate and onUpgrade clear the web cache and shared
     * preferences, which need it.
     */
    public BabyOnlineSQLiteOpenHelper(Context context) {
        super(context, BABY_ONLINE_DB, null, VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each call issues a plain CREATE TABLE, so onCreate must only run where these tables are
        // absent: on a new file, or from onUpgrade after the drops.
        Chat.createTable(db);
        News.createTable(db);
        Topic.createTable(db);
        Person.createTable(db);
        Baby.createTable(db);
        Discuss.createTable(db);
        Like.createTable(db);
        QueryDateTime.createTable(db);
        Cookbook.createTable(db);
        Prize.createTable(db);
        PrizeType.createTable(db);
        BabyUserRelation.createTable(db);
        Camera.createTable(db);
        Lecture.createTable(db);
        Attendence.createTable(db);
        Leave.createTable(db);
        Grade.createTable(db);
        GradeTeacher.createTable(db);
        GradeBaby.createTable(db);
        LectureDiscuss.createTable(db);
        Message.createTable(db);
        LivingVideoDiscuss.createTable(db);
        // A new database starts with the web cache and stored user info cleared, so nothing kept
        // for an earlier database is reused.
        WebHelper.clearCache(mContext);
        // Putting null removes the key from SharedPreferences; commit writes it before returning.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(EXTRA_USER_INFO,null).commit();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

        /** 数据库的版本更新 */
        if (oldVersion < 25) {
            // Versions below 25 are not migrated step by step: the listed tables are dropped and
            // onCreate rebuilds the whole schema, losing their rows.
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "notify"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "chat"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "topic"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "person"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "baby"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Discuss.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Like.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "QueryDateTime"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cookbook"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "prize"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "prize_type"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", BabyUserRelation.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Camera.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "lecture"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Attendence.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "leave"));
            onCreate(db);
            // Setting oldVersion to 25 makes the switch below start at case 25 and run every later
            // step.
            oldVersion = 25;
        }
        // The cases have no break, so control falls through from the stored version to the end;
        // for example oldVersion 29 recreates lecture_discuss, then topic and cookbook, clears the
        // time preferences, creates Message and LivingVideoDiscuss, and finally rebuilds the
        // camera table and empties lecture.
        switch (oldVersion) {
            case 25:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "lecture"));
                Lecture.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cookbook"));
                Cookbook.createTable(db);
            case 26:
                // Clears the stored user info for databases from version 26 or earlier.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(EXTRA_USER_INFO,null).commit();
            case 27:
                // Only the rows are removed here; the camera table's schema is replaced later in
                // case 34.
                db.execSQL("DELETE FROM " + Camera.TABLE_NAME);
            case 28:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade"));
                Grade.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade_teacher"));
                GradeTeacher.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade_baby"));
                GradeBaby.createTable(db);
            case 29:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "lecture_discuss"));
                LectureDiscuss.createTable(db);
            // Case 30 has no steps of its own and shares those of case 31.
            case 30:
            case 31:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "topic"));
                Topic.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cookbook"));
                Cookbook.createTable(db);
                // apply writes the two time preferences asynchronously, unlike the commit calls
                // above.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("BEGIN_TIME", null).putString("END_TIME", null).apply();
            case 32:
                Message.createTable(db);
            case 33:
                LivingVideoDiscuss.createTable(db);
            case 34:
                // Rebuilding key_camera loses all camera rows, while lecture only has its rows
                // deleted and keeps its schema.
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Camera.TABLE_NAME));
                Camera.createTable(db);
                db.execSQL("DELETE FROM " + "lecture");
        }
    }

    /**
     * Empties the listed tables but keeps their schema; tables not named here, such as the grade
     * tables, keep their rows. Each DELETE runs on its own, outside any transaction, so a failure
     * partway leaves the earlier tables already empty.
     */
    public static void clearHistory(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + "notify");
        db.execSQL("DELETE FROM " + "chat");
        db.execSQL("DELETE FROM " + "topic");
        db.execSQL("DELETE FROM " + "person");
        db.execSQL("DELETE FROM " + "baby");
        db.execSQL("DELETE FROM " + Discuss.TABLE_NAME);
        db.execSQL("DELETE FROM " + Like.TABLE_NAME);
        db.execSQL("DELETE FROM " + "QueryDateTime");
        db.execSQL("DELETE FROM " + "cookbook");
        db.execSQL("DELETE FROM " + "prize");
        db.execSQL("DELETE FROM " + "prize_type");
        db.execSQL("DELETE FROM " + BabyUserRelation.TABLE_NAME);
        db.execSQL("DELETE FROM " + Camera.TABLE_NAME);
        db.execSQL("DELETE FROM " + "lecture");
        db.execSQL("DELETE FROM " + Attendence.TABLE_NAME);
        db.execSQL("DELETE FROM " + "leave");
        db.execSQL("DELETE FROM " + "school_message");
        db.execSQL("DELETE FROM " + "living_video_discuss");
    }

    /**
     * 插入JSON格式的数据(JSONObject)
     *
     * @param context 上下文
     * @param clz 表对应的类
     * @param array JSON格式的数据
     * @return 新插入的行数
     */
    public static int insert(Context context,Class clz, JSONArray array) {
        // Returns only the number of rows newly inserted; rows that matched an existing my_index
        // are updated but not counted. Each new row id is also written back into its JSON object
        // under "_id".
        long taken = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        int updated = 0;
        // Resolved from the @TableName field of clz; a class without one yields null.
        String table = getTableName(clz);
        // Null until initDB has run.
        SQLiteDatabase db = getDB();
        try {
            final List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.getJSONObject(i);
                if (obj != null) {
                    jsons.add(obj);
                }
            }
            // An empty array returns 0 before any transaction starts.
            if (jsons.isEmpty()) {
                return 0;
            }
            // Sorting ascending by "index" makes rows with lower keys go in first; for example
            // indices 7, 3, 5 are written as 3, 5, 7. An object without "index" compares equal to
            // every other, so its place is left to the sort.
            Collections.sort(jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        int lhsIdx = lhs.getInt("index");
                        int rhsIdx = rhs.getInt("index");
                        return lhsIdx - rhsIdx;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            // One transaction covers every row and the relation rows written by extraMdyUserType;
            // a JSONException thrown inside skips setTransactionSuccessful, so endTransaction
            // undoes the whole batch.
            db.beginTransaction();
            try {
                for (JSONObject obj : jsons) {
                    // One ContentValues is reused, so it is cleared before each object.
                    cv.clear();
                    json2contentValue(obj, cv);
                    // The match key is taken from "index", else class_index, baby_index,
                    // teacher_index, then expert_index, the first non-null winning; for example
                    // {"baby_index":12} with no "index" gives my_index 12, and baby_index is kept
                    // as well.
                    Integer index = cv.getAsInteger("index");
                    if("master".equals("master") && index == null) {
                        index = cv.getAsInteger("class_index");
                    }
                    if("master".equals("master") && index == null) {
                        index = cv.getAsInteger("baby_index");
                    }
                    if("master".equals("master") && index == null) {
                        index = cv.getAsInteger("teacher_index");
                    }
                    if("master".equals("master") && index == null) {
                        index = cv.getAsInteger("expert_index");
                    }
                    // With no key found, my_index is not set.
                    if (index != null) {
                        cv.remove("index");
                        cv.put("my_index", index);
                    }
                    // Per-table changes run before fixCols, so a value they add or rename is kept
                    // only when the table class declares it as a column.
                    if ("chat".equals(table)) {
                        extraMdyChat(cv);
                    } else if ("topic".equals(table)) {
                        extraMdyTopic(cv);
                    } else if (Like.TABLE_NAME.equals(table)) {
                        extraMdyLike(cv);
                    } else if (Discuss.TABLE_NAME.equals(table)) {
                        extraMdyDiscuss(cv);
                    } else if ("cookbook".equals(table)) {
                        extraMdyCookbook(cv);
                    } else if ("prize".equals(table)) {
                        extraMdyPrize(cv);
                    } else if ("prize_type".equals(table)) {
                        extraMdyPrizeType(cv);
                    } else if ("person".equals(table)) {
                        extraMdyUserType(cv);
                    } else if (Attendence.TABLE_NAME.equals(table)) {
                        try {
                            // An attendance row sent without a user index is given the "index"
                            // from App.sUserInfo; if that lookup throws, the error is logged and
                            // the row is stored without it.
                            Integer atid = cv.getAsInteger(Attendence.ATTENDANCE_USER_INDEX);
                            if (atid == null) {
                                cv.put(Attendence.ATTENDANCE_USER_INDEX, App.sUserInfo.getInt("index"));
                            }
                        } catch (Exception e) {
                            App.logException(e);
                        }

                    } else if ("grade".equals(table)) {
                        extraMdyGrade(cv);
                    } else if ("lecture_discuss".equals(table)) {
                        extraMdyLectureDiscuss(cv);
                    }
                    // Drops every key that is not the value of a @TableCol field of clz, including
                    // "_id", so fields the table lacks never reach SQL.
                    fixCols(cv, clz);
                    // Updates by my_index first; when index is null the argument is the text
                    // "null", which matches no integer key, so such objects fall through to
                    // insert.
                    int updateId = db.update(table, cv, "my_index = ?", new String[]{String.valueOf(index)});
                    // Inserts only when the update touched no row; an insert returning -1 is
                    // logged and not counted.
                    if (updateId == 0) {
                        long id = db.insert(table, null, cv);
                        if (id == -1) {
                            Log.w(TAG, "insert error:" + id);
                        }else{
                            // Writes the new row id back into the caller's JSON object.
                            obj.put("_id",id);
                            updated++;
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // nothing is stored: a transaction begun was rolled back
            updated = 0;
        }

        return updated;
    }

    /**
     * Turns the person's "babyindex" value, JSON array text such as [4, 9], into BabyUserRelation
     * rows pairing each baby with this user's my_index. The key is removed first because it is not
     * a person column; empty or missing text stops there. my_index must already be set by insert.
     * An existing pair is found by an update that writes the same values, and a pair is inserted
     * only when that update changed nothing. Rows written before a parse error stay.
     */
    private static void extraMdyUserType(ContentValues cv) {
        String babyIdxs = cv.getAsString("babyindex");
        cv.remove("babyindex");
        if (TextUtils.isEmpty(babyIdxs))
            return;
        int user_idx = cv.getAsInteger("my_index");
        try {
            JSONArray babies = new JSONArray(babyIdxs);
            if (babies.length() == 0) {
                return;
            }
            SQLiteDatabase db = getDB();
            for (int i = 0; i < babies.length(); i++) {
                int babyidx = babies.getInt(i);
                ContentValues cv2 = new ContentValues();
                cv2.put(BabyUserRelation.BABY_INDEX, babyidx);
                cv2.put(BabyUserRelation.USER_INDEX, user_idx);
                int updateBUR = db.update(BabyUserRelation.TABLE_NAME, cv2,
                        String.format("%s=? and %s=?", BabyUserRelation.USER_INDEX, BabyUserRelation.BABY_INDEX),
                        new String[]{String.valueOf(user_idx), String.valueOf(babyidx)}
                );
                if (updateBUR == 0) {
                    long id = db.insert(BabyUserRelation.TABLE_NAME, null, cv2);
                    if (id == -1) {
                        Log.w(TAG, "insert error:" + BabyUserRelation.TABLE_NAME + "," + id);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops modifytime before the prize type row is filtered and written; the prize and cookbook
     * helpers below do the same for expiretime and url.
     */
    private static void extraMdyPrizeType(ContentValues cv) {
        cv.remove("modifytime");
    }

    private static void extraMdyPrize(ContentValues cv) {
        cv.remove("expiretime");
    }

    private static void extraMdyCookbook(ContentValues cv) {
        cv.remove("url");
    }

    private static void extraMdyGrade(ContentValues cv) {
    }

    /**
     * Base64-decodes discuss_content using the platform default charset; if decoding throws, the
     * encoded text is stored unchanged. The key is written back even when it is empty or absent,
     * leaving a null value in that case.
     */
    private static void extraMdyLectureDiscuss(ContentValues cv) {
        String msg = cv.getAsString("discuss_content");
        if (!TextUtils.isEmpty(msg)) {
            try {
                msg = new String(Base64.decode(msg.getBytes(), Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cv.put("discuss_content", msg);
    }

    /**
     * 插入JSON格式的数据(JSONObject)
     *
     * @param table 表名
     * @param array JSON格式的数据
     */
    public static synchronized int insert1(String table, JSONArray array) throws JSONException {

        // Unlike insert, this variant takes a table name, applies only the chat and topic changes,
        // does not filter columns, and finds rows by _id before updating. Being synchronized, only
        // one thread runs it at a time. The count it returns is of rows that already existed and
        // were updated; inserted rows are not counted. Any Throwable, including an unknown column
        // making insertOrThrow throw, sets the count to 0 and the batch is rolled back.
        SQLiteDatabase db = getDB();
        Cursor c = null;

        ContentValues cv = new ContentValues();
        int updated = 0;
        try {
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj != null) {
                    cv.clear();
                    json2contentValue(obj, cv);

                    Integer index = cv.getAsInteger("index");
                    if (index != null) {
                        cv.remove("index");
                        cv.put("my_index", index);
                    }
                    if ("chat".equals(table)) {
                        extraMdyChat(cv);
                    } else if ("topic".equals(table)) {
                        extraMdyTopic(cv);
                    }

                    // The cursor from the previous object is closed before the next query; finally
                    // closes the last one.
                    if (c != null) {
                        c.close();
                    }
                    // With no "index" the argument is the text "null", so the query finds nothing
                    // and the object is inserted.
                    c = db.query(table, new String[]{"_id"}, "my_index = ?", new String[]{String.valueOf(index)}, null, null, null);
                    if (c.moveToFirst()) {
                        updated++;
                        db.update(table, cv, "_id" + "=?", new String[]{c.getString(0)});
                    } else {
                        long id = db.insertOrThrow(table, null, cv);
                        if (id == -1) {
                            Log.w(TAG, "insert error:" + id);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            // failures are swallowed; the transaction is rolled back, so nothing counts
            updated = 0;
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }

        }

        return updated;
    }

    /**
     * Reshapes a chat row: sender_user_photo is dropped, and content, when it parses as a JSON
     * object, is replaced by readable text. A "chat" message is Base64-decoded; bad Base64 becomes
     * a JSONException that aborts the whole insert batch. An "askforleave" item becomes a one-line
     * summary, and any other type keeps the JSON text.
     */
    private static void extraMdyChat(ContentValues cv) throws JSONException {
        cv.remove("sender_user_photo");
        JSONObject content = null;
        try {
            content = new JSONObject(cv.getAsString("content"));
        } catch (JSONException e) {
            // content is not a JSON object, keep it unchanged
            return;
        }

        // A missing "type", "value" or "message" also throws JSONException to the caller.
        String type = content.getString("type");
        if ("chat".equals(type)) {
            JSONObject value = content.getJSONObject("value");
            String msg = value.getString("message");
            if (!TextUtils.isEmpty(msg)) {
                try {
                    msg = new String(Base64.decode(msg.getBytes(), Base64.DEFAULT));
                } catch (IllegalArgumentException e) {
                    throw new JSONException(e.getMessage());
                }
            }
            cv.put("content", msg);
            // The attachment is optional: a missing attachment or photourl is ignored, and the row
            // is stored without a photo.
            try {
                JSONObject attachment = value.getJSONObject("attachment");
                String photo_url = attachment.getString("photourl");
                if (!TextUtils.isEmpty(photo_url)) {
                    cv.put("photourl", photo_url);
                }
            } catch (JSONException e) {

            }
        } else if ("askforleave".equals(type)) {
            JSONObject value = content.getJSONObject("value");
            // optString yields an empty string for a missing field, so the summary is built even
            // when fields are absent.
            cv.put("content", String.format("%s请假：%s 至 %s，%s", value.optString("baby_name"),
                    value.optString("begintime"), value.optString("endtime"), value.optString("reason")));
        }
    }

    /**
     * Decodes the Base64 theme and trims it; on bad Base64 the original text is kept and still
     * trimmed. The four keys removed below are not written to the topic row.
     */
    private static void extraMdyTopic(ContentValues cv) throws JSONException {
        String theme = cv.getAsString("theme");
        if (!TextUtils.isEmpty(theme)) {
            try {
                theme = new String(Base64.decode(theme.getBytes(), Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            cv.put("theme", theme.trim());
        }
        cv.remove("modifytime");
        cv.remove("support_user_index");
        cv.remove("discuss");
        cv.remove("support");
    }

    /**
     * Uses the same decoding as the topic theme: discuss_content is Base64-decoded and trimmed,
     * and bad Base64 leaves the original text, trimmed.
     */
    private static void extraMdyDiscuss(ContentValues cv) throws JSONException {

        String discuss_content = cv.getAsString(Discuss.DISCUSS_CONTENT);
        if (!TextUtils.isEmpty(discuss_content)) {
            try {
                discuss_content = new String(Base64.decode(discuss_content.getBytes(), Base64.DEFAULT));
            } catch (IllegalArgumentException e) {

            }
            cv.put(Discuss.DISCUSS_CONTENT, discuss_content.trim());
        }

    }

    private static void extraMdyLike(ContentValues cv) {

    }

    /**
     * Renames index to my_index for camera rows and drops className; when index is absent,
     * my_index is stored as null.
     */
    public static void extraMdyCamera(ContentValues cv) {

        Integer index = cv.getAsInteger("index");
        cv.remove("index");
        cv.put("my_index", index);
        cv.remove("className");

    }

    /**
     * 把JSONObject对象转化为ContentValues对象。
     *
     * @param json
     * @param values
     * @throws org.json.JSONException
     */
    public static final void json2contentValue(JSONObject json,
                                               ContentValues values) throws JSONException {
        // Copies every key: strings, Integers and Floats keep their type, JSON null becomes SQL
        // NULL, and anything else is stored as its toString text. So a Long or Double becomes a
        // number string, true becomes "true", and a nested array such as [4,9] becomes JSON text
        // that extraMdyUserType later parses.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object obj = json.get(key);
            if (obj instanceof String) {
                values.put(key, (String) obj);
            } else if (obj instanceof Integer) {
                values.put(key, (Integer) obj);
            } else if (obj instanceof Float) {
                values.put(key, (Float) obj);
            } else if (obj == JSONObject.NULL) {
                values.putNull(key);
            } else {
                values.put(key, obj.toString());
            }
        }
    }

    /**
     * The one shared connection: set by initDB, cleared by uninitDB, and read by every static
     * helper through getDB.
     */
    private static SQLiteDatabase sDataBase;

    public static void initDB(Context ctx) {
        sDataBase = new BabyOnlineSQLiteOpenHelper(ctx).getWritableDatabase();
    }

    /**
     * Requires a prior initDB; afterwards getDB returns null until initDB runs again.
     */
    public static void uninitDB() {
        sDataBase.close();
        sDataBase = null;
    }

    public static SQLiteDatabase getDB() {
        return sDataBase;
    }


    public static String getTableName(Class clz) {
        Field[] fs = clz.getDeclaredFields();
        for (Field f : fs) {
            if (f.isAnnotationPresent(TableName.class)) {
                String name = f.getName();
                try {
                    return (String) f.get(null);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Keeps only keys that hasCol accepts, removing the rest through the key-set iterator while
     * walking it.
     */
    public static void fixCols(ContentValues cv, Class clz) {
        Set<String> keyset = cv.keySet();
        Iterator<String> it = keyset.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!hasCol(clz, key)) {
                it.remove();
            }
        }
    }

    private static final Map<Class,Set<String>> sColMaps = new HashMap<Class, Set<String>>();
    public static boolean hasCol(Class<?> clz, String col) {
        Set<String> cols = sColMaps.get(clz);
        if(cols == null) {
            cols = new HashSet<String>();
            Log.i(TAG, String.format("%s's col", clz.getSimpleName()));
            for (Field f : clz.getDeclaredFields()) {
                if (f.isAnnotationPresent(TableCol.class)) {
                    String name = f.getName();
                    try {
                        String strValue = (String) f.get(null);
                        Log.i(TAG, String.format("%s:%s", name, strValue));
                        cols.add(strValue);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            sColMaps.put(clz, cols);
        }
        return cols.contains(col);
    }
}
