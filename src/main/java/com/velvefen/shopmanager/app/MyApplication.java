/*
 * Sets up process-wide state when the app starts: the static instance, the LitePal database, and
 * the alias and phone number read from preferences. It also forwards push messages to whichever
 * home activity has a live handler.
 */
package com.velvefen.shopmanager.app;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.MainX5Activity;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

import org.litepal.LitePal;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static String userTel = "";
    public static String alias = "";
    public static String needAuto = "";
    public static int batteryLevel = 0;//电量百分比，BatteryReceiver更新

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the preference reads below because SharedPreferenceUtil resolves its
        // context through getInstance.
        instance = this;
        LitePal.initialize(this);
        // subscribeTopics保存的推送别名和手机号
        alias = SharedPreferenceUtil.getString("alias");
        userTel = SharedPreferenceUtil.getString("userTel");
    }

    /**
     * 把个推消息(obj为JSONObject)交给正在运行的首页，在主线程回调页面
     */
    public static void sendMessage(Message message) {
        // A null obj becomes the string "null".
        String data = String.valueOf(message.obj);
        Handler noX5 = MainNoX5Activity.getHandler();
        Handler x5 = MainX5Activity.getHandler();
        // The no-X5 page wins when both handlers exist; with neither, the message is dropped.
        if (noX5 != null) {
            noX5.post(() -> MainNoX5Activity.callBackJs(data));
        } else if (x5 != null) {
            x5.post(() -> MainX5Activity.callBackJs(data));
        }
    }
}
