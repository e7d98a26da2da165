/*
 * Reports whether the active network is connected; with no active network the result is false, so
 * being offline reads as unavailable.
 */
package com.velvefen.shopmanager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpGetUtils {

    // 是否有可用网络
    public static boolean isOpenNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
