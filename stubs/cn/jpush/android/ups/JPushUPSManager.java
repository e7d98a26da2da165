/*
 * Stand-in for the JPush SDK's JPushUPSManager (cn.jpush.android.ups): with no push server here,
 * registering answers with this device's registration id, after the caller's current work.
 */
package cn.jpush.android.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

public class JPushUPSManager {

    public static void registerToken(Context context, String appKey, String appSecret, String appId,
                                     UPSRegisterCallBack callBack) {
        String token = JPushInterface.getRegistrationID(context);
        new Handler(Looper.getMainLooper()).post(() -> callBack.onResult(new TokenResult(token)));
    }
}
