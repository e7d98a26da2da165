/*
 * Stand-in for the Aliyun push SDK's MessageReceiver (com.alibaba.sdk.android.push): Aliyun's push
 * server and SDK can't be had here, so a push reaches the app as the broadcast ACTION, whose String
 * extra "type" names the callback: notification, opened, no_action, in_app, removed, message.
 * Extras: "title", "summary", "extras" (a JSON object of strings), "message_id".
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the abstract handlers straight from a plain broadcast's extras in onReceive, where the
 * Aliyun SDK calls them for pushes from its own channel.
 */
public abstract class MessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.alibaba.sdk.android.push.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extras = intent.getStringExtra("extras");
        Map<String, String> extraMap = new HashMap<>();
        if (extras != null) {
            JSON.parseObject(extras).forEach((key, value) -> extraMap.put(key, String.valueOf(value)));
        }
        switch (String.valueOf(intent.getStringExtra("type"))) {
            case "notification":
                onNotification(context, title, summary, extraMap);
                break;
            case "opened":
                onNotificationOpened(context, title, summary, extras);
                break;
            case "no_action":
                onNotificationClickedWithNoAction(context, title, summary, extras);
                break;
            case "in_app":
                // Here openType is always 0 and openActivity and openUrl are always null, whereas
                // Aliyun passes the push's own open settings.
                onNotificationReceivedInApp(context, title, summary, extraMap, 0, null, null);
                break;
            case "removed":
                onNotificationRemoved(context, intent.getStringExtra("message_id"));
                break;
            case "message":
                onMessage(context, new CPushMessage(title, summary));
                break;
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage cPushMessage);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
                                                        Map<String, String> extraMap, int openType,
                                                        String openActivity, String openUrl);

    protected abstract void onNotificationRemoved(Context context, String messageId);
}
