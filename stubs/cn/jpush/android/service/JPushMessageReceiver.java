/*
 * Stand-in for the JPush SDK's JPushMessageReceiver (cn.jpush.android.service): JPush's servers and
 * SDK can't be had here, so a push reaches the app as the broadcast ACTION, whose String extra
 * "type" names the callback:
 *   notification_arrived, notification_opened, notification_dismiss  extra "extras" (JSON)
 *   message  extra "message";  command  extras "cmd", "error_code"
 *   register  extra "registration_id";  connected  boolean extra "connected"
 *   alias, tags, check_tag, mobile_number  extras "sequence", "error_code", "alias", "tags" (String[])
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = String.valueOf(intent.getStringExtra("type"));
        NotificationMessage notification = new NotificationMessage();
        notification.notificationExtras = intent.getStringExtra("extras");
        // Built before the switch for every type, so the alias, tags, check_tag and mobile_number
        // callbacks all read the same extras; an absent sequence or error_code reads as 0.
        JPushMessage result = new JPushMessage(intent.getIntExtra("sequence", 0), intent.getIntExtra("error_code", 0),
                intent.getStringExtra("alias"), intent.getStringArrayExtra("tags"));
        // A type that matches no case calls no callback and the broadcast is dropped; so does an
        // absent type, which String.valueOf turns into "null".
        switch (type) {
            case "notification_arrived":
                onNotifyMessageArrived(context, notification);
                break;
            case "notification_opened":
                onNotifyMessageOpened(context, notification);
                break;
            case "notification_dismiss":
                onNotifyMessageDismiss(context, notification);
                break;
            case "message":
                CustomMessage message = new CustomMessage();
                message.message = intent.getStringExtra("message");
                onMessage(context, message);
                break;
            case "command":
                CmdMessage command = new CmdMessage();
                command.cmd = intent.getIntExtra("cmd", 0);
                command.errorCode = intent.getIntExtra("error_code", 0);
                onCommandResult(context, command);
                break;
            case "register":
                onRegister(context, intent.getStringExtra("registration_id"));
                break;
            case "connected":
                onConnected(context, intent.getBooleanExtra("connected", false));
                break;
            case "alias":
                onAliasOperatorResult(context, result);
                break;
            case "tags":
                onTagOperatorResult(context, result);
                break;
            case "check_tag":
                onCheckTagOperatorResult(context, result);
                break;
            case "mobile_number":
                onMobileNumberOperatorResult(context, result);
                break;
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
