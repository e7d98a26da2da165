/*
 * Stand-in for the Aliyun push SDK's CloudPushService (com.alibaba.sdk.android.push): Aliyun's push
 * server can't be had here, so the device id and the bound tags are kept on the device.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Answers each call at once, on the caller's thread and before the method returns, where the
 * Aliyun SDK answers later, once its server has replied.
 */
public class CloudPushService {

    private SharedPreferences preferences;

    public void register(Context context, CommonCallback callback) {
        preferences = context.getSharedPreferences("aliyun_push", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("device_id", deviceId).apply();
        }
        callback.onSuccess(deviceId);
    }

    /** Target 1 is this device, the only target kept here. */
    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        // The alias argument is ignored; Aliyun uses it only for target 3, which is refused here.
        changeTags(target, tags, true, callback);
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        changeTags(target, tags, false, callback);
    }

    /** Answers the bound tags, comma separated. */
    public void listTags(int target, CommonCallback callback) {
        if (refused(target, callback)) {
            return;
        }
        callback.onSuccess(TextUtils.join(",", preferences.getStringSet("tags", new LinkedHashSet<>())));
    }

    private void changeTags(int target, String[] tags, boolean bind, CommonCallback callback) {
        if (refused(target, callback)) {
            return;
        }
        Set<String> bound = new LinkedHashSet<>(preferences.getStringSet("tags", new LinkedHashSet<>()));
        if (bind) {
            bound.addAll(Arrays.asList(tags));
        } else {
            bound.removeAll(Arrays.asList(tags));
        }
        preferences.edit().putStringSet("tags", bound).apply();
        callback.onSuccess(TextUtils.join(",", tags));
    }

    private boolean refused(int target, CommonCallback callback) {
        if (preferences == null) {
            callback.onFailed("NOT_REGISTERED", "register first");
            return true;
        }
        if (target != 1) {
            callback.onFailed("UNSUPPORTED_TARGET", "target " + target);
            return true;
        }
        return false;
    }
}
