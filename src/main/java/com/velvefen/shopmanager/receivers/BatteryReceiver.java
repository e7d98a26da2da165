/*
 * Converts each battery-changed broadcast into a percentage stored in MyApplication.batteryLevel.
 */
package com.velvefen.shopmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velvefen.shopmanager.app.MyApplication;

/**
 * 电量变化时更新MyApplication.batteryLevel(百分比)
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Level 3 with scale 4 gives 3*100/4 = 75; a scale of 0 or less falls back to the raw
            // level.
            MyApplication.batteryLevel = scale > 0 ? level * 100 / scale : level;
        }
    }
}
