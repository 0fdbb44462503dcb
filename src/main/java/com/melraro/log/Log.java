/*
 * A thin wrapper over android.util.Log. The d, i, w and e methods pass the tag and message
 * straight through and return its result. println logs under the fixed tag: a message at info
 * level, or a Throwable at warn level.
 */
package com.melraro.log;

/** The media engine's log: android.util.Log under the same calls, and println without a tag. */
public class Log {

    private static final String TAG = "melraro";

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int println(String msg) {
        return android.util.Log.i(TAG, msg);
    }

    public static int println(Throwable tr) {
        return android.util.Log.w(TAG, tr);
    }
}
