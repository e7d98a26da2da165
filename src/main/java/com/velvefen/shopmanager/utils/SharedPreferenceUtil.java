/*
 * Reads and writes one private preferences file named "shopmanager" through the application
 * instance. Writes use apply, so they are saved in the background without blocking the caller.
 */
package com.velvefen.shopmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvefen.shopmanager.app.MyApplication;

public class SharedPreferenceUtil {

    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences("shopmanager", Context.MODE_PRIVATE);
    }

    // 开关类设置(如notification_sound)未关闭前都是打开的
    public static boolean getBoolean(String key) {
        return sp().getBoolean(key, true);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return sp().getString(key, "");
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void clear() {
        // Removes every key, so switch settings such as notification_sound read as true again.
        sp().edit().clear().apply();
    }
}
