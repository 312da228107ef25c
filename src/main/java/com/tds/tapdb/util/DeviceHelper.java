/*
 * Keeps one device id per app install in a private SharedPreferences file; ThemisBridgeTest
 * expects it to reach Themis as device_id.
 */
package com.tds.tapdb.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识工具类
 */
public class DeviceHelper {

    private static final String PREFS_NAME = "tapdb_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A random UUID made on the first call and kept in SharedPreferences, so it stays the same for
     * this app install.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        // The method is synchronized, so two racing first calls in this process can't each store a
        // different UUID.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes to disk before returning, so the id is stored before any caller sees
            // it.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
