/*
 * Loads the shop's web front end in a WebView and bridges it to native features: push
 * registration, Bluetooth receipt printing, barcode scanning, file upload, clipboard, guarded
 * key-value storage and a second WebView for WeChat H5 payment. onCreate runs in a fixed order:
 * initView finds the views and shows the loading dialog, registerHandler creates the shared static
 * Handler, then both WebViews are configured, and only after that are receivers, locks, screen
 * listener, job scheduler and services started. Page scripts call native code through
 * WebAppInterface under the name evsatro. Native code answers by loading javascript:appback.* URLs
 * into the static webView field, which lets static callbacks such as onPrintResult reach the page.
 * EventBus events fetch print HTML from the server and hand it to EvsaTroPrint, and onDestroy logs
 * a LogEvent before tearing everything down.
 */
package com.velvefen.shopmanager.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.velvefen.shopmanager.R;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.btprint.BlueToothPrintManagerThread;
import com.velvefen.shopmanager.btprint.EvsaTroPrint;
import com.velvefen.shopmanager.constance.Constance;
import com.velvefen.shopmanager.jpush.PushMessageReceiver;
import com.velvefen.shopmanager.keepAlive.JobSchedulerManager;
import com.velvefen.shopmanager.keepAlive.KeepAliveService;
import com.velvefen.shopmanager.keepAlive.PlayerMusicService;
import com.velvefen.shopmanager.keepAlive.ScreenManager;
import com.velvefen.shopmanager.keepAlive.ScreenReceiverUtil;
import com.velvefen.shopmanager.keepAlive.Utils;
import com.velvefen.shopmanager.model.LogEvent;
import com.velvefen.shopmanager.model.MessageEvent;
import com.velvefen.shopmanager.push.PushUtils;
import com.velvefen.shopmanager.receivers.BatteryReceiver;
import com.velvefen.shopmanager.services.MonitorService;
import com.velvefen.shopmanager.services.PrinterInfoService;
import com.velvefen.shopmanager.services.Service1;
import com.velvefen.shopmanager.utils.CommonUtils;
import com.velvefen.shopmanager.utils.Global;
import com.velvefen.shopmanager.utils.HttpGetUtils;
import com.velvefen.shopmanager.utils.ImageDownloadHelper;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zbar.lib.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * handler and webView are static and reassigned by every onCreate, so a newer instance replaces
 * what static callers see. onDestroy of any instance sets handler to null.
 */
public class MainNoX5Activity extends AppCompatActivity {
    private static final String TAG = "WebviewScene";

    /**
     * Request code for every file-chooser launch and the key onActivityResult checks. It differs
     * from 200, the scan request code, so the two result branches never both run for one result.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;//文件选择请求码

    /**
     * Handler codes: onPageStarted sends LOAD_ING and the main WebViewClient sends LOAD_ERROR on
     * its first load failure.
     */
    static final int LOAD_COMPLETE = 100;
    static final int LOAD_ERROR = 101;
    static final int LOAD_ING = 99;
    static final int LOAD_REWORK = 102;

    /**
     * Created and initialised in initView, recreated by printText if null, and uninitialised in
     * onDestroy.
     */
    private EvsaTroPrint mEvsaTroPrint;
    /**
     * Used by the cutText bridge method to place page text on the clipboard.
     */
    private ClipboardManager cmb;
    /**
     * Built by registerHandler on the main thread. Static so getHandler and static code can post
     * to it; it is null before onCreate and after onDestroy.
     */
    private static Handler handler;
    /**
     * Pending callback from the single-Uri openFileChooser overloads; onActivityResult answers it
     * once and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. When both callbacks are set, this one is answered
     * and mUploadMessage is left alone.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;//文件选择回调
    /**
     * Partial wake lock taken in onCreate and released in onDestroy. It is not reference-counted,
     * so one release frees it however often acquire ran.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Wi-Fi lock created in acquireWifiLock and released in onDestroy, also not reference-counted.
     */
    private WifiManager.WifiLock wifiLock = null;
    private BatteryReceiver mBatteryReceiver;//获取电量广播
    /**
     * Order id of the most recent print job. Static because the static onPrintResult reads it.
     * Each printText call overwrites it, so a result is reported against whichever order was sent
     * last.
     */
    public static String orderId = "";
    private NetChangeReceiver netChangeReceiver = null;//网络改变广播
    private static final String netAction = ConnectivityManager.CONNECTIVITY_ACTION;    //获取网络状态变化广播的action
    /**
     * Written by NetChangeReceiver and read by shouldInterceptRequest. It starts true, so requests
     * made before any connectivity broadcast raise no hint.
     */
    private boolean haveNet = true;
    /**
     * notNetworkHint lets a hint through only when more than 2999 ms have passed since this time.
     */
    private long hintNotNetworkTime = 0;//最后一次提示无网络的时间，避免过多的重复提示
    /**
     * Advanced whenever 600000 ms (ten minutes) have passed since it was last set, in foreground
     * or not. Such a pass forces the hint to show even from the background.
     */
    private long hintBGNotNetworkTime = 0;//后台最后一次提示无网络的时间
    private SoundPool soundPool = null;
    private int streamId = 0;
    private int soundId = 0;

    /**
     * A second back press within 2000 ms of this time finishes the activity.
     */
    private long exitTime = 0;  // 再按一次退出程序
    /**
     * Shown by initView and dismissed by whichever comes first: progress above 70, onPageFinished,
     * onReceivedError or message 20.
     */
    private Dialog mdialog;//加载中对话框
    private Context mContext;
    /**
     * Set true by the first main-frame error and never cleared in this class. Every later error
     * therefore sends 404, which restarts through StartActivity.
     */
    private boolean error = false;//重新加载页，是否加载失败

    // 屏幕监听用的Util
    private ScreenReceiverUtil mScreenListener;
    /**
     * Started on screen off and finished on screen on or unlock by mScreenStateListener.
     */
    private ScreenManager mScreenManager;
    /**
     * Assigned only on Lollipop and later. It stays null if getJobSchedulerInstance throws inside
     * the try in onCreate.
     */
    private JobSchedulerManager mJobManager;

