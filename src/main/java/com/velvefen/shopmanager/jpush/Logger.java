/*
 * Static wrappers around android.util.Log that pass a tag and message through at verbose, debug,
 * error, warn or info level, but only when the compile-time switch below allows it.
 */
package com.velvefen.shopmanager.jpush;

import android.util.Log;

public class Logger {
    /**
     * While this constant is false, every wrapper in this class does nothing and no Log call is
     * made.
     */
    private final static boolean LOG_ENABLE = false;
    // 是否开启LOG

    public static void v(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.i(tag, msg);
        }
    }
}
