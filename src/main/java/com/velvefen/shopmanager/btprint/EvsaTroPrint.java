/*
 * Lets a home activity drive Bluetooth printing through the shared BlueToothPrintManagerThread.
 * printInit must run before printUninit or sendPrintData, which use the stored thread. Writes run
 * on a pool thread and each result is handed back on the UI thread.
 */
package com.velvefen.shopmanager.btprint;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.velvefen.shopmanager.activities.MainX5Activity;
import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.utils.ThreadManager;
import com.yanzhenjie.permission.AndPermission;

/**
 * 首页的蓝牙打印：选择打印机、发送打印数据并把结果交给首页的onPrintResult
 */
public class EvsaTroPrint {
    private final Activity activity;
    private BlueToothPrintManagerThread printThread;

    public EvsaTroPrint(Activity activity) {
        this.activity = activity;
    }

    public void printInit() {
        printThread = BlueToothPrintManagerThread.getInstance();
    }

    public void printUninit() {
        printThread.disconnect();
    }

    // 打开已配对蓝牙设备列表(Android 12及以上先获取蓝牙连接权限)
    public void startBTPrinterActivity() {
        // Below Android 12 the array is empty, so no runtime permission is requested before
        // opening the list.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{Manifest.permission.BLUETOOTH_CONNECT} : new String[0];
        AndPermission.with(activity).runtime().permission(permissions)
                .onGranted(granted -> activity.startActivity(new Intent(activity, BTPrinterActivity.class)))
                .start();
    }

    /**
     * @param type 0:回调页面 1:上报服务器(见首页onPrintResult)
     */
    public void sendPrintData(String text, int type) {
        ThreadManager.getThreadPoolProxy().execute(() -> {
            // write returns false when no printer is connected, so that case reaches onPrintResult
            // as a failure.
            boolean success = printThread.write(text);
            activity.runOnUiThread(() -> {
                // Any activity that is not a MainX5Activity reports to MainNoX5Activity.
                if (activity instanceof MainX5Activity) {
                    MainX5Activity.onPrintResult(success, type);
                } else {
                    MainNoX5Activity.onPrintResult(success, type);
                }
            });
        });
    }
}
