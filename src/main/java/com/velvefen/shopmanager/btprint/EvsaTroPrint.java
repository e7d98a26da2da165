package com.velvefen.shopmanager.btprint;

import android.app.Activity;
import android.content.Intent;

import com.velvefen.shopmanager.activities.MainX5Activity;
import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.utils.ThreadManager;

/**
 * 首页的蓝牙打印：选择打印机、发送打印数据并把结果交给首页的getStypeTrue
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

    // 打开已配对蓝牙设备列表
    public void startBTPrinterActivity() {
        activity.startActivity(new Intent(activity, BTPrinterActivity.class));
    }

    /**
     * @param type 0:回调页面 1:上报服务器(见首页getStypeTrue)
     */
    public void sendPrintData(String text, int type) {
        ThreadManager.getThreadPollProxy().execute(() -> {
            boolean success = printThread.write(text);
            activity.runOnUiThread(() -> {
                if (activity instanceof MainX5Activity) {
                    MainX5Activity.getStypeTrue(success, type);
                } else {
                    MainNoX5Activity.getStypeTrue(success, type);
                }
            });
        });
    }
}
