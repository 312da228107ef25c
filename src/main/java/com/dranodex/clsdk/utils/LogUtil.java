/*
 * Writes info and error lines to Logcat under one tag; String.valueOf turns a null message into
 * "null".
 */
package com.dranodex.clsdk.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "CLSDK";

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
