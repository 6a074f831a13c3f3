/*
 * Wraps one private SharedPreferences file named cartools behind static getters and writers. init
 * must run first; until then sPreferences is null and every other method throws
 * NullPointerException.
 */
package com.prilalio.cartools.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用偏好设置的读写
 */
public class PreferenceUtil {

    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("cartools", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return sPreferences.getString(key, def);
    }

    public static int getInt(String key, int def) {
        return sPreferences.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return sPreferences.getLong(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return sPreferences.getBoolean(key, def);
    }

    public static void commitString(String key, String value) {
        // commit writes synchronously, so the value is persisted by the time the method returns.
        sPreferences.edit().putString(key, value).commit();
    }

    public static void commitInt(String key, int value) {
        sPreferences.edit().putInt(key, value).commit();
    }

    public static void commitLong(String key, long value) {
        sPreferences.edit().putLong(key, value).commit();
    }

    public static void commitBoolean(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).commit();
    }

    public static void removeAll() {
        // Clears every key in the file, not only those written through this class.
        sPreferences.edit().clear().commit();
    }
}
