/*
 * Receives callbacks from the Alibaba push SDK, logs each notification and plays a sound chosen by
 * its event type. onNotification saves a LogEvent record, then maps the "event" extra to a raw
 * sound resource and passes it to playSendSound. playSendSound keeps one static Ringtone across
 * calls, so a new sound stops the one before it. onNotificationOpened opens the main screen and
 * stops that shared ringtone if it is still playing. The remaining callbacks do nothing.
 */
package com.velvefen.shopmanager.aliyunPush;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.velvefen.shopmanager.R;
import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.MainX5Activity;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.model.LogEvent;
import com.velvefen.shopmanager.utils.CommonUtils;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

import java.util.Map;

public class AliyunMessageReceiver extends MessageReceiver {

    /**
     * Shared by every receiver instance and read by both playSendSound and onNotificationOpened;
     * it is null until the first sound is built.
     */
    public static Ringtone mRingtone;

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        CommonUtils.tag(
                "AliyunMessageReceiver",
                "Receive notification, " + "title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
        // Logging errors are swallowed so that the sound step below still runs if building or
        // saving the record throws.
        try {
            LogEvent event = new LogEvent();
            event.setPhoneVersion(CommonUtils.getPhoneVersion());
            event.setAppFlag(CommonUtils.getAppFlag());
            event.setAppInfo(CommonUtils.getAppInfo());
            event.setUserTel(MyApplication.userTel);
            event.setTopics(MyApplication.alias);
            event.setEvent("AliyunPush.onNotification:\t" + "Receive notification, " + "title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
            event.setTime(CommonUtils.getTime());
            event.setDate(CommonUtils.getDate());
            event.save();
        } catch (Exception e) {
            // ignore
        }


        String event = extraMap.get("event");

        // notifications without an event type play no sound
        if (event == null) {
            return;
        }

        // Each known event code picks its own raw resource; a code not listed here falls through
        // and plays nothing, as a missing event does.
        switch (event) {
            case "ORDER_P":
                playSendSound(context,R.raw.tfincomingorder);
                break;

            case "ORDER_C":
                playSendSound(context,R.raw.order_c);
                break;

            case "ORDER_CONSUME":
                playSendSound(context,R.raw.order_consume);
                break;

            case "ORDER_N_O":
                playSendSound(context,R.raw.order_n_o);
                break;

            case "ORDER_AUTO_O":
                playSendSound(context,R.raw.order_auto_o);
                break;

            case "ORDER_P_T":
                playSendSound(context,R.raw.order_p_t);
                break;

            case "ORDER_AUTO_T":
                playSendSound(context,R.raw.order_auto_t);
                break;

            case "ORDER_P_O":
                playSendSound(context,R.raw.order_p_o);
                break;

            case "ORDER_C_T":
                playSendSound(context,R.raw.order_c_t);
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

            case "ORDER_APPLY_CANCEL_WARN":
                playSendSound(context, R.raw.order_apply_cancel_warn);
                break;

            case "ORDER_APPLY_CANCEL_WARN_THREE":
                playSendSound(context, R.raw.order_apply_cancel_warn_three);
                break;
        }
    }

    /**
     * Plays the raw resource with id alarm unless the "notification_sound" preference is false. A
     * ringtone left from an earlier call is stopped and dropped first, so a new event cuts off the
     * previous sound instead of overlapping it.
     */
    public synchronized void playSendSound(Context context, int alarm) {

        if (!SharedPreferenceUtil.getBoolean("notification_sound")) {
            return;
        }
        if (mRingtone == null) {
            Uri ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.getPackageName()+"/"+alarm);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri);
        } else {
            // Stopping before replacing matters because the old Ringtone would otherwise keep
            // playing with no reference left to stop it.
            mRingtone.stop();
            mRingtone = null;
            Uri ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.getPackageName()+"/"+alarm);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri);
        }

        // Only starts playback if the ringtone is not already playing.
        if (!mRingtone.isPlaying()){
            mRingtone.play();
        }
    }

    /**
     * Custom messages are ignored; only notifications produce log records and sounds.
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
    }

    @Override
    protected void onNotificationOpened(Context context, String s, String s1, String s2) {

        // Android O (API 26) and later open MainNoX5Activity; older versions open MainX5Activity.
        Class homeClass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class;

        Intent mainIntent = new Intent(context,homeClass);
        // The flags are distinct bits, so adding them equals OR-ing them. NEW_TASK allows the
        // start from this receiver callback, and CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance of the screen instead of stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mainIntent);

        // Opening a notification silences the alert sound; the null check covers the case where no
        // sound has been built yet, such as when sound is turned off.
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String s, String s1, String s2) {

    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String s, String s1, Map<String, String> map, int i, String s2, String s3) {

    }

    @Override
    protected void onNotificationRemoved(Context context, String s) {

    }
}
