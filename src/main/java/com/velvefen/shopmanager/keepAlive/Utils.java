/*
 * Builds the close broadcast that stops keep-alive services; the action is prefixed with the
 * application ID and the intent is limited to this package.
 */
package com.velvefen.shopmanager.keepAlive;

import android.content.Intent;

import com.velvefen.shopmanager.BuildConfig;

public class Utils {
    public static final String ACTION_CLOSE = BuildConfig.APPLICATION_ID + ".keepAlive.CLOSE";

    // 首页关闭时发送，保活服务收到后停止
    public static Intent getCloseBrodecastIntent() {
        return new Intent(ACTION_CLOSE).setPackage(BuildConfig.APPLICATION_ID);
    }
}
