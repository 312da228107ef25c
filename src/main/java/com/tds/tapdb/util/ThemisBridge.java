/*
 * Forwards device, player, debug and exception data to the optional class com.tds.themis.Themis,
 * reaching it only through reflection so callers work whether or not that class is on the
 * classpath. Each forwarding call checks the shared enabled flag, loads and caches the class in
 * themisClass on first use, looks up a static method by name and exact parameter types, invokes it
 * with a null receiver, and logs success or the exception message instead of throwing.
 * initThemisWithDevice runs initAll before it sets the device_id field. Fields are cleared by
 * setting them to an empty string.
 */
package com.tds.tapdb.util;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONObject;

import com.tds.tapdb.sdk.Region;

public class ThemisBridge {
    /**
     * Volatile, so a setEnabled call on one thread is seen by the others; it starts true, and
     * while false every method except setEnabled and isThemisAvailable returns at once.
     */
    private static volatile boolean enabled = true;
    /**
     * Stays null until a Class.forName succeeds, so a failed lookup is retried on the next call;
     * concurrent first calls can each load it, and each writes the same Class object.
     */
    private static volatile Class<?> themisClass;

    public static void initThemisWithDevice(Context context, String appId, Region region) {
        if (!enabled) {
            return;
        }
        // A null or empty appId skips both the init and the device_id field.
        if (!TextUtils.isEmpty(appId)) {
            initSdk(appId, region);
            ThemisBridge.addCustomField("device_id", DeviceHelper.getDeviceId(context));
        }
    }


    /**
     * Clearing writes an empty string, because addCustomField drops null values but passes empty
     * ones through.
     */
    public static void clearCustomField(String field) {
        if (!enabled) {
            return;
        }
        if (!TextUtils.isEmpty(field)) {
            addCustomField(field, "");
        }
    }


    public static void initSdk(String gameId, Region region) {
        if (!enabled) {
            return;
        }
        try {
            if (null == themisClass) {
                themisClass = Class.forName("com.tds.themis.Themis");
            }
            // getMethod needs the exact parameter types, primitive int included; a signature
            // mismatch throws NoSuchMethodException, which is caught and logged below.
            Method initMethod = themisClass.getMethod("initAll", String.class, int.class, String.class);
            // Only Region.CN picks the first host; any other region, null included, gets the
            // second.
            boolean cn = region == Region.CN;
            initMethod.invoke(null, cn ? "te.tapdb.net" : "te.tapdb.ap-sg.tapapis.com", 19100, gameId);
            TapLogger.log("invoke themis sdk success");
        } catch (Exception e) {
            TapLogger.log("invoke themis sdk [initAll] fail " + e.getMessage());
        }
    }

    public static void addCustomField(String key, String value) {
        if (!enabled) {
            return;
        }
        // An empty key is dropped, but an empty value is sent, which is how clearCustomField and
        // clearCustomFieldsFromJson erase a field.
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            if (null == themisClass) {
                themisClass = Class.forName("com.tds.themis.Themis");
            }
            Method method = themisClass.getMethod("addCustomField", String.class, String.class);
            method.invoke(null, key, value);
            TapLogger.log("invoke themis sdk [addCustomField] success : " + key);
        } catch (Exception e) {
            TapLogger.log("invoke themis sdk [addCustomField] fail " + e.getMessage());
        }
    }

    @Deprecated
    public static void reportUnityException(final String name, final String message, final String stackTrace, final int type, final boolean terminateApp) {
        if (!enabled) {
            return;
        }
        try {
            if (null == themisClass) {
                themisClass = Class.forName("com.tds.themis.Themis");
            }
            Method method = themisClass.getMethod("UnityReportException", String.class, String.class, String.class, int.class, boolean.class);
            method.invoke(null, name, message, stackTrace, type, terminateApp);
            TapLogger.log("invoke themis sdk [reportUnityException] success");
        } catch (Exception e) {
            TapLogger.log("invoke themis sdk [reportUnityException] fail " + e.getMessage());
        }
    }

    /**
     * terminateApp is passed through unchanged; whether the app ends is up to the invoked method.
     */
    public static void reportCustomException(final String name, final String message, final String stackTrace, final boolean terminateApp) {
        if (!enabled) {
            return;
        }
        try {
            if (null == themisClass) {
                themisClass = Class.forName("com.tds.themis.Themis");
            }
            Method method = themisClass.getMethod("ReportCustomException", String.class, String.class, String.class, boolean.class);
            method.invoke(null, name, message, stackTrace, terminateApp);
            TapLogger.log("invoke themis sdk [reportCustomException] success");
        } catch (Exception e) {
            TapLogger.log("invoke themis sdk [reportCustomException] fail " + e.getMessage());
        }
    }

    /**
     * 将 JsonObject 中的 key-value 设置给 Themis
     *
     * @param jsonObject jsonObject
     */
    public static void addCustomFieldsFromJson(JSONObject jsonObject) {
        if (!enabled) {
            return;
        }
        if (null == jsonObject) {
            return;
        }
        try {
            // The try wraps the whole loop, so an exception stops it midway: keys already sent
            // stay set and the remaining keys are skipped.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString turns non-string values such as numbers and booleans into their string
                // form before they are forwarded.
                String value = jsonObject.getString(key);
                addCustomField(key, value);
            }
        } catch (Exception exception) {
            TapLogger.log("addCustomFieldByJson fail error = " + exception.getMessage());
        }
    }

    /**
     * 将 JsonObject 中各 key 在 Themis 中的值重置为空
     *
     * @param jsonObject jsonObject
     */
    public static void clearCustomFieldsFromJson(JSONObject jsonObject) {
        if (!enabled) {
            return;
        }
        if (null == jsonObject) {
            return;
        }
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Only the keys are read; the values in the object are ignored.
                addCustomField(key, "");
            }
        } catch (Exception exception) {
            TapLogger.log("clearCustomFieldByJson fail error = " + exception.getMessage());
        }
    }

    /**
     * 设置是否启用 Themis 功能
     *
     * @param value true 启用, false 禁用
     */
    public static void setEnabled(boolean value) {
        // Not gated by the flag itself, so it can switch forwarding back on; fields already sent
        // are not undone when it is switched off.
        enabled = value;
    }

    /**
     * 设置是否启用 debug 模式
     *
     * @param isDebugMode true 启用, false 禁用
     */
    public static void enableDebugMode(boolean isDebugMode) {
        if (!enabled) {
            return;
        }
        try {
            if (null == themisClass) {
                themisClass = Class.forName("com.tds.themis.Themis");
            }
            Method method = themisClass.getMethod("EnableDebugMode", boolean.class);
            method.invoke(null, isDebugMode);
            TapLogger.log("invoke themis sdk [enableDebug] success");
        } catch (Exception e) {
            TapLogger.log("invoke themis sdk [enableDebug] fail " + e.getMessage());
        }
    }

    /**
     * Themis SDK 是否存在
     */
    public static boolean isThemisAvailable() {
        // Does not check the enabled flag, and a successful check also fills the cache used by the
        // forwarding methods.
        try {
            if (null == themisClass) {
                themisClass = Class.forName("com.tds.themis.Themis");
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 上传PlayerInfo信息
     * @param playerInfoJson  playerInfo 字符串
     */
    public static void setPlayerInfo(String playerInfoJson) {
        if (!enabled) {
            return;
        }
        // An empty string is skipped; any other text is sent as-is under the playerinfo key,
        // without parsing it as JSON.
        if (playerInfoJson.isEmpty()) {
            return;
        }
        ThemisBridge.addCustomField("playerinfo", playerInfoJson);
    }
}
