/*
 * Logs TapDB messages at debug level and throwables at error level with their stack trace, under
 * one tag.
 */
package com.tds.tapdb.util;

import android.util.Log;

/**
 * TapDB 日志工具类
 */
public class TapLogger {

    private static final String TAG = "TapDB";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
