/*
 * Handles JPush callbacks for the app. Every callback is written to Log, and opened, arrived,
 * register and connected events are also saved as LogEvent records tagged with device, app, user
 * and alias details. When a notification arrives, its extras JSON is parsed and the "event" value
 * picks a raw sound for playSendSound. playSendSound keeps one static Ringtone, so each new sound
 * replaces the previous one, and opening a notification stops it. checkPushTimeout runs on a
 * background pool: it compares the time from a remote HTTP Date header with pay_time and posts a
 * report when the gap exceeds 300 seconds.
 */
package com.velvefen.shopmanager.jpush;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvefen.shopmanager.R;
import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.MainX5Activity;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.constance.Constance;
import com.velvefen.shopmanager.model.LogEvent;
import com.velvefen.shopmanager.utils.CommonUtils;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;
import com.velvefen.shopmanager.utils.ThreadManager;
import com.zhy.http.okhttp.OkHttpUtils;

import java.net.URL;
import java.net.URLConnection;

public class PushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";
    /**
     * Shared by all receiver instances and methods. playSendSound replaces it for each new sound
     * and onNotifyMessageOpened stops it, so only one alert sound is tracked at a time.
     */
    public static Ringtone mRingtone = null;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.e(TAG, "[onMessage] " + customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.e(TAG, "[onNotifyMessageOpened] " + notificationMessage);

        // Builds the open record and saves it before the activity is launched, so the record is
        // written even if startActivity throws.
        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.alias);
        logEvent.setEvent("PushMessageReceiver.onNotifyMessageOpened");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();

        // On Android 8.0 (API 26) and later MainNoX5Activity is opened; on older versions
        // MainX5Activity is opened.
        Intent intent = new Intent(context,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);
        // NEW_TASK is needed because the receiver's context is not an activity. CLEAR_TOP with
        // SINGLE_TOP brings an existing instance to the front instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Opening the notification silences the alert that its arrival started, if that sound is
        // still playing.
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        Log.e(TAG, "[onNotifyMessageArrived] " + notificationMessage);
        String extras = notificationMessage.notificationExtras;
        // Logging errors are swallowed here so that a failed save never blocks the timeout check
        // or the sound below.
        try {
            LogEvent logEvent = new LogEvent();
            logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
            logEvent.setAppFlag(CommonUtils.getAppFlag());
            logEvent.setAppInfo(CommonUtils.getAppInfo());
            logEvent.setUserTel(MyApplication.userTel);
            logEvent.setTopics(MyApplication.alias);
            logEvent.setEvent("PushMessageReceiver.onNotifyMessageArrived:\t" + extras);
            logEvent.setTime(CommonUtils.getTime());
            logEvent.setDate(CommonUtils.getDate());
            logEvent.save();
        } catch (Exception ex) {
        }
        // Empty extras are read as an empty object; a push without an "event" plays no sound.
        JSONObject extrasJson = JSON.parseObject(extras);
        if (extrasJson == null) {
            extrasJson = new JSONObject();
        }
        // Missing keys give null, and both values are passed on without checks; a null orderId
        // only matters if a report is posted.
        String event = extrasJson.getString("event");
        String orderId = extrasJson.getString("order_id");

        try {
            // getLongValue gives 0 when pay_time is absent, and checkPushTimeout then returns at
            // once. Any exception while reading these fields or scheduling the check is printed
            // and does not stop the sound.
            checkPushTimeout(extrasJson.getString("push_time"), extrasJson.getLongValue("pay_time"), orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A switch on a null String throws NullPointerException, so null is mapped to the empty
        // string. Unrecognised values match no case.
        switch (event == null ? "" : event) {
            // Each case maps one event code to its own raw sound resource. Adding a new event
            // needs both a case here and a matching file in res/raw.
            case "ORDER_P":
                // 有人支付了
                playSendSound(context, R.raw.tfincomingorder);
                break;
            case "ORDER_C":
                playSendSound(context, R.raw.order_c);
                break;
            // 有消费订单
            case "ORDER_CONSUME":
                playSendSound(context, R.raw.order_consume);
                break;

            // 有新订单，请立即接单
            case "ORDER_N_O":
                playSendSound(context, R.raw.order_n_o);
                break;

            // 有∞分钟没接单的订单，请立即接单
            case "ORDER_AUTO_O":
                playSendSound(context, R.raw.order_auto_o);
                break;

            // ∞分钟没发货的订单
            case "ORDER_P_T":
                playSendSound(context, R.raw.order_p_t);
                break;

            // 有∞分钟没核销的订单
            case "ORDER_AUTO_T":
                playSendSound(context, R.raw.order_auto_t);
                break;

            // 有∞分钟没接单的订单，系统将自动退款
            case "ORDER_P_O":
                playSendSound(context, R.raw.order_p_o);
                break;

            // ∞分钟内取消的订单，退款失败！系统将自动重试三次
            case "ORDER_C_T":
                playSendSound(context, R.raw.order_c_t);
                break;
            // 有新消息
            case "NEW_CHAT":
                playSendSound(context, R.raw.new_chat);
                break;
            // x分钟内未回复
            case "OVERTIME_CHAT":
                playSendSound(context, R.raw.overtime_chat);
                break;
            //有买家申请退款
            case "ORDER_APPLY_CANCEL":
                playSendSound(context, R.raw.order_apply_cancel);
                break;
            //有x个买家申请退款
            case "ORDER_APPLY_CANCEL_THREE":
                playSendSound(context, R.raw.order_apply_cancel_three);
                break;
            //有买家15min内申请退款，请立即处理
            case "ORDER_APPLY_CANCEL_WARN":
                playSendSound(context, R.raw.order_apply_cancel_warn);
                break;
            //有买家申请退款，请在15分钟内处理
            case "ORDER_APPLY_CANCEL_WARN_THREE":
                playSendSound(context, R.raw.order_apply_cancel_warn_three);
                break;
        }
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + notificationMessage);
    }

    @Override
    public void onRegister(Context context, String s) {
        Log.e(TAG, "[onRegister] " + s);

        // The registration id s is appended to the event text. Unlike the arrival handler, this
        // save is not wrapped in a try block.
        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.alias);

        logEvent.setEvent("PushMessageReceiver.onRegister:\t" + s);
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        Log.e(TAG, "[onConnected] " + connected);

        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.alias);

        // Each connection-state change is saved as its own record with the boolean appended, for
        // example "PushMessageReceiver.onConnected:\ttrue".
        logEvent.setEvent("PushMessageReceiver.onConnected:\t" + connected);
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onTagOperatorResult] " + jPushMessage);

        // The shared TagAliasOperatorHelper singleton gets the tag result first, and the base
        // class handler runs after it.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onCheckTagOperatorResult] " + jPushMessage);

        // Same order as the tag result: the helper first, then the base class.
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onAliasOperatorResult] " + jPushMessage);

        // Alias results reach the helper before the base class, as the tag results do.
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onMobileNumberOperatorResult] " + jPushMessage);

        // Mobile-number results follow the same helper-then-super order.
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    /**
     * Plays raw resource id as a ringtone only when the "notification_sound" preference is on. The
     * method is synchronized on this receiver instance, so two calls on the same instance cannot
     * interleave their stop and replace steps.
     */
    public synchronized void playSendSound(Context context, int id) {

        if (!SharedPreferenceUtil.getBoolean("notification_sound")) {
            return;
        }

        if (mRingtone == null) {
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + context.getPackageName() + "/" + id);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        } else {
            // Stops the previous sound before replacing it, so a burst of pushes cuts the earlier
            // alert short instead of overlapping it.
            mRingtone.stop();
            mRingtone = null;

            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + context.getPackageName() + "/" + id);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        }
        if (!mRingtone.isPlaying()) {
            mRingtone.play();

        }
    }

    /*
     * @param pushTime
     *          推送时间戳
     * @param payTime
     *          支付时间戳（秒），没有支付时间(0)的推送不检查
     * @param orderId
     *          订单号
     * 以百度服务器时间为准，距支付超过300秒则上报
     * */
    private void checkPushTimeout(String pushTime, long payTime, String orderId) {
        // A pay_time of 0 or less, including the 0 given for a missing key, skips the check
        // without starting any network work.
        if (payTime <= 0) {
            return;
        }
        // The connection and the report post both block, so they run on ThreadManager's pool
        // rather than in the callback.
        ThreadManager.getThreadPoolProxy().execute(() -> {
            String baiduUni = "https://www.baidu.com";
            java.net.URL url = null;
            try {
                url = new URL(baiduUni);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // 百度时间戳当前时间   不包括秒后面的数据
                long time = urlConnection.getDate() / 1000;
                ((java.net.HttpURLConnection) urlConnection).disconnect();
                // For example, pay_time 1000 and a server time of 1400 give 400 > 300, so the
                // order is reported; a gap of exactly 300 is not. getDate() returns 0 when there
                // is no Date header, which makes the gap negative, so nothing is sent.
                if (time - payTime > 300) {
                    //上报烂单
                    OkHttpUtils.post()
                            .url(Constance.API_BASE_URL + "/general/v1/robot/index")
                            .addParams("app_type", "Android")
                            .addParams("order_id", orderId)
                            .addParams("platform_type", "1")
                            .addParams("push_time", pushTime)
                            .addParams("receive_time", String.valueOf(time))
                            .build()
                            .execute()
                            .close();
                }
            } catch (Exception e) {
                // A failure of the time request or of the report post is only printed. The caller
                // returned long before this point, and the sound has already been chosen.
                e.printStackTrace();
            }

        });
    }


}
