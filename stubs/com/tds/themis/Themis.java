/*
 * Keeps init settings and custom fields in static memory and logs each call under the tag
 * "Themis"; stackTrace, type and terminateApp never reach the log.
 */
package com.tds.themis;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Themis crash-report SDK, which ThemisBridge reaches by reflection and which
 * can't be had here. It keeps its settings and custom fields in memory and writes each report as
 * one log line under the tag "Themis" instead of sending it.
 */
public class Themis {

    private static final String TAG = "Themis";

    private static final Map<String, String> FIELDS = new LinkedHashMap<>();
    private static String host;
    private static int port;
    private static String gameId;

    public static synchronized void initAll(String host, int port, String gameId) {
        Themis.host = host;
        Themis.port = port;
        Themis.gameId = gameId;
        Log.i(TAG, "initAll host=" + host + " port=" + port + " gameId=" + gameId);
    }

    public static synchronized void addCustomField(String key, String value) {
        if (value.isEmpty()) {
            FIELDS.remove(key);
        } else {
            FIELDS.put(key, value);
        }
    }

    public static synchronized void UnityReportException(String name, String message, String stackTrace, int type, boolean terminateApp) {
        report("UnityReportException", name, message);
    }

    public static synchronized void ReportCustomException(String name, String message, String stackTrace, boolean terminateApp) {
        report("ReportCustomException", name, message);
    }

    public static synchronized void EnableDebugMode(boolean enable) {
        Log.i(TAG, "EnableDebugMode " + enable);
    }

    private static void report(String kind, String name, String message) {
        Log.i(TAG, kind + " to " + host + ":" + port + " game=" + gameId + " name=" + name
                + " message=" + message + " fields=" + FIELDS);
    }
}