    /**
     * Lets other classes post to the activity's handler. It returns null while no instance is
     * alive, so callers must check.
     */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * initView must run before setWebView and setWebViewPay, because they use webView, wvPay and
     * mdialog. registerHandler must run before setWebView, because the WebView clients send
     * messages to handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_no_x5);
        // Registers the four @Subscribe methods below. All four take MessageEvent, so every event
        // reaches each of them and each filters on msg.action. onDestroy unregisters.
        EventBus.getDefault().register(this);

        // The JPush UPS callback below does not read tokenResult. Whatever the outcome, it
        // requests notification permission and calls PushUtils.JPushCleanTag.
        JPushInterface.setDebugMode(true);
        // JPushUPSManager获取注册Id
        JPushUPSManager.registerToken(this, getString(R.string.JPUSH_APPKEY), null, "", new UPSRegisterCallBack() {
            @Override
            public void onResult(TokenResult tokenResult) {
                JPushInterface.requestPermission(MainNoX5Activity.this);
                PushUtils.INSTANCE.JPushCleanTag();
            }
        });
        // Registers with the Aliyun push service and only logs the outcome. Tags are bound later,
        // when the page calls subscribeTopics.
        PushServiceFactory.getCloudPushService().register(getApplicationContext(), new CommonCallback() {
            @Override
            public void onSuccess(final String response) {
                CommonUtils.tag("init alicloudPush success" + "\t" + response);
            }

            @Override
            public void onFailed(final String errorCode, final String errorMessage) {
                CommonUtils.tag("init alicloudPush failed" + "\t" + errorCode + "\t" + errorMessage);
            }
        });


        mContext = this;
        initView();
        registerHandler();
        setWebView();
        setWebViewPay();
        registerNetChangeReceiver();
        registerBatteryReceiver();
        // CookieSyncManager.getInstance requires createInstance first, and onPageFinished calls
        // getInstance().sync() on every finished page.
        CookieSyncManager.createInstance(this);
        acquireWakeLock();
        acquireWifiLock();
        // Runs the notification check 1000 ms after onCreate on a new main-thread Handler. If
        // notifications are off, setNotice offers a shortcut to the app's settings page.
        if (getAndroidOSVersion() >= Build.VERSION_CODES.KITKAT) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    //要执行的操作
                    if (!isNotificationEnabled(getApplicationContext())) {
                        setNotice();
                    }
                }
            }, 1000);

        }

        // 注册屏幕状态监听
        mScreenListener = new ScreenReceiverUtil(this);
        mScreenManager = ScreenManager.getScreenManagerInstance(this);
        // The listener reads mScreenManager, so it is registered only after mScreenManager is
        // assigned on the line above.
        mScreenListener.setScreenReceiverListener(mScreenStateListener);

        // JobScheduler
        try {
            // Wrapped in try so a scheduler failure does not abort the rest of onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mJobManager = JobSchedulerManager.getJobSchedulerInstance(this);
                mJobManager.startJobScheduler();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 启动音乐播放服务
        Intent intentMusic = new Intent(this, PlayerMusicService.class);
        // Only MonitorService below is first checked by class name. The other services are started
        // unconditionally, and startService on a running service delivers another start command
        // rather than creating a second instance.
        startService(intentMusic);

        // 启动监控服务
        if (!CommonUtils.isServiceRunning("com.velvefen.shopmanager.services.MonitorService")) {
            Intent intent = new Intent(this, MonitorService.class);
            startService(intent);
        }

        // 启动打印机信息服务
        Intent intentPrinterInfo = new Intent(this, PrinterInfoService.class);
        startService(intentPrinterInfo);

        // 启动Service1
        Intent service1 = new Intent(MainNoX5Activity.this, Service1.class);
        startService(service1);

        //7秒后删除非当天的日志
        new Handler().postDelayed(() -> {
            // Runs 7000 ms after onCreate. Exceptions are swallowed both here and inside
            // deleteLogs.
            try {
                deleteLogs();
            } catch (Exception e) {
            }
        }, 7000);

        //进入某些手机系统的白名单
        intoWhiteList();
    }

    /**
     * 加入到电池管理的白名单
     */
    private void intoWhiteList() {
        // isIgnoringBatteryOptimizations exists only from API 23, hence the early return. The
        // exemption request is shown only while the app is not yet exempt, and startActivity is
        // caught because a missing handler throws ActivityNotFoundException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String packageName = MyApplication.getInstance().getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除非当天的日志内容
     */

    private void deleteLogs() {
        try {
            // Deletes every LogEvent row whose date column differs from the value
            // CommonUtils.getDate() returns now.
            LitePal.deleteAll(LogEvent.class, "date != ?", CommonUtils.getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Two separate runtime requests, one for the camera, storage and location groups and one for
     * phone state. Neither request attaches a grant or deny action.
     */
    private void andPermission() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION)
                .start();

        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_PHONE_STATE)
                .start();
    }

    private int getAndroidOSVersion() {
        int osVersion;
        try {
            // Parses the string form Build.VERSION.SDK. A non-numeric value yields 0, which fails
            // the KITKAT check in onCreate and skips the notification prompt.
            osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            osVersion = 0;
        }
        return osVersion;
    }

    /**
     * 判断是否开启通知权限
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {
        // Reads the hidden OP_POST_NOTIFICATION op code and calls checkOpNoThrow(op, uid, package)
        // by reflection, returning true only for MODE_ALLOWED. Any reflection failure is printed
        // and yields false, which makes onCreate show the settings prompt.
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;

        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // OP_POST_NOTIFICATION is a static field, so Field.get ignores the Integer.class
            // argument and returns the op code.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The positive button opens app settings through goToSet. The negative button only closes the
     * dialog.
     */
    private void setNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        builder.setPositiveButton("设置", (dialog, which) -> goToSet());
        builder.setNegativeButton("取消", (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * Opens the system app-details page for this package, where notifications can be turned on.
     */
    private void goToSet() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Creates the lock only once, tagged with the class name. Because it is not reference-counted,
     * a repeated acquire still needs just one release.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (null != wakeLock) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * The field is nulled only when the lock was held, so a later acquireWakeLock creates a fresh
     * lock.
     */
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The lock is created whether or not Wi-Fi is up, but acquired only if isConnectWifi is true
     * at this moment. Nothing in this class re-checks this when connectivity changes later.
     */
    private void acquireWifiLock() {
        if (null == wifiLock) {
            WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.wifiLock = myWifiManager.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (null != wifiLock) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isConnectWifi()) {
            if (null != wifiLock && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    private boolean isConnectWifi() {
        // Uses the deprecated NetworkInfo API. isAvailable reports that Wi-Fi connectivity is
        // possible, which is weaker than being connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != networkInfo) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    private void releaseWifiLock() {
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Built afresh on every onResume and shown by autoReconnectFail, so the event has a dialog to
     * show only after the first onResume.
     */
    private AlertDialog autoReConnectFailDialog;

    @Override
    protected void onResume() {
        super.onResume();

        // The positive button reopens the Bluetooth printer picker through mEvsaTroPrint. "Ignore"
        // just dismisses.
        autoReConnectFailDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("上次连接的打印机设备已断开，请确认是否重连？")
                .setPositiveButton("重新连接", (dialog, which) -> {
                    mEvsaTroPrint.startBTPrinterActivity();
                    dialog.dismiss();
                })
                .setNegativeButton("忽略", (dialog, which) -> dialog.dismiss())
                .create();


        //自动重连打印机
        if ("1".equals(MyApplication.needAuto) && !BlueToothPrintManagerThread.isConnected() && !TextUtils.isEmpty(SharedPreferenceUtil.getString("LATEST_DEVICE_MAC"))) {
            // Auto-reconnect runs only when MyApplication.needAuto is "1" (set by the page through
            // bluetoothPrinterAutoPrint), no printer is connected and a MAC is stored under
            // LATEST_DEVICE_MAC. The address is posted as MSG_CONNECT to the printer thread.
            String address = SharedPreferenceUtil.getString("LATEST_DEVICE_MAC");
            Message msg = Message.obtain();
            msg.what = BlueToothPrintManagerThread.MSG_CONNECT;
            msg.obj = address;
            BlueToothPrintManagerThread.getInstance().sendMsg(msg);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoReconnectFail(MessageEvent msg) {
        // Reacts only to the autoReconnectFail action. The isShowing check keeps repeated failures
        // from stacking several dialogs.
        if ("autoReconnectFail".equals(msg.action)) {
            if (autoReConnectFailDialog != null && !autoReConnectFailDialog.isShowing()) {
                autoReConnectFailDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returns early when no chooser callback is pending. Otherwise the Uri[] callback is
        // preferred, and the single-Uri callback gets null on cancel or a missing intent. The
        // callback is cleared after answering, because the WebView expects exactly one
        // onReceiveValue per chooser request.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }

        // Request 200 is shared by QR and SPU scans. Only RESULT_OK forwards the scan_result extra
        // to the page together with jscanShu, and a cancelled scan sends the page nothing.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String scanResult = intent.getStringExtra("scan_result");
                setScanner(scanResult);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Builds the array for onShowFileChooser: one entry per ClipData item when several files
        // are picked, but a non-null data string replaces it with a single-element array. For
        // example, three clip items and a null data string give three Uris. A cancel delivers
        // null, and the callback is cleared either way.
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    /**
     * The callback returns false, so after it runs the Handler also calls its own handleMessage,
     * which does nothing in the base class.
     */
    private void registerHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // 断网设置页面
                    case LOAD_ERROR:
                        // Without network this only shows the hint. With network, and error
                        // already set by the failure that sent this message, it clears history and
                        // reloads the http variant of the index URL.
                        if (!HttpGetUtils.isOpenNetwork(MainNoX5Activity.this)) {
                            //提示无网络
                            notNetworkHint();
                        } else if (error) {
                            webView.clearHistory();
                            webView.loadUrl((String) getResources().getText(R.string.url_index_http));
                        }
                        break;
                    // Codes 200336 and 200341 only show their toasts; nothing in this class sends
                    // them.
                    case 200336:
                        Toast.makeText(MainNoX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                    // 断网
                    case 2015:
                        // Sent by NetChangeReceiver on network loss and by shouldInterceptRequest
                        // on every request while haveNet is false. notNetworkHint throttles the
                        // bursts.
                        notNetworkHint();
                        break;
                    // Dismissing a dialog that is no longer showing has no effect, so this is
                    // harmless after onPageFinished.
                    case 20:
                        mdialog.dismiss();
                        break;
                    case 200341:
                        Toast.makeText(MainNoX5Activity.this, Global.hintPNClose, Toast.LENGTH_LONG).show();
                        break;
                    // Sent for the second and later main-frame errors. Restarting through
                    // StartActivity finishes this activity, so onDestroy runs.
                    case 404:
                        //加载错误的页面
                        myDialogShow();
                        break;
                    // Unmatched codes, such as LOAD_ING from onPageStarted, are dropped.
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void myDialogShow() {
        // The ismainreset extra marks the start screen as a restart from this page. finish() then
        // destroys this instance.
        Intent intent = new Intent(MainNoX5Activity.this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        MainNoX5Activity.this.finish();

    }

    private void notNetworkHint() {
        // Allows at most one hint per window of more than 2999 ms. In the foreground the hint
        // shows; in the background it shows only when 600000 ms have passed since
        // hintBGNotNetworkTime. Example: in the background, last hint 5 s ago and last reset 11
        // minutes ago, it shows and resets both times. With the reset 2 minutes ago, no toast
        // appears, but hintNotNetworkTime still advances.
        long nowTime = System.currentTimeMillis();
        if (nowTime - hintNotNetworkTime > 2999) {
            boolean isHint;
            if (isBackground()) {
                isHint = false;
            } else {
                isHint = true;
            }
            if (nowTime - hintBGNotNetworkTime > 600000) {
                hintBGNotNetworkTime = nowTime;
                isHint = true;
            }
            hintNotNetworkTime = nowTime;
            if (isHint) {
                Toast.makeText(MainNoX5Activity.this, Global.netDisconnectHint, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initView() {
        // KeepAliveService is started from the application object, so it is not tied to this
        // activity's context.
        getApplication().startService(new Intent(this, KeepAliveService.class));
        this.cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mEvsaTroPrint = new EvsaTroPrint(MainNoX5Activity.this);
        mEvsaTroPrint.printInit();
        mdialog = new Dialog(this, R.style.loading_dialog);
        mdialog.setContentView(R.layout.mydialog);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();
        webView = findViewById(R.id.web_view);
        wvPay = findViewById(R.id.wv_pay);
        // While the push ringtone plays, a touch stops it and is consumed, so that touch never
        // reaches the page. Otherwise touches pass through normally.
        webView.setOnTouchListener((v, event) -> {
            if (PushMessageReceiver.mRingtone != null && PushMessageReceiver.mRingtone.isPlaying()) {
                PushMessageReceiver.mRingtone.stop();
                return true;
            }
            return false;
        });
    }


    /**
     * 微信的H5支付视图
     */
    private void setWebViewPay() {
        // Configures the payment view wvPay, which weixinPay loads and whose client routes payment
        // URLs. It appends " /APPBT_ANDROID" to the user agent, while the main view appends an
        // extra marker.
        WebSettings settings = wvPay.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//让JavaScript自动打开窗口，默认false
        settings.setDomStorageEnabled(true);//开启DOM storage API，默认false
        settings.setAllowContentAccess(true);//启用或禁止WebView访问内容URI，默认true
        settings.setSupportZoom(true);//支持缩放
        settings.setUserAgentString(settings.getUserAgentString() + " /APPBT_ANDROID");//设置标识
        settings
                .setBuiltInZoomControls(true);//设置内置的缩放控件。若为false，则该WebView不可缩放，默认false
        settings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        //设置mixed模式，兼容http与https兼容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ALWAYS_ALLOW lets https pages in the payment view load any http content. The main
            // view uses the stricter compatibility mode.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        // Below KitKat, removes the JavaScript objects that older system WebViews register by
        // default under these names.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (webView != null) {
                wvPay.removeJavascriptInterface("searchBoxJavaBridge_");
                wvPay.removeJavascriptInterface("accessibility");
                wvPay.removeJavascriptInterface("accessibilityTraversal");
            }
        }

        wvPay.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    Intent intent;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(MainNoX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (url.contains("wx.tenpay.com")) {//wx.tenpay.com是微信支付的域名
                    // Payment pages need the Referer set to the merchant domain from
                    // R.string.pay_url, and redirect_url is appended with that same value. The
                    // string concatenation assumes the URL already has a query string.
                    String url2 = getString(R.string.pay_url);//referer，这里获取到的就是在商户平台上申请的域名
                    // On 4.4.3 and 4.4.4 the first visit loads a script redirect through
                    // loadDataWithBaseURL, so the base URL becomes the referer, and the flag is
                    // cleared. Later loads of the redirected URL return false and pass through
                    // untouched.
                    if ("4.4.3".equals(android.os.Build.VERSION.RELEASE) || "4.4.4".equals(android.os.Build.VERSION.RELEASE)) {//如果本地版本是4.4.3或4.4.4
                        if (firstVisitWXH5PayUrl) {//如果是第一次调用webView加载url，用loadDataWithBaseURL的方式，设置referer为baseUrl。
                            String html = "<script>window.location.href=\"" + url + "&redirect_url=" + url2 + "\";</script>";
                            view.loadDataWithBaseURL(url2, html, "text/html", "utf-8", null);
                            firstVisitWXH5PayUrl = false;
                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        // On other versions the URL is reloaded with an explicit Referer header,
                        // and true cancels the original load. Example: "…?a=1" becomes
                        // "…?a=1&redirect_url=<pay_url>".
                        Map<String, String> extraHeaders = new HashMap<>(1);
                        extraHeaders.put("Referer", url2);
                        url = url +"&redirect_url=" + url2;
                        view.loadUrl(url, extraHeaders);
                        return true;
                    }
                } else {
                    return false;
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The Lollipop overload forwards to the String version, so both API levels share
                // one routing path.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                request.isForMainFrame();
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load in the payment view instead of
                // proceeding.
                handler.cancel();
            }
        });
    }

    /**
     * 与JS交互
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setWebView() {
        // Configures the main view, exposes WebAppInterface as evsatro, starts loading
        // R.string.url_index, and then installs the chrome and view clients.
        webView.setFadingEdgeLength(0);
        WebSettings settings = webView.getSettings();
        // 置webView可以使用Javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        // Geolocation permissions are stored under the app-private "database" directory.
        String databaseDir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationDatabasePath(databaseDir);
        //       缓存
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE sends every load to the network and ignores cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");//设置默认编码
        settings.setSaveFormData(false);//当用户输入一个表单域的时候，Webview会存储该值作为以后的建议，默认true
        settings.setUserAgentString(settings.getUserAgentString() + " /APPBT_ANDROID /SupportViewPort");//设置标识
        settings.setSupportZoom(false);//是否支持缩放
        settings.setBuiltInZoomControls(true);//启用内置缩放控件
        //https页面可显示http图片等，但不加载http脚本(页面可调用evsatro)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Page scripts see this object as window.evsatro, with only methods marked
        // @JavascriptInterface callable.
        webView.addJavascriptInterface(new WebAppInterface(this), "evsatro");
        // Seeds pageUrl with the index URL before any onPageStarted, so the storage bridge checks
        // the index host from the start.
        pageUrl = getString(R.string.url_index);
        webView.loadUrl((String) getResources().getText(R.string.url_index));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress above 70 counts as loaded enough to drop the loading dialog, often
                // before onPageFinished.
                if (newProgress > 70) {
                    mdialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }

            // 扩展浏览器上传文件
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // These openFileChooser overloads are not part of the public WebChromeClient API,
                // so they carry no @Override. Older system WebViews call them by name, and each
                // stores the single-Uri callback and opens a chooser for any type.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                // acceptType here, and capture in the next overload, are not read, so every file
                // type is offered.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            // Public from Lollipop. Returning true commits to one later onReceiveValue, which
            // onActivityResultAboveL delivers. fileChooserParams are not read, so accept types and
            // multiple-selection settings from the page do not narrow the chooser.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                return true;
            }

            // Not an override; it exposes the pending single-Uri callback.
            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }

            //h5的alert拦截
            @SuppressLint("NewApi")
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Replaces the page's alert with a native dialog titled Global.appName. Returning
                // true tells the WebView the dialog is handled, and the page's script stays
                // blocked until the JsResult is confirmed or cancelled.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName).setMessage(message).setPositiveButton(
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        }
                );

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            //h5的confirm拦截
            @SuppressLint("NewApi")
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                // OK calls confirm(), so JS confirm returns true. The cancel button or any dialog
                // cancel calls cancel(), so it returns false.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName).setMessage(message).setPositiveButton(
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;

            }

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin without asking. retain is false, so the grant is
                // not remembered and the next request comes back here.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Tracks the page being loaded, because the storage bridge methods gate on its
                // host. It is volatile because those bridge calls read it from another thread.
                pageUrl = url;
                handler.sendEmptyMessage(LOAD_ING);
            }
        @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Called for every resource request, off the UI thread. It only posts the
                // no-network hint, and returning null lets the WebView load the resource normally.
                if (!haveNet) {
                    handler.sendEmptyMessage(2015);
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer without placing a call. true is returned even without
                // a dialer, so the WebView never loads the link.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
                if (url.startsWith("sms:")) {
                    try {
                        // Example: "sms:123?body=hi" gives tel "123" and body "hi", taken after
                        // the first '=' and not decoded. If "body" appears without a '?',
                        // substring throws, the exception is swallowed, and the URL falls to the
                        // generic scheme handling below.
                        if (url.contains("body")) {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            String tel = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String body = url.substring(url.indexOf("=") + 1);
                            mIntent.setData(Uri.parse("smsto:" + tel));
                            mIntent.putExtra("sms_body", body);
                            startActivity(mIntent);
                        } else {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            String tel = url.substring(url.indexOf(":") + 1);
                            mIntent.setData(Uri.parse("smsto:" + tel));
                            startActivity(mIntent);
                        }
                        return true;
                    } catch (Exception ignored) {
                    }
                }

                // The "http" prefix test already covers https. Other schemes open an external app;
                // if none resolves, the base class returns false and the WebView tries the URL
                // itself.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Flushes cookies to storage after each page.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
                if (clearHisUrls != null) {
                    for (String clearHisUrl : clearHisUrls) {
                        String surl = url.toLowerCase();
                        if (surl.matches(clearHisUrl)) {
                            webView.clearHistory();
                            break;
                        }
                    }
                }

                mdialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This overload reports main-frame load failures. The failed page is stopped and
                // cleared. The first failure sends LOAD_ERROR, which may reload the index; every
                // later one sends 404.
                if (!error) {
                    error = true;
                    view.stopLoading();  // 停止加载
                    view.clearView();    // 清空之前错误的加载
                    handler.sendEmptyMessage(LOAD_ERROR);
                } else {
                    view.stopLoading();  // 停止加载
                    view.clearView();    // 清空之前错误的加载
                    handler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);

                mdialog.dismiss();
            }
        });
    }


    /**
     * 设置上传文件回调
     */
    public void setUploadMessage(ValueCallback uploadMessage) {
        // Lets other code register a pending single-Uri callback, which onActivityResult answers
        // on FILECHOOSER_RESULTCODE.
        mUploadMessage = uploadMessage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back first walks WebView history. At its start, two presses within 2000 ms exit. Example: a
     * press at t=0 shows the hint; t=1500 finishes; t=2500 shows the hint again. The finishing
     * path falls through to super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerNetChangeReceiver() {
        // The null check keeps the receiver from being registered twice.
        // unregisterNetChangeReceiver nulls it so it can be registered again.
        if (netChangeReceiver == null) {
            netChangeReceiver = new NetChangeReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(netAction);
            registerReceiver(netChangeReceiver, filter);
        }
    }

    private void unregisterNetChangeReceiver() {
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
    }

    //注册电池广播
    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED can only be received by receivers registered at run time, so it
        // is registered here.
        mBatteryReceiver = new BatteryReceiver();
        IntentFilter batteryFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, batteryFilter);
    }

    //注销电池广播
    private void unregisterBatteryReceiver() {
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
        }
    }

    /**
     * 网络变化广播接收器
     */
    private class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity change recomputes haveNet. Only a loss posts 2015, and regaining
            // the network does not reload the page here.
            String action = intent.getAction();
            if (action.equals(netAction)) {
                if (!HttpGetUtils.isOpenNetwork(MainNoX5Activity.this)) {
                    haveNet = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(2015);
                    }
                } else {
                    haveNet = true;
                }
            }
        }
    }

    /**
     * 判断程序是否在后台运行
     */
    public boolean isBackground() {
        try {
            // Any process with this package's name and an importance other than
            // IMPORTANCE_FOREGROUND marks the app as in the background. Any exception, including a
            // null process list, also returns true.
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            boolean isBackground = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isBackground = true;
                }
            }
            return isBackground;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onDestroy() {

        // Records the destroy as a LogEvent with battery level, user and alias before any
        // teardown.
        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.alias);
        logEvent.setEvent("MainNoX5Activity onDestroy");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();

        // Messages are removed and EventBus is unregistered before the WebView is destroyed, so no
        // queued callback or event touches it afterwards.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        webView.removeAllViews();
        webView.destroy();
        unregisterNetChangeReceiver();
        unregisterBatteryReceiver();
        handler = null;
        // webView is static, so it is nulled only when it still holds this activity's view. A
        // newer instance's view is left in place.
        if (webView == findViewById(R.id.web_view)) {
            webView = null;
        }

        mEvsaTroPrint.printUninit();
        releaseWakeLock();
        releaseWifiLock();
        mScreenListener.stopScreenReceiverListener();

        // Same version check as the start in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mJobManager.stopJobScheduler();
        }

        sendBroadcast(Utils.getCloseBrodecastIntent());

        super.onDestroy();

    }

    /**
     * 是否首次加载微信H5支付地址
     */
    boolean firstVisitWXH5PayUrl = true;

    /**
     * WebView的视图
     */
    public static WebView webView;

    public WebView wvPay;

    /**
     * 主页面当前地址(网页存储只对首页站点开放)，从首页开始
     */
    private volatile String pageUrl;

    /**
     * 自动清除history页
     */
    private String[] clearHisUrls;


    /**
     * Stores the flag and token under the keys "autoPrint" and "token". putInStorage can write
     * those same keys from index-host pages.
     */
    private void setAutoPrint(String autoPrint, String token) {
        SharedPreferenceUtil.putString("autoPrint", autoPrint);
        SharedPreferenceUtil.putString("token", token);
    }

    //打印结果回调：通知js打印结果，或向服务器上报打印状态
    public static void onPrintResult(boolean isPrintSuccess, int type) {
        // Type 0 reports to the page through appback.getPrintInfo. Type 1 posts printerBack to the
        // server with state "2" on success and "3" on failure, and its response is ignored. Any
        // other type does nothing. Both use the static orderId, that is, the last order passed to
        // printText.
        switch (type) {
            case 0:
                // Example: orderId A1 and success give
                // javascript:appback.getPrintInfo('A1','true'). With no live WebView, nothing is
                // sent.
                String str = String.format("javascript:appback.getPrintInfo('%s','%b')", escapeJs(orderId), isPrintSuccess);
                if (webView != null) {
                    webView.loadUrl(str);
                }
                break;
            case 1:
                OkHttpUtils.post()
                        .url(Constance.API_BASE_URL + "/index/orderPrint/printerBack")
                        .addParams("order_id", orderId)
                        .addParams("state", isPrintSuccess ? "2" : "3")
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                CommonUtils.tag("printerBack", "网络异常，打印结果未上报");
                            }

                            @Override
                            public void onResponse(String response, int id) {

                            }
                        });
                break;
        }
    }

    public static void callBackJs(String notifyUserId) {
        // The id is escaped so quotes or backslashes cannot end the JS string early. Nothing is
        // sent when webView is null.
        String str = String.format("javascript:appback.handlePushNotify('%s')", escapeJs(notifyUserId));
        if (webView != null) {
            webView.loadUrl(str);
        }
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * 显示吐丝
         *
         * @param msg 想要显示的信息
         */
        @JavascriptInterface
        public void showToast(String msg) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void unsubscribeTopics(String[] topics) {
            // topics is not read. The call removes the JPush alias, unbinds the Aliyun tags and
            // calls SharedPreferenceUtil.clear().
            PushUtils.INSTANCE.JPushDeleteAlias();
            PushUtils.INSTANCE.aliPushUnBindTag();
            SharedPreferenceUtil.clear();
        }

        /**
         * 订阅推送的topics
         */
        @JavascriptInterface
        public void subscribeTopics(String[] topics, String userTel) {
            // topics[0] becomes the alias in both preferences and MyApplication; an empty array
            // throws ArrayIndexOutOfBoundsException.
            CommonUtils.tag("subscribeTopics", "");
            if (topics == null) {
                return;
            }
            CommonUtils.tag("subscribeTopics", Arrays.toString(topics) + "\t" + userTel);
            SharedPreferenceUtil.putString("alias", topics[0]);
            MyApplication.alias = topics[0];

            SharedPreferenceUtil.putString("userTel", userTel);
            MyApplication.userTel = userTel;
            // The JPush alias is set 10000 ms later through handler, while the Aliyun tags are
            // bound right away. listTags after a successful bind only logs.
            handler.postDelayed(() -> PushUtils.INSTANCE.JPushSetAlias(topics[0]), 10000);

            PushServiceFactory.getCloudPushService().bindTag(1, topics, "tag to bind", new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    CommonUtils.tag("Aliyun bindTag success" + "\t" + s);

                    PushServiceFactory.getCloudPushService().listTags(1, new CommonCallback() {
                        @Override
                        public void onSuccess(String s) {
                            CommonUtils.tag("Aliyun listTags" + "\t" + s);
                        }

                        @Override
                        public void onFailed(String s, String s1) {
                        }
                    });
                }

                @Override
                public void onFailed(String s, String s1) {
                    CommonUtils.tag("Aliyun bindTag failed" + "\t" + s + "\t" + s1);
                }
            });
        }

        /**
         * 复制内容到剪切板
         *
         * @param printText 要复制的内容
         */
        @JavascriptInterface
        public void cutText(String printText) {
            // Uses the text-only ClipboardManager API, and the toast depends on the clipboard
            // reporting text afterwards.
            cmb.setText(printText);
            if (cmb.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * 设置推送
         */
        @JavascriptInterface
        public void presentPushSettingVC(String[] tag) {
            // Opens PushSettingActivity with tag[0] as the alias; a null or empty array throws.
            CommonUtils.tag("presentPushSettingVC", Arrays.toString(tag));
            Intent mainIntent = new Intent(MainNoX5Activity.this, PushSettingActivity.class);
            mainIntent.putExtra("alias", tag[0]);
            startActivity(mainIntent);
        }

        /**
         * 本地微信支付
         */
        @JavascriptInterface
        public void weixinPay(String payUrl) {
            // Resets the first-visit flag, so the 4.4.3/4.4.4 referer handling runs again for this
            // payment. The load is posted to the UI thread because WebView calls must run there.
            firstVisitWXH5PayUrl = true;
            CommonUtils.tag("weixinPay", payUrl);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wvPay.loadUrl(payUrl);
                }
            });
        }

        /**
         * 二维码扫一扫
         */
        @JavascriptInterface
        public void TwodimensionalCodeScan(String shu) {
            // The scan starts only after the camera permission is granted; on denial nothing is
            // reported to the page.
            AndPermission.with(MainNoX5Activity.this)
                    .runtime()
                    .permission(Manifest.permission.CAMERA)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // jscanShu is echoed back by setScanner with the scan result. Both
                            // branches launch with request code 200.
                            jscanShu = shu;
                            Intent intent;
                            // Values containing shop_pay go to ScanReceiptActivity with the
                            // substring from the first ￥ onward. If ￥ is absent, indexOf returns
                            // -1 and substring throws.
                            if (shu.contains("shop_pay")) {
                                intent = new Intent(MainNoX5Activity.this, ScanReceiptActivity.class);
                                intent.putExtra("shop_pay", shu.substring(shu.indexOf("￥")));
                            } else {
                                intent = new Intent(MainNoX5Activity.this, CaptureActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            }
                            startActivityForResult(intent, 200);
                        }
                    })
                    .start();
        }

        @JavascriptInterface
        public void SPUCodeScan(String shu) {
            AndPermission.with(MainNoX5Activity.this)
                    .runtime()
                    .permission(Manifest.permission.CAMERA)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // Same flow with the one-dimensional scanner. Its result also returns
                            // under request 200 and reaches the page through setScanner.
                            jscanShu = shu;
                            Intent intent = new Intent(MainNoX5Activity.this, com.velvefen.shopmanager.activities.ScanOneDimensionActivity.class);
                            startActivityForResult(intent, 200);
                        }
                    })
                    .start();
        }

        /**
         * 跳转到蓝牙设置界面
         */
        @JavascriptInterface
        public void startBa() {
            // The picker must be started on the UI thread, since bridge calls arrive on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEvsaTroPrint.startBTPrinterActivity();
                }
            });
        }

        @JavascriptInterface
        public String getAppVersion() {
            // Returns a fixed string rather than reading the package info.
            return "1.2.8";
        }

        /**
         * 获取OEM编号
         *
         * @return
         */
        @JavascriptInterface
        public String oemCode() {
            return MyApplication.getInstance().getString(R.string.oem);
        }

        @JavascriptInterface
        public String useJpushAlias() {
            // Always "1"; getFromStorage answers the key "useJpushAlias" the same way.
            return "1";
        }

        /**
         * 打印文本字符串
         */
        @JavascriptInterface
        public void printText(final String printText, String content) {
            // A null printText does nothing. On the UI thread, content becomes the static orderId
            // before the data is sent with type 0, so the print result is attributed to it.
            Log.e("dayincontent", String.valueOf(printText));
            if (printText != null) {
                runOnUiThread(() -> {
                    orderId = content;
                    getMainActivity().mEvsaTroPrint.sendPrintData(printText,0);
                });
            }
        }

        /**
         * 播放音乐
         *
         * @param soundPath 音乐路径
         * @param loop      播放次数
         */
        @JavascriptInterface
        public void playSound(String soundPath, int loop) {
            // Posts code 2007 with arg1 = loop - 1, or -1 when loop ≤ 0, and arg2 = 5. For
            // example, loop 3 gives arg1 2 and loop 0 gives arg1 -1. soundPath is not read.
            Message msg = Message.obtain();
            msg.what = 2007;
            if (loop <= 0) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = loop - 1;
            }
            msg.arg2 = 5;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void playSound() {
            // The no-argument overload passes loop -1, which gives arg1 -1.
            playSound(null, -1);
        }

        /**
         * 停止播放音乐
         */
        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        /**
         * 发送通知
         */
        @JavascriptInterface
        public void sendNotify(String msg, String orderNo, String type, long orderId, boolean isFore) {
            // Every argument is ignored; only code 2004 is posted.
            Message notifyMsg = Message.obtain();
            notifyMsg.what = 2004;
            handler.sendMessage(notifyMsg);
        }

        /**
         * 取消新订单通知栏提示
         */
        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        private MainNoX5Activity getMainActivity() {
            return MainNoX5Activity.this;
        }

        /**
         * 判断程序是否在后台运行
         *
         * @return
         */
        @JavascriptInterface
        public boolean isBGRun() {
            return isBackground();
        }

        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            // Returns the empty string when no printer is connected or no printer thread instance
            // exists.
            String connectedName = "";
            if (BlueToothPrintManagerThread.isConnected()) {
                BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();
                if (thread != null) {
                    connectedName = thread.getConnectedDeviceName();
                }
            }
            return connectedName;
        }

        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            // Opens any URL the page passes in an external app. A missing handler is silently
            // ignored, and null does nothing.
            if (url != null) {
                Uri dataIntent = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, dataIntent);
                try {
                    MainNoX5Activity.this.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }

        @JavascriptInterface
        public void imageDownload(String imgUrl) {
            // The download starts only after storage permission is granted, using the context
            // captured in the constructor.
            AndPermission.with(MainNoX5Activity.this)
                    .runtime()
                    .permission(Permission.Group.STORAGE)
                    .onGranted(permissions -> new ImageDownloadHelper(mContext, imgUrl).startDownload())
                    .start();
        }

        @JavascriptInterface
        public void bluetoothPrinterAutoPrint(String needAuto) {
            // Sets the flag that onResume checks before reconnecting the last printer.
            MyApplication.needAuto = needAuto;
        }

        @JavascriptInterface
        public String getFromStorage(String keyName) {
            // "useJpushAlias" is answered before the host check. Other keys return the stored
            // value only while pageUrl is on the index host per CommonUtils.isIndexHost, and the
            // empty string otherwise.
            if (TextUtils.equals(keyName, "useJpushAlias")) {
                return "1";
            }
            if (!CommonUtils.isIndexHost(mContext, pageUrl)) {
                return "";
            }
            return SharedPreferenceUtil.getString(keyName);
        }

        @JavascriptInterface
        public void putInStorage(String keyName, String keyValue) {
            // Writes from pages off the index host are dropped without any error returned to the
            // page.
            if (CommonUtils.isIndexHost(mContext, pageUrl)) {
                SharedPreferenceUtil.putString(keyName, keyValue);
            }
        }

        @JavascriptInterface
        public void setBlueToothPrint(String autoPrint, String token) {
            // Persists the flag and token, then saves a LogEvent describing the change. Unlike the
            // onDestroy log, no battery level is set.
            CommonUtils.tag("setBlueToothPrint " + autoPrint);
            setAutoPrint(autoPrint, token);

            LogEvent logEvent = new LogEvent();
            logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
            logEvent.setAppFlag(CommonUtils.getAppFlag());
            logEvent.setAppInfo(CommonUtils.getAppInfo());
            logEvent.setUserTel(MyApplication.userTel);
            logEvent.setTopics(MyApplication.alias);
            logEvent.setEvent("setBlueToothPrint" + "\t" + "autoPrint:" + "\t" + autoPrint);
            logEvent.setTime(CommonUtils.getTime());
            logEvent.setDate(CommonUtils.getDate());
            logEvent.save();
        }


    }

    public static void getBackExtra(String string) {
        // Same pattern as callBackJs, with the value escaped and nothing sent when webView is
        // null.
        String str = String.format("javascript:appback.getBackExtra('%s')", escapeJs(string));
        if (webView != null) {
            webView.loadUrl(str);
        }
    }

    private void setScanner(String scanResult) {
        // Runs from onActivityResult on the UI thread, while this activity holds webView. Both
        // values are escaped, so a result such as ab'c reaches the page as the JS string ab\'c.
        String str = String.format("javascript:appback.setCodeScanValue('%s','%s')", escapeJs(scanResult), escapeJs(jscanShu));
        webView.loadUrl(str);
        Log.d("MainNoX5Activity", scanResult + "/" + jscanShu);
    }

    // 转义放入js单引号字符串中的内容
    private static String escapeJs(String s) {
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again. Example: a'b followed by a newline becomes a\'b\n, with a literal
        // backslash-n. null stays null, and String.format then writes the text null inside the
        // quotes.
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 二维码扫一扫回调使用
     */
    private String jscanShu = "";


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getOrderPrintInfo(MessageEvent msg) {
        // On is_blue_printer, fetches the printer HTML for order s0 and printer type s1 with
        // is_blue=1. Only when the response's code field is 1000 is its data field printed, with
        // type 1. Malformed JSON raises JSONException, which is caught and printed.
        if ("is_blue_printer".equals(msg.action)) {
            String order_id = msg.s0;
            String currentPrint = msg.s1;

            OkHttpUtils.get()
                    .url(Constance.API_BASE_URL + "/index/OrderPrint/getBluePrinterHtml")
                    .addParams("order_id", order_id)
                    .addParams("type", currentPrint)
                    .addParams("is_blue", "1")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            CommonUtils.tag("getOrderPrintInfo", "网络异常");
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            CommonUtils.tag("getOrderPrintInfo" + "\t" + response);
                            try {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                if (code == 1000) {
                                    printText(jsonObject.getString("data"), order_id, 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * 退单打印结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getOrderCancelPrintInfo(MessageEvent msg) {
        // On is_cancel_print, the flag parameter is added only when s2 is non-empty. A code of
        // 1000 prints the data field with type 2.
        if ("is_cancel_print".equals(msg.action)) {
            String order_id = msg.s0;
            String currentPrint = msg.s1;
            String flag = msg.s2;

            Map<String, String> params = new HashMap<>();
            params.put("order_id", order_id);
            params.put("type", currentPrint);
            if (!TextUtils.isEmpty(flag)) {
                params.put("flag", flag);
            }
            OkHttpUtils.get()
                    .url(Constance.API_BASE_URL + "/index/OrderPrint/getCancelBluetoothPrinterHtml")
                    .params(params)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            CommonUtils.tag("jiguang", "网络异常");
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                if (code == 1000) {
                                    printText(jsonObject.getString("data"), order_id, 2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void print(MessageEvent msg) {
        // Prints s1 directly, with s0 as the order id and type 1, without any server request.
        if (msg.action.equals("print")) {
            CommonUtils.tag("print" + "\t" + msg.s0);
            printText(msg.s1, msg.s0, 1);
        }
    }

    public void printText(final String printText, String orderId, int type) {
        // Null text is ignored. The helper is recreated and initialised if missing, and the static
        // orderId is set before sending so the result is reported against it.
        if (printText != null) {
            MainNoX5Activity.orderId = orderId;
            if (mEvsaTroPrint == null) {
                mEvsaTroPrint = new EvsaTroPrint(MainNoX5Activity.this);
                mEvsaTroPrint.printInit();
            }
            mEvsaTroPrint.sendPrintData(printText,type);
        }
    }

    /**
     * Screen off starts the ScreenManager activity, and screen on or unlock finishes it.
     * mScreenManager is read only when a callback fires, and onCreate assigns it before
     * registering this listener.
     */
    private ScreenReceiverUtil.ScreenStateListener mScreenStateListener = new ScreenReceiverUtil.ScreenStateListener() {

        @Override
        public void onScreenOn() {
            mScreenManager.finishActivity();
        }

        @Override
        public void onScreenOff() {
            mScreenManager.startActivity();

        }

        @Override
        public void onUserPresent() {
            mScreenManager.finishActivity();
        }
    };
}
