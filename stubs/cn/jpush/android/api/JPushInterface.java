/*
 * Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api): JPush's servers and SDK can't
 * be had here. The registration id, alias and tags are kept on the device, and each alias or tag
 * operation answers through the app's JPushMessageReceiver, as a broadcast.
 */
package cn.jpush.android.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Asks for the notification permission, which Android 13 and up grant at run time. */
    public static void requestPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context instanceof Activity
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            preferences.edit().putString("registration_id", id).apply();
        }
        return id;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        preferences(context).edit().putString("alias", alias).apply();
        context.sendBroadcast(answer(context, "alias", sequence).putExtra("alias", alias));
    }

    public static void deleteAlias(Context context, int sequence) {
        preferences(context).edit().remove("alias").apply();
        context.sendBroadcast(answer(context, "alias", sequence));
    }

    public static void cleanTags(Context context, int sequence) {
        preferences(context).edit().remove("tags").apply();
        context.sendBroadcast(answer(context, "tags", sequence).putExtra("tags", new String[0]));
    }

    private static Intent answer(Context context, String type, int sequence) {
        if (debugMode) {
            Log.d("JPush", type + " operation " + sequence);
        }
        return new Intent(JPushMessageReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("sequence", sequence).putExtra("error_code", 0);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
