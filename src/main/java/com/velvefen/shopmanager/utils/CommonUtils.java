/*
 * Static helpers for logging, device and build descriptions, time stamps, and checks on URLs,
 * running services and Wi-Fi. Several reach the process context through MyApplication.getInstance,
 * so they only work after the application has been created.
 */
package com.velvefen.shopmanager.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velvefen.shopmanager.BuildConfig;
import com.velvefen.shopmanager.R;
import com.velvefen.shopmanager.app.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    private static final String TAG = "shopmanager";

    public static void tag(String msg) {
        Log.i(TAG, msg);
    }

    public static void tag(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static String getPhoneVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getAppFlag() {
        return BuildConfig.FLAVOR;
    }

    public static String getAppInfo() {
        // Formats as application ID, a space, the version name, then the version code in
        // parentheses.
        return BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")";
    }

    public static String getTime() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which cannot be used from
        // several threads at once.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    // yyyy-MM-dd，删除非当天日志时比较
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // url是否在首页(url_index、url_index_http)所在的站点，网页存储只对它开放
    public static boolean isIndexHost(Context context, String url) {
        // A null URL, or one without a host such as a relative path, yields false.
        String host = url == null ? null : Uri.parse(url).getHost();
        // The host comparison ignores case and checks the hosts of both index URLs, so either
        // scheme's site matches.
        return host != null && (host.equalsIgnoreCase(Uri.parse(context.getString(R.string.url_index)).getHost())
                || host.equalsIgnoreCase(Uri.parse(context.getString(R.string.url_index_http)).getHost()));
    }

    public static boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) MyApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Matches the fully qualified class name, so callers pass a value like
            // KeepAliveService.class.getName().
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    // wifi关闭时打开
    public static void startWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Only enables Wi-Fi when it is off; if it is already on, nothing is called.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }
}
