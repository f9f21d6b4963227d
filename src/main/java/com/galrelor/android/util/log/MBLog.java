package com.galrelor.android.util.log;

import android.util.Log;

/**
 * Logging front for the shared request classes.
 */
public class MBLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
