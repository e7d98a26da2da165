/*
 * Stand-in for the Getui SDK's PushService (com.igexin.sdk): the service that keeps Getui's
 * channel; with no push server here it only stays running.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
