/*
 * Writes info and error messages to Logcat under the "galrovex" tag unless the caller gives
 * another tag.
 */
package cn.galrovex.basic.utils;

import android.util.Log;

/**
 * SDK日志
 */
public class LogAgent {
    private static final String TAG = "galrovex";

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        // Concatenating with "" turns a null message into the text "null".
        Log.i(tag, "" + msg);
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, "" + msg);
    }
}
