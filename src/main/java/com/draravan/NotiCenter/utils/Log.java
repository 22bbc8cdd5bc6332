package com.draravan.NotiCenter.utils;

/**
 * DEBUG is a compile-time constant, so with it false every method body is empty and nothing
 * reaches android.util.Log.
 */
public class Log {
    // Log class for adding debug mode feature
    // Using debugging the app, make DEBUG to true value
    public final static boolean DEBUG = true;

    public static void i(String tag, String str) {
        if (DEBUG) {
            android.util.Log.i(tag, str);
        }
    }

    public static void e(String tag, String str) {
        if (DEBUG) {
            android.util.Log.e(tag, str);
        }
    }

    public static void d(String tag, String str) {
        if (DEBUG) {
            android.util.Log.d(tag, str);
        }
    }

    public static void w(String tag, String str) {
        if (DEBUG) {
            android.util.Log.w(tag, str);
        }
    }

}
