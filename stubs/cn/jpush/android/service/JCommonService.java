/*
 * Stand-in for the JPush SDK's JCommonService (cn.jpush.android.service): the service that keeps
 * JPush's channel; with no push server here it only stays running.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
