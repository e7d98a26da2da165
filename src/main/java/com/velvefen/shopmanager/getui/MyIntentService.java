/*
 * Receives push callbacks from the Getui SDK, and most of them only write a trace through
 * CommonUtils.tag. Transparent messages follow the main path: the payload is parsed as JSON,
 * logged to a saved LogEvent, and mapped through its custom_content event code to a raw sound. The
 * parsed object is then handed to MyApplication.sendMessage as the obj of an android.os.Message.
 * Playback goes through one static Ringtone shared by every instance, and playSendSound replaces
 * it on each call that passes the sound preference check.
 */
package com.velvefen.shopmanager.getui;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;
import com.velvefen.shopmanager.R;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.model.LogEvent;
import com.velvefen.shopmanager.utils.CommonUtils;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class MyIntentService extends GTIntentService {

    /**
     * Static so that a new sound can stop whatever an earlier message started. It stays null until
     * playSendSound first gets past its preference check.
     */
    public static Ringtone mRingtone;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        CommonUtils.tag("onReceiveServicePid" + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload is decoded with the platform default charset and must be a JSON object; its
        // custom_content object's event string picks the sound.
        final byte[] payload = msg.getPayload();
        final String data = new String(payload);

        JSONObject pushMessage = JSON.parseObject(data);
        CommonUtils.tag("onReceiveMessageData" + pushMessage.toJSONString());

        // Logging is best-effort: any exception while building or saving the LogEvent is
        // swallowed, so the sound and dispatch below still run.
        try {
            LogEvent logEvent = new LogEvent();
            logEvent.setDeviceId(CommonUtils.getDeviceId());
            logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
            logEvent.setAppFlag(CommonUtils.getAppFlag());
            logEvent.setAppInfo(CommonUtils.getAppInfo());
            logEvent.setUserTel(MyApplication.userTel);
            logEvent.setTopics(MyApplication.alias);

            // The event text is the callback name, a tab, and then the payload decoded a second
            // time rather than reusing data.
            logEvent.setEvent("GTIntentService.onReceiveMessageData:\t" + new String(msg.getPayload()));
            logEvent.setTime(CommonUtils.getTime());
            logEvent.setDate(CommonUtils.getDate());
            // The JPush registration ID is recorded as well, so each log entry carries both push
            // identities of the device.
            logEvent.setRegistrationID(JPushInterface.getRegistrationID(context));

            logEvent.save();
        } catch (Exception e) { }
        JSONObject customContent = pushMessage.getJSONObject("custom_content");
        // A missing custom_content object and a missing event key both give null. For example,
        // {"custom_content":{}} yields null, which the switch turns into "" and sends to the
        // default case.
        String voiceType = customContent == null ? null : customContent.getString("event");
        // Each known event code picks its own raw sound; an unknown or missing code plays nothing
        // but the message is still dispatched.
        switch (voiceType == null ? "" : voiceType) {
            case "ORDER_P":
                playSendSound(context, R.raw.tfincomingorder);
                break;
            case "ORDER_C":
                playSendSound(context, R.raw.order_c);
                break;
            case "ORDER_CONSUME":
                playSendSound(context, R.raw.order_consume);
                break;
            case "ORDER_N_O":
                playSendSound(context, R.raw.order_n_o);
                break;
            case "ORDER_AUTO_O":
                playSendSound(context, R.raw.order_auto_o);
                break;
            case "ORDER_P_T":
                playSendSound(context, R.raw.order_p_t);
                break;
            case "ORDER_AUTO_T":
                playSendSound(context, R.raw.order_auto_t);
                break;
            case "ORDER_P_O":
                playSendSound(context, R.raw.order_p_o);
                break;
            case "ORDER_C_T":
                playSendSound(context, R.raw.order_c_t);
                break;
            case "NEW_CHAT":
                playSendSound(context, R.raw.new_chat);
                break;
            case "OVERTIME_CHAT":
                playSendSound(context, R.raw.overtime_chat);
                break;
            case "ORDER_APPLY_CANCEL":
                playSendSound(context, R.raw.order_apply_cancel);
                break;
            case "ORDER_APPLY_CANCEL_THREE":
                playSendSound(context, R.raw.order_apply_cancel_three);
                break;
            default:
                break;
        }
        // Dispatch happens for every event code, after playback has been requested, so the
        // receiver gets the same parsed object that chose the sound.
        Message message = new Message();
        message.obj = pushMessage;
        MyApplication.sendMessage(message);

    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        CommonUtils.tag("onReceiveClientId -> " + "clientid = "
                + clientid);
    }


    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        CommonUtils.tag("onReceiveOnlineState" + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        // 10010: 绑定别名结果
        if (cmdMessage.getAction() == 10010) {
            // The cast relies on action 10010 arriving as a BindAliasCmdMessage. Only this code
            // and 10011 are handled, and every other command result is ignored.
            CommonUtils.tag("onReceiveCommandResult BIND_ALIAS_RESULT\t"
                    + ((BindAliasCmdMessage) cmdMessage).getCode());
        }
        // 10011: 解绑别名结果
        if (cmdMessage.getAction() == 10011) {
            // The cast relies on action 10011 arriving as an UnBindAliasCmdMessage.
            CommonUtils.tag("onReceiveCommandResult UNBIND_ALIAS_RESULT\t"
                    + ((UnBindAliasCmdMessage) cmdMessage).getCode());
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

        // Notification callbacks only trace the title and content; unlike transparent messages,
        // they play no sound and dispatch nothing.
        String title = msg.getTitle();
        String content = msg.getContent();
        CommonUtils.tag("onNotificationMessageArrived" + "\ttitle:--->"
                + title + "\ncontent:--->" + content);
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

        String title = msg.getTitle();
        String content = msg.getContent();
        CommonUtils.tag("onNotificationMessageClicked" + "\ttitle:--->"
                + title + "\ncontent:--->" + content);
    }

    /**
     * Plays a packaged raw sound unless the notification_sound preference is false. Each call that
     * plays builds a fresh ringtone from an android.resource URI made of the package name and the
     * resource id. Any ringtone already held is stopped first, so a new message cuts off the
     * previous sound instead of overlapping it.
     */
    public synchronized void playSendSound(Context context, int voice) {
        boolean playSound = SharedPreferenceUtil.getBoolean("notification_sound");
        // Returning here leaves a sound that is already playing untouched.
        if (!playSound) return;
        if (mRingtone == null) {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + voice);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        } else {
            // Stopping the old ringtone before dropping the reference keeps it from playing on
            // after it is replaced.
            mRingtone.stop();
            mRingtone = null;
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + voice);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        }
        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }
}
