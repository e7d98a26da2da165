/*
 * A started service that does no work of its own; it stays alive until a close broadcast arrives
 * and then stops itself. Subclasses add their work in onCreate and onDestroy around these calls.
 */
package com.velvefen.shopmanager.keepAlive;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * 保活服务，收到关闭广播(Utils.getCloseBrodecastIntent)后停止
 */
public class KeepAliveService extends Service {
    private BroadcastReceiver closeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
            }
        };
        // Not exported, so only broadcasts sent by this app reach the receiver.
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter(Utils.ACTION_CLOSE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
