/*
 * Turns screen-on, screen-off and unlock broadcasts into calls on one ScreenStateListener. Setting
 * the listener registers the receiver with the stored context; stopping unregisters it and clears
 * the listener.
 */
package com.velvefen.shopmanager.keepAlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听亮屏、熄屏、解锁广播
 */
public class ScreenReceiverUtil {
    private final Context context;
    private ScreenStateListener listener;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }
        }
    };

    public ScreenReceiverUtil(Context context) {
        this.context = context;
    }

    public void setScreenReceiverListener(ScreenStateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // registration is required for them.
        context.registerReceiver(screenReceiver, filter);
    }

    public void stopScreenReceiverListener() {
        // A null listener means nothing is registered, so calling stop twice or before setting
        // does not throw.
        if (listener != null) {
            context.unregisterReceiver(screenReceiver);
            listener = null;
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
