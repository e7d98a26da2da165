/*
 * Stand-in for the Getui SDK's GTIntentService (com.igexin.sdk): Getui's servers and SDK can't be
 * had here, so a push reaches the app as an intent started at this service, whose String extra
 * "type" names the callback:
 *   message  byte[] extra "payload";  client_id  extra "client_id";  online  boolean extra "online"
 *   pid  int extra "pid";  command  int extra "action" (10010 bind, 10011 unbind alias), extra "code"
 *   notification_arrived, notification_clicked  extras "title", "content"
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

public abstract class GTIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            dispatch(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void dispatch(Intent intent) {
        GTNotificationMessage notification = new GTNotificationMessage(intent.getStringExtra("title"),
                intent.getStringExtra("content"));
        switch (String.valueOf(intent.getStringExtra("type"))) {
            case "message":
                onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra("payload")));
                break;
            case "client_id":
                onReceiveClientId(this, intent.getStringExtra("client_id"));
                break;
            case "online":
                onReceiveOnlineState(this, intent.getBooleanExtra("online", false));
                break;
            case "pid":
                onReceiveServicePid(this, intent.getIntExtra("pid", 0));
                break;
            case "command":
                int action = intent.getIntExtra("action", 0);
                String code = intent.getStringExtra("code");
                onReceiveCommandResult(this, action == 10010 ? new BindAliasCmdMessage(code)
                        : action == 10011 ? new UnBindAliasCmdMessage(code) : new GTCmdMessage(action));
                break;
            case "notification_arrived":
                onNotificationMessageArrived(this, notification);
                break;
            case "notification_clicked":
                onNotificationMessageClicked(this, notification);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
