/*
 * Hosts a web app in a Tencent X5 WebView and gives its JavaScript a native bridge, registered as
 * "evsatro", for Bluetooth printing, code scanning, push tag and alias binding, clipboard,
 * downloads and key-value storage. onCreate must build the views (initView) and the shared Handler
 * (registerHandler) before setWebView starts loading, because the page callbacks dismiss the
 * loading dialog and post message codes to that Handler. It also registers the push services, the
 * network and battery receivers, the wake and Wi-Fi locks, and starts several background services.
 * EventBus events, and static methods callable from other classes, fetch print content from the
 * server, drive the printer, and report results back into the page through javascript: URLs on the
 * static webView. onDestroy undoes the registrations and nulls the static handler and webView, so
 * static callers must check them for null.
 */
package com.velvefen.shopmanager.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.alibaba.fastjson.JSON;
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
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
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

public class MainX5Activity extends AppCompatActivity {
    private static final String TAG = "WebviewScene";
    /**
     * Connectivity broadcast action that registerNetChangeReceiver filters on and
     * NetChangeReceiver compares against before updating haveNet.
     */
    private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Message codes for the shared handler. Only LOAD_ERROR does work in its switch; onPageStarted
     * sends LOAD_ING, and the other two cases just break.
     */
    static final int LOAD_ING = 99;
    static final int LOAD_COMPLETE = 100;
    static final int LOAD_ERROR = 101;
    static final int LOAD_REWORK = 102;

    private ClipboardManager cmb;
    /**
     * Static so that onPrintResult, callBackJs and getBackExtra can run page JavaScript without an
     * instance. onDestroy sets it to null, which is why those methods test for null first.
     */
    public static WebView webView;
    public WebView wvPay;
    /**
     * Written by onPageStarted on the UI thread and read by getFromStorage and putInStorage on the
     * JavaScript bridge thread. It decides whether the current page may use native storage.
     */
    private volatile String pageUrl;// 主页面当前地址(网页存储只对首页站点开放)
    /**
     * Single-URI upload callback used by the openFileChooser overloads. It is delivered and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI upload callback from onShowFileChooser. When both are set it takes priority over
     * mUploadMessage, and it is cleared once onActivityResultAboveL delivers the result.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private Context mContext;
    /**
     * Regular expressions checked against the lowercased URL in onPageFinished. A match clears the
     * back history. While this field is null, no history is cleared.
     */
    private String[] clearHisUrls;

    // 保持CPU运行的wakeLock和保持wifi的wifiLock
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private NetChangeReceiver netChangeReceiver = null;// 断网重新加载广播接收器
    private BatteryReceiver mBatteryReceiver = null;//监听电量变化的receiver
    /**
     * Set by NetChangeReceiver and read on the request-interception thread, which posts the
     * offline hint while it is false.
     */
    private boolean haveNet = true;
    private Dialog mdialog;
    /**
     * The two timestamps, in milliseconds, that notNetworkHint uses to throttle toasts: any hint
     * at all, and the slower background hint.
     */
    private long hintNotNetworkTime = 0;
    private long hintBGNotNetworkTime = 0;//后台断网提醒时间
    private SoundPool soundPool = null;
    private int streamId = 0;
    private int soundId = 0;
    /**
     * Time of the last back press that showed the exit toast. onKeyDown finishes only if the next
     * press comes within 2000 ms.
     */
    private long exitTime = 0;
    /**
     * Becomes true on the first main-frame load error and is only ever set to true here. The first
     * error therefore sends LOAD_ERROR, and every later error sends 404, which restarts through
     * StartActivity.
     */
    private boolean error = false;
    /**
     * Request code shared by every file chooser launch. onActivityResult matches it to route the
     * picked files back to the page.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;

    /**
     * Built on the UI thread in registerHandler, so its callback runs on the main looper. Other
     * classes reach it through getHandler. onDestroy nulls it, so holders must expect null.
     */
    private static Handler handler;

    public static Handler getHandler() {
        return handler;
    }

    private ScreenReceiverUtil mScreenListener;
    private ScreenManager mScreenManager;

    private JobSchedulerManager mJobManager;

    /**
     * Starts the ScreenManager activity when the screen turns off, and finishes it when the screen
     * turns on or the user unlocks.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Needed for the @Subscribe methods below to receive MessageEvent posts. onDestroy
        // unregisters this activity.
        EventBus.getDefault().register(this);

        JPushInterface.setDebugMode(true);

        /*
        极光手机推送
         */
        JPushUPSManager.registerToken(this, getString(R.string.JPUSH_APPKEY), null, "", new UPSRegisterCallBack() {
            @Override
            public void onResult(final TokenResult tokenResult) {
                // Runs once the JPush token registration reports back, whatever the result: it
                // asks for the push permission and clears existing JPush tags.
                JPushInterface.requestPermission(MainX5Activity.this);
                PushUtils.INSTANCE.JPushCleanTag();
            }
        });

        // Registers the Alibaba Cloud push channel. Both outcomes are only logged, and tag binding
        // happens later in subscribeTopics.
        PushServiceFactory.getCloudPushService().register(getApplicationContext(), new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                CommonUtils.tag("init alicloudPush success\t" + s);
            }

            @Override
            public void onFailed(String s, String s1) {
                CommonUtils.tag("init alicloudPush failed\t" + s + "\t" + s1);
            }
        });

        // Trims the LogEvent table to today's rows before this session adds its own entries.
        deleteLogs();

        // mContext must be set first, because initView and later dialogs use it.
        mContext = this;
        // Must run before setWebView and setWebViewPay, which dereference webView and wvPay that
        // are only looked up here. It also shows the loading dialog that page callbacks later
        // dismiss.
        initView();
        // Comes before setWebView because loading starts there, and its client callbacks post to
        // handler without a null check.
        registerHandler();

        setWebView();

        setWebViewPay();

        registerNetChangeReceiver();
        registerBatteryReceiver();

        // Creates the singleton that onPageFinished later syncs through
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        acquireWakeLock(); // 保持CPU运行

        acquireWifiLock(); // 保持wifi常开

        // android4.4及以上判断通知栏是否打开，
        // 通知栏未打开提示用户到设置里面去打开
        if (getAndroidOSVersion() >= Build.VERSION_CODES.KITKAT) {
            // Delays the notification check by 1000 ms. If it reports notifications off, or
            // reflection fails, the settings prompt dialog appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isNotificationEnabled(getApplicationContext())) {
                        setNotice();
                    }
                }
            }, 1000);
        }

        mScreenListener = new ScreenReceiverUtil(this);
        mScreenManager = ScreenManager.getScreenManagerInstance(this);

        mScreenListener.setScreenReceiverListener(mScreenStateListener);

        // Starts the job scheduler on API 21 and above. A failure is only printed, which leaves
        // mJobManager null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                mJobManager = JobSchedulerManager.getJobSchedulerInstance(this);
                mJobManager.startJobScheduler();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        startService(new Intent(this, PlayerMusicService.class));

        // MonitorService is started only when a running service with that class name is not found.
        // The other services are started every time, and a service that is already running just
        // gets another start command.
        if (!CommonUtils.isServiceRunning("com.velvefen.shopmanager.services.MonitorService")) {
            startService(new Intent(this, MonitorService.class));
        }

        startService(new Intent(this, PrinterInfoService.class));

        startService(new Intent(this, Service1.class));

        // Tries to switch Wi-Fi on 7000 ms after creation; any exception is dropped.
        new Handler().postDelayed(() -> {
            try {
                CommonUtils.startWifi(getApplicationContext());
            } catch (Exception e) {
            }
        }, 7000);

        intoWhiteList();
    }

    /**
     * On API 23 and above, if the app is not yet exempt from battery optimizations, this opens the
     * system request screen for this package. A missing screen is caught and printed.
     */
    private void intoWhiteList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = MyApplication.getInstance().getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean mIsInWhitelist = powerManager.isIgnoringBatteryOptimizations(packageName);
            if (!mIsInWhitelist) {
                Intent mIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                mIntent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(mIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes every LogEvent whose date column differs from CommonUtils.getDate(), so only the
     * current day's rows remain. Any database error is printed and ignored.
     */
    private void deleteLogs() {
        try {
            String currentDate = CommonUtils.getDate();
            LitePal.deleteAll(LogEvent.class, "date != ?", currentDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void andPermission() {
        // Requests the camera, storage and location groups, and separately the phone-state
        // permission. No granted or denied callbacks are attached, so the outcome is not acted on.
        AndPermission.with(this).runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION)
                .start();

        AndPermission.with(this).runtime()
                .permission("android.permission.READ_PHONE_STATE")
                .start();
    }

    /**
     * 获取Android OS的版本
     */
    private int getAndroidOSVersion() {
        int osVersion;
        try {
            // Parses the legacy string form of the SDK level. A non-numeric value becomes 0, which
            // fails the KitKat check in onCreate and skips the notification prompt.
            osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            osVersion = 0;
        }
        return osVersion;
    }

    /**
     * Android4.4及以上判断通知栏是否打开
     *
     * @return true为已打开，false为未打开
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {

        // Reads the hidden OP_POST_NOTIFICATION constant and calls checkOpNoThrow by reflection
        // for this app's uid and package. It returns true only for MODE_ALLOWED.
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored.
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
        // Each reflection failure ends here, so notifications count as disabled and onCreate shows
        // the settings prompt.
        return false;
    }

    /**
     * Android4.4及以上通知栏未打开给用户提示
     */
    private void setNotice() {
        // The positive button opens this app's detail settings page. The negative button has an
        // empty handler, so the dialog only closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainX5Activity.this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSet();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * 前往应用详情设置页面
     */
    private void goToSet() {
        Intent intent = new Intent();
        // Opens the system detail page for this package. No ActivityNotFoundException is caught
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));

        startActivity(intent);
    }

    // 保持CPU运行
    private void acquireWakeLock() {
        // A partial wake lock keeps the CPU running while the screen is off. Since it is not
        // reference counted, one release frees it whatever the number of acquires. It has no
        // timeout and is held until releaseWakeLock in onDestroy.
        if (wakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = mPowerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Built again on every onResume. autoReconnectFail only shows it and never rebuilds it.
     */
    private AlertDialog autoReConnectFailDialog;

    protected void onResume() {
        super.onResume();

        // "Reconnect" opens the printer picker through mEvsaTroPrint, and "Ignore" only dismisses.
        autoReConnectFailDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("上次连接的打印机设备已断开，请确认是否重连？")
                .setPositiveButton("重新连接", (dialog, which) -> {
                    mEvsaTroPrint.startBTPrinterActivity();
                    dialog.dismiss();
                })
                .setNegativeButton("忽略", (dialog, which) -> {
                    dialog.dismiss();
                }).create();
        // Auto-reconnect needs three things: the page has set the flag to "1" through
        // bluetoothPrinterAutoPrint, no printer is connected, and a MAC from an earlier connection
        // is saved.
        if ("1".equals(MyApplication.needAuto) && !BlueToothPrintManagerThread.isConnected() &&
                !TextUtils.isEmpty(SharedPreferenceUtil.getString("LATEST_DEVICE_MAC"))) {
            String mac = SharedPreferenceUtil.getString("LATEST_DEVICE_MAC");
            Message message = Message.obtain();
            message.what = BlueToothPrintManagerThread.MSG_CONNECT; // 按上次连接的MAC自动重连
            message.obj = mac;
            BlueToothPrintManagerThread.getInstance().sendMsg(message);
        }
    }

    /**
     * Every MessageEvent reaches all the subscribers in this class, so each one filters on its own
     * action string. This one shows the dialog only if it exists and is not already visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoReconnectFail(MessageEvent messageEvent) {
        if ("autoReconnectFail".equals(messageEvent.action)) {
            if (autoReConnectFailDialog != null && !autoReConnectFailDialog.isShowing()) {
                autoReConnectFailDialog.show();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Returns early when no upload is pending. A stray chooser result then neither throws
            // nor calls a stale callback.
            if (null == this.mUploadMessage && null == mUploadCallbackAboveL)
                return;
            // A cancelled or empty result becomes null, which tells the page that nothing was
            // chosen.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        // Request code 200 comes from both scan launchers in the bridge. The scanned text goes
        // back to the page through setScanner, together with the stored jscanShu.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // 扫描结果回传给页面
            String scanResult = intent.getStringExtra("scan_result");
            setScanner(scanResult);
        }
    }

    /**
     * Argument the page passed to the last scan call. It is echoed back unchanged as the second
     * argument of appback.setCodeScanValue.
     */
    private String jscanShu = "";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void onActivityResultAboveL(int requestCode, int resultCode,
                                        Intent intent) {
        // Builds a URI array from ClipData for multi-select. If the intent also carries a data
        // string, that single URI replaces the array. For example, two items and no data give two
        // URIs, one data URI gives one URI, and a cancel gives null.
        if (requestCode != FILECHOOSER_RESULTCODE
                || mUploadCallbackAboveL == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == RESULT_OK) {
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

        // The callback must be answered, even with null, before the WebView can offer another
        // chooser. Clearing it stops a second delivery.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    // 变线程中处理UI
    private void registerHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_ING:
                        break;
                    case LOAD_COMPLETE:
                        break;
                    case LOAD_REWORK:

                        break;
                    case LOAD_ERROR:
                        // With no network this shows the throttled offline hint. Otherwise, if an
                        // earlier load failed, it clears history and reloads the index over the
                        // HTTP URL resource.
                        if (!HttpGetUtils.isOpenNetwork(MainX5Activity.this)) {
                            notNetworkHint();
                        } else {
                            if (error) {
                                webView.clearHistory();
                                webView.loadUrl(getResources().getText(R.string.url_index_http).toString());
                            }
                        }
                        break;
                    case 200336:
                        Toast.makeText(MainX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                    case 2015:
                        notNetworkHint();
                        break;
                    case 200341:
                        Toast.makeText(MainX5Activity.this, Global.hintPNClose, Toast.LENGTH_LONG).show();
                        break;
                    // Code 404 restarts through StartActivity, and code 20 dismisses the loading
                    // dialog. The other numeric codes show the toasts or hints listed.
                    case 404:
                        myDialogShow();
                        break;
                    case 20:
                        mdialog.dismiss();
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing by default.
                return false;
            }
        });
    }

    private void myDialogShow() {
        // Hands off to StartActivity with ismainreset set, then finishes this activity, so
        // onDestroy releases everything.
        Intent intent = new Intent(MainX5Activity.this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        finish();
    }

    //提示用户无网络
    private void notNetworkHint() {
        // Throttles offline toasts. Calls within 2999 ms of the last one are ignored. In the
        // foreground a toast appears at most every 3 s. In the background it appears only if
        // 600000 ms have passed since the last background mark. Because that mark starts at 0, the
        // very first call always shows a toast.
        long curTime = System.currentTimeMillis();
        if (curTime - hintNotNetworkTime > 2999) {
            boolean hint = !isBackground();
            // This check also runs in the foreground, so a foreground toast after 10 minutes
            // resets the background timer too.
            if (curTime - hintBGNotNetworkTime > 600000) {
                hint = true;
                hintBGNotNetworkTime = curTime;
            }
            hintNotNetworkTime = curTime;
            if (hint) {
                Toast.makeText(this, Global.netDisconnectHint,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Created in initView and recreated in printText if it is missing. Every print request goes
     * through this object.
     */
    private EvsaTroPrint mEvsaTroPrint;

    private void initView() {
        // Started through the application context so that the service start is not tied to this
        // activity.
        getApplication().startService(new Intent(this, KeepAliveService.class));
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mEvsaTroPrint = new EvsaTroPrint(this);
        mEvsaTroPrint.printInit();
        // This loading dialog cannot be dismissed by touching outside it. It is closed by page
        // progress above 70, onPageFinished, onReceivedError, or handler code 20.
        mdialog = new Dialog(this, R.style.loading_dialog);
        mdialog.setContentView(R.layout.mydialog);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();
        webView = findViewById(R.id.web_view);
        wvPay = findViewById(R.id.wv_pay);

        // If a push ringtone is playing, the first touch stops it and is consumed (returns true),
        // so the page does not receive that touch.
        webView.setOnTouchListener((v, event) -> {
            if (PushMessageReceiver.mRingtone != null && PushMessageReceiver.mRingtone.isPlaying()) {
                PushMessageReceiver.mRingtone.stop();
                return true;
            }
            return false;
        });

        CommonUtils.tag("X5", webView.getX5WebViewExtension() + "");
    }

    /**
     * Reset to true by the weixinPay bridge call. On Android 4.4.3 and 4.4.4 it lets the redirect
     * script load only once per payment, because that script's navigation comes back through
     * shouldOverrideUrlLoading with the same host.
     */
    boolean firstVisitWXH5PayUrl = true;

    private void setWebViewPay() {
        // Settings for the payment WebView: JavaScript, DOM storage and zoom without on-screen
        // controls. The user agent gets the " /APPBT_ANDROID" suffix so pages can tell they run
        // inside this app.
        WebSettings webSettings = wvPay.getSettings();
        webSettings.setLoadWithOverviewMode(true);//适应屏幕
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        // 设置承载该WebView的app的UA
        String userAgent = webSettings.getUserAgentString();
        userAgent = userAgent + " /APPBT_ANDROID";
        webSettings.setUserAgentString(userAgent);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setDisplayZoomControls(false);

        //设置WebView的RemoveJavascriptInterfaces
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        } else {
            if (webView != null) {
                wvPay.removeJavascriptInterface("searchBoxJavaBridge_");
                wvPay.removeJavascriptInterface("accessibility");
                wvPay.removeJavascriptInterface("accessibilityTraversal");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The payment view loads mixed HTTP content on HTTPS pages without restriction.
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        wvPay.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Url", url);
                // weixin: links go to an external app. If that fails, a toast appears and the
                // WebView still does not load the link.
                if (url.startsWith("weixin://")) { //加载的url是微信格式的就交给微信处理
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) { // 防止crash (如果手机上没有微信)
                        Toast.makeText(MainX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                else if (url.contains("wx.tenpay.com")) //一定要插入Referer参数
                {
                    // The pay Referer comes from R.string.pay_url and is also appended as
                    // redirect_url with "&", so the incoming URL must already have a query string.
                    // For example, "...?a=1" becomes "...?a=1&redirect_url=<referer>".
                    String mReferer = getString(R.string.pay_url); // 支付请求使用的Referer
                    /**
                     * Android 4.4.3和4.4.4通过loadDataWithBaseURL带上Referer
                     */
                    if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                        if (firstVisitWXH5PayUrl) {
                            //以mReferer为baseUrl，用loadDataWithBaseURL载入跳转脚本
                            view.loadDataWithBaseURL(mReferer, "<script>window.location.href=\"" + url + "&redirect_url=" + mReferer + "\";</script>", "text/html", "utf-8", null);
                            firstVisitWXH5PayUrl = false;
                        }
                        return false;
                    } else {
                        // Other releases reload the URL with an explicit Referer header and return
                        // true, so the WebView does not also load the original.
                        Map<String, String> extraHeaders = new HashMap<String, String>(1);
                        extraHeaders.put("Referer", mReferer);
                        view.loadUrl(url + "&redirect_url=" + mReferer, extraHeaders);
                    }
                    return true;
                }
                return false;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The API 21 overload delegates to the string version, so both callback paths
                // apply the same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches the payment view to a hardware layer once a page has finished.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                } else {

                }
            }

            /**
             * 在6.0或者以上执行
             * 在6.0以下执行这个方法handler.onReceivedError不会回调
             */
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rerror) {
                super.onReceivedError(view, request, rerror);
                request.isForMainFrame();
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Certificate errors on the payment view cancel the load instead of continuing it.
                handler.cancel();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setWebView() {
        // 不显示边缘渐变
        webView.setFadingEdgeLength(0);
        WebSettings webSettings = webView.getSettings();
        // 设置允许执行js脚本
        webSettings.setJavaScriptEnabled(true);
        // 允许js弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 开启数据库
        webSettings.setDatabaseEnabled(true);
        // 设置字体大小
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // 支持viewport
        webSettings.setUseWideViewPort(true);
        // 自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        // 定位数据库路径
        webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        // 应用可以有缓存
        webSettings.setAppCacheEnabled(true);
        //关闭webview中缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 允许访问文件
        webSettings.setAllowFileAccess(true);

        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        // 开启定位权限
        webSettings.setGeolocationEnabled(true);

        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setSaveFormData(false);
        // 设置承载该WebView的app的UA
        String userAgent = webSettings.getUserAgentString();
        // Adds two suffixes to the main view's user agent, " /APPBT_ANDROID /SupportViewPort", so
        // the web app can detect the host and its viewport support.
        userAgent = userAgent + " /APPBT_ANDROID" + " /SupportViewPort";
        webSettings.setUserAgentString(userAgent);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);

        // https页面可显示http图片等，但不加载http脚本(页面可调用evsatro)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // 滚动条默认有渐退
        webView.setVerticalFadingEdgeEnabled(true);
        // 隐藏垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
        // 隐藏水平滚动条
        webView.setHorizontalScrollBarEnabled(false);

        // 设置webview的JavascriptInterface对象
        webView.addJavascriptInterface(new WebAppInterface(this), "evsatro");

        // pageUrl is set before loading so that storage calls made before onPageStarted are still
        // checked against the index host.
        pageUrl = getString(R.string.url_index);
        webView.loadUrl(getResources().getText(R.string.url_index).toString());

        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            public void onProgressChanged(WebView view, int progress) {
                // Closes the loading dialog once progress passes 70, for example at 71, before the
                // page has fully finished.
                if (progress > 70) {
                    mdialog.dismiss();
                }
                super.onProgressChanged(view, progress);
            }

            // 文件选择
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The openFileChooser overloads are called by older WebView versions. Each one
                // stores the single-URI callback and opens a chooser for any openable type, and
                // the result returns in onActivityResult.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainX5Activity.this.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainX5Activity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            public boolean onShowFileChooser(WebView mWebView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // The accept types and capture mode in fileChooserParams are ignored. Returning
                // true promises the WebView that filePathCallback will be answered, which
                // onActivityResultAboveL does.
                mUploadCallbackAboveL = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                MainX5Activity.this.startActivityForResult(
                        Intent.createChooser(intent, "File Browser"),
                        FILECHOOSER_RESULTCODE);
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainX5Activity.this.startActivityForResult(Intent.createChooser(
                        i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {

                // Shows the page's alert in a native dialog titled with the app name. The page
                // stays blocked until result is confirmed or cancelled, which is why the cancel
                // listener also resolves it. Returning true suppresses the WebView's own dialog.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(Global.appName).setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        });

                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                b.setIcon(R.mipmap.ic_launcher);
                b.create().show();
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                // OK confirms, which the page sees as true. The neutral button and back-cancel
                // both call cancel, which the page sees as false.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(Global.appName).setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                b.setIcon(R.mipmap.ic_launcher);
                b.create().show();
                return true;
            }

            /**
             * 重写onGeolocationPermissionsShowPrompt这个方法，目的是获取定位权限
             */
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissionsCallback callback) {
                // Grants geolocation to every origin without remembering the choice, so each later
                // request goes through here again.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {

                // Runs off the UI thread once for each resource. While offline it posts code 2015,
                // which notNetworkHint throttles. Returning null lets the request go ahead
                // normally.
                if (!haveNet) {
                    handler.sendEmptyMessage(2015);
                }

                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Tracks the page now loading so that the storage bridge judges the right host.
                pageUrl = url;
                handler.sendEmptyMessage(LOAD_ING);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer with the number filled in. If no dialer exists the
                // error is ignored, and the link is always consumed.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {

                    }
                    return true;
                } else if (url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // For "sms:123?body=hi" this takes "123" as the number and "hi", the text
                        // after the first "=", as the body. "sms:123" with no body gives "123". If
                        // "body" appears but "?" does not, substring throws, the exception is
                        // swallowed, and the URL falls to the generic handling below.
                        if (url.contains("body")) {
                            String phoneNumber = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String smsBody = url.substring(url.indexOf("=") + 1);
                            intent.setData(Uri.parse("smsto:" + phoneNumber));
                            intent.putExtra("sms_body", smsBody);
                        } else {
                            String phoneNumber = url.substring(url.indexOf(":") + 1);
                            intent.setData(Uri.parse("smsto:" + phoneNumber));
                        }
                        startActivity(intent);
                        return true;
                    } catch (Exception ignored) {

                    }
                }

                // http and https URLs stay in the WebView. Any other scheme goes to an external
                // app, and if none accepts it the call falls through to the default.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception ignored) {

                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Saves cookies to storage on every page finish, using the instance created in
                // onCreate.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);

                // 这里控制Activity加载时清除历史记录，只显示一页
                if (clearHisUrls != null) {
                    for (String clearHisUrl : clearHisUrls) {
                        if (url.toLowerCase().matches(clearHisUrl)) {
                            webView.clearHistory();
                            break;
                        }
                    }
                }
                // 页面加载完成
                mdialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The first error stops and blanks the view and sends LOAD_ERROR for a retry or
                // hint. Every later error sends 404 and restarts through StartActivity. Both paths
                // close the loading dialog.
                if (!error) {
                    error = true;
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(LOAD_ERROR);
                } else {
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                mdialog.dismiss();
            }
        });
    }

    public void setUploadMessage(ValueCallback uploadMessage) {
        mUploadMessage = uploadMessage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web history. At its start, a first press shows a toast and a second
        // press within 2000 ms finishes. For example, presses at 0 and 1500 ms exit, while presses
        // at 0 and 2500 ms show the toast twice.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if (System.currentTimeMillis() - exitTime > 2000) {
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

    /**
     * Object exposed to page JavaScript as "evsatro". Its methods run on a WebView background
     * thread, so view and printer work is posted with runOnUiThread.
     */
    public class WebAppInterface {

        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void weixinPay(String url) {
            // Resets the one-time redirect flag for a new payment, then loads the payment URL in
            // the hidden payment view on the UI thread.
            firstVisitWXH5PayUrl = true;
            CommonUtils.tag("weixinPay", url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wvPay.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            // Returns an empty string unless a printer is connected and the manager thread
            // instance exists.
            String deviceName = "";
            if (BlueToothPrintManagerThread.isConnected()) {
                BlueToothPrintManagerThread blueToothPrintManagerThread = BlueToothPrintManagerThread.getInstance();
                if (blueToothPrintManagerThread != null) {
                    deviceName = blueToothPrintManagerThread.getConnectedDeviceName();
                }
            }
            return deviceName;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // The no-argument form calls the two-argument one with time -1.
            playSound(null, -1);
        }

        @JavascriptInterface
        public void playSound(String url, int time) {

            // Posts code 2007 to the shared handler. arg1 is time minus one, or -1 when time is 0
            // or less, and arg2 is 5. For example, time 3 gives arg1 2, and time 0 gives arg1 -1.
            // The url argument is not passed on.
            Message message = Message.obtain();
            message.what = 2007;
            if (time <= 0) {
                message.arg1 = -1;
            } else {
                message.arg1 = time - 1;
            }
            message.arg2 = 5;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        @JavascriptInterface
        public void sendNotify(String about, String details,
                               String sound, long timeInterval, boolean canCancel) {
            // Posts code 2004 to the shared handler; none of the arguments go into the message.
            Message message = Message.obtain();
            message.what = 2004;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            // Returns the same process-importance check that notNetworkHint uses.
            return isBackground();
        }

        @JavascriptInterface
        public void printText(final String text, final String id) {
            Log.e("dayincontent", String.valueOf(text));
            if (text != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // orderId is stored in the static field that onPrintResult later reports
                        // back. Flag 0 is passed to sendPrintData. Null text is ignored.
                        orderId = id;
                        mEvsaTroPrint.sendPrintData(text, 0);
                    }
                });

            }
        }

        @JavascriptInterface
        public void startBa() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEvsaTroPrint.startBTPrinterActivity();
                }
            });
        }

        @JavascriptInterface
        public String oemCode() {
            // Read through the application instance, so it does not depend on this bridge's
            // context.
            return MyApplication.getInstance().getString(R.string.oem);
        }

        @JavascriptInterface
        public void unsubscribeTopics(String[] array) {
            // The topic array is not used. Logging out deletes the JPush alias, unbinds the
            // Alibaba tags, and clears the values SharedPreferenceUtil stores.
            PushUtils.INSTANCE.JPushDeleteAlias();
            PushUtils.INSTANCE.aliPushUnBindTag();

            SharedPreferenceUtil.clear();
        }

        @JavascriptInterface
        public void subscribeTopics(String[] array, String userTel) {
            // A null array does nothing, and a non-empty array is required because element 0
            // becomes the alias. The alias and phone number are saved to preferences and statics.
            // The JPush alias is set 10000 ms later on the main thread. All entries are bound as
            // Alibaba device tags (target 1), and on success the tag list is logged.
            if (array == null) return;
            CommonUtils.tag("subscribeTopics", Arrays.toString(array) + "\t" + userTel);

            SharedPreferenceUtil.putString("alias", array[0]);
            MyApplication.alias = array[0];
            SharedPreferenceUtil.putString("userTel", userTel);
            MyApplication.userTel = userTel;
            handler.postDelayed(() -> PushUtils.INSTANCE.JPushSetAlias(array[0]), 10000);

            PushServiceFactory.getCloudPushService().bindTag(1, array, "tag to bind", new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    CommonUtils.tag("Aliyun bindTag success\t" + s);
                    PushServiceFactory.getCloudPushService().listTags(1, new CommonCallback() {
                        @Override
                        public void onSuccess(String s) {
                            CommonUtils.tag("Aliyun listTags\t" + s);
                        }

                        @Override
                        public void onFailed(String s, String s1) {
                        }
                    });
                }

                @Override
                public void onFailed(String s, String s1) {
                    CommonUtils.tag("Aliyun bindTag failed\t" + s + "\t" + s1);
                }
            });
        }

        @JavascriptInterface
        public void cutText(String text) {

            // Copies text through the legacy text ClipboardManager and shows a toast only when the
            // clipboard reports that it holds text afterwards.
            cmb.setText(text);

            if (cmb.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }

        }

        @JavascriptInterface
        public void presentPushSettingVC(String[] array) {
            // Element 0 of the array must exist. It is passed as the alias to PushSettingActivity.
            CommonUtils.tag("presentPushSettingVC", array[0]);
            Intent intent = new Intent(MainX5Activity.this, PushSettingActivity.class);
            intent.putExtra("alias", array[0]);
            startActivity(intent);
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(String shuju) {
            AndPermission.with(MainX5Activity.this).runtime()
                    .permission("android.permission.CAMERA")
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // After camera permission is granted, the argument is saved for the
                            // echo in setScanner. A value containing "shop_pay" must also contain
                            // "￥", because the extra starts there. For example, "shop_pay￥12.00"
                            // passes "￥12.00", while a value with no "￥" makes substring throw.
                            // Both screens reply with request code 200.
                            jscanShu = shuju;
                            Intent intent;
                            if (shuju.contains("shop_pay")) {
                                intent = new Intent(MainX5Activity.this, ScanReceiptActivity.class);
                                intent.putExtra("shop_pay", shuju.substring(shuju.indexOf("￥")));
                            } else {
                                intent = new Intent(MainX5Activity.this, CaptureActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            }
                            startActivityForResult(intent, 200);
                        }
                    })
                    .start();

        }

        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            // Opens the URL outside the app. When no app can handle it, nothing happens.
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }

        @JavascriptInterface
        public void imageDownload(final String picUrl) {

            // Downloads start only after the storage permission group is granted. Denial has no
            // handler.
            AndPermission.with(MainX5Activity.this).runtime()
                    .permission(Permission.Group.STORAGE)
                    .onGranted(permissions -> new ImageDownloadHelper(mContext, picUrl).startDownload())
                    .start();
        }

        @JavascriptInterface
        public void bluetoothPrinterAutoPrint(String auto) {
            // Kept only in the static MyApplication.needAuto field. onResume auto-reconnects only
            // when this is "1".
            MyApplication.needAuto = auto;
        }

        @JavascriptInterface
        public void SPUCodeScan(String shuju) {
            AndPermission.with(MainX5Activity.this).runtime()
                    .permission("android.permission.CAMERA")
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // Same flow as the QR scan, but it always opens the one-dimensional
                            // scanner and replies with request code 200.
                            jscanShu = shuju;
                            Intent intent = new Intent(MainX5Activity.this, ScanOneDimensionActivity.class);
                            startActivityForResult(intent, 200);
                        }
                    })
                    .start();
        }

        @JavascriptInterface
        public String getFromStorage(String key) {
            // "useJpushAlias" returns "1" for any page. Other keys are read only while pageUrl is
            // on the index host, and any other page gets an empty string.
            if (TextUtils.equals(key, "useJpushAlias")) {
                return "1";
            } else if (!CommonUtils.isIndexHost(mContext, pageUrl)) {
                return "";
            } else {
                return SharedPreferenceUtil.getString(key);
            }
        }

        @JavascriptInterface
        public void putInStorage(String key, String value) {
            // Writes from pages outside the index host are ignored without any error.
            if (CommonUtils.isIndexHost(mContext, pageUrl))
                SharedPreferenceUtil.putString(key, value);
        }

        @JavascriptInterface
        public void setBlueToothPrint(String autoPrint, String token) {
            // Saves autoPrint and token, then writes a LogEvent dated today, so deleteLogs keeps
            // it until the date changes.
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

        @JavascriptInterface
        public String getAppVersion() {
            return "1.2.8";
        }

        @JavascriptInterface
        public String useJpushAlias() {
            return "1";
        }
    }

    /**
     * 注册系统电量广播
     */
    private void registerBatteryReceiver() {
        // 注册广播接收者，监听系统广播的电量变化信息
        mBatteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current battery state as
        // soon as it is registered.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * 取消系统电量广播监听
     */
    private void unregisterBatteryReceiver() {
        // 动态注册的广播必须取消注销
        if (mBatteryReceiver != null)
            unregisterReceiver(mBatteryReceiver);
    }

    /**
     * <p>class name：NetChangeReceiver</p>
     * <p>class description：网络状态监听广播接收器</p>
     */
    private class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only updates the flag while connected. On loss it also posts code 2015 for the
            // offline hint, unless onDestroy has already nulled the handler.
            if (intent.getAction().equals(netAction)) {
                if (HttpGetUtils.isOpenNetwork(MainX5Activity.this)) {
                    haveNet = true;
                } else {
                    haveNet = false;
                    if (handler != null)
                        handler.sendEmptyMessage(2015);
                }
            }
        }

    }

    /**
     * <p>method name：registerNetChangeReceiver</p>
     * <p>method description：注册断网广播接收器</p>
     */
    private void registerNetChangeReceiver() {
        // The null check avoids double registration. Unregistering resets the field, so a later
        // register works again.
        if (netChangeReceiver == null) {
            netChangeReceiver = new NetChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(netAction);
            registerReceiver(netChangeReceiver, intentFilter);

        }
    }

    /**
     * <p>method name：unregisterNetChangeReceiver</p>
     * <p>method description：关闭监听断网广播接收器</p>
     */
    private void unregisterNetChangeReceiver() {
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
    }

    /**
     * 检测APP是否在后台运行，查询失败时按后台处理
     */
    public boolean isBackground() {
        // Looks for this package's process among the running processes and reports background when
        // its importance is not FOREGROUND. If the process is missing, the result stays false. Any
        // failure, including a null process list in the loop, counts as background.
        boolean isBackground = false;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())) {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isBackground = true;
                    }
                }
            }
        } catch (Exception e) {
            return true;
        }
        return isBackground;
    }

    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock() {
        // Releases only a held lock and then drops it, so a second call does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        // The lock is created once and not reference counted. It is acquired only if Wi-Fi is
        // available when this runs, which happens once from onCreate.
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isConnectWifi()) {
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    // wifi网络是否可用
    private boolean isConnectWifi() {
        // Reports whether the Wi-Fi network is available, based on NetworkInfo.isAvailable. A
        // device without Wi-Fi info returns false.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWorkInfo != null) {
            return netWorkInfo.isAvailable();
        }
        return false;
    }

    private void setAutoPrint(String autoPrint, String token) {
        // Persists the page's auto-print flag and token under fixed preference keys.
        SharedPreferenceUtil.putString("autoPrint", autoPrint);
        SharedPreferenceUtil.putString("token", token);
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {

        // Records the destroy event with the battery level and user details before any teardown,
        // so the log exists even if a later step fails.
        LogEvent logEvent = new LogEvent();
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.alias);
        logEvent.setEvent("MainX5Activity onDestroy");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());

        logEvent.save();

        EventBus.getDefault().unregister(this);
        // The view is destroyed before the handler is nulled. Callbacks still pending may use the
        // handler until then.
        webView.removeAllViews();
        webView.destroy();
        // 关闭监听断网广播接收器
        unregisterNetChangeReceiver();
        unregisterBatteryReceiver();
        handler = null;
        // Clears the static only if it still points at this activity's view, so a view that
        // another instance has already stored stays in place.
        if (webView == findViewById(R.id.web_view))
            webView = null;
        mEvsaTroPrint.printUninit();
        releaseWakeLock(); // 解锁
        releaseWifiLock();
        mScreenListener.stopScreenReceiverListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mJobManager.stopJobScheduler();
        }
        // Tells the keep-alive components to close once the activity's own resources are released.
        sendBroadcast(Utils.getCloseBrodecastIntent());
        super.onDestroy();

    }

    /**
     * Most recent order sent to the printer. It is shared by the bridge and printText, and only
     * the latest id is reported.
     */
    public static String orderId = "";

    public static void onPrintResult(boolean isPrintSuccess, int type) {
        // Type 0 calls appback.getPrintInfo with orderId and "true" or "false". Type 1 posts to
        // printerBack with state "2" on success and "3" on failure, and a network error is only
        // logged. Other types, such as flag 2 from cancel prints, do nothing.
        switch (type) {
            case 0:
                String url = "javascript:appback.getPrintInfo('" + orderId + "','" + isPrintSuccess + "')";
                if (webView != null)
                    webView.loadUrl(url);
                break;
            case 1:
                OkHttpUtils.post().url(Constance.API_BASE_URL + "/index/orderPrint/printerBack").addParams("order_id", orderId).addParams("state", isPrintSuccess ? "2" : "3").build().execute(new StringCallback() {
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

    public static void callBackJs(String result) {
        // The result is placed inside single quotes in the script. Nothing runs while the static
        // view is null.
        String url = "javascript:appback.handlePushNotify('" + result + "')";
        if (webView != null)
            webView.loadUrl(url);
    }

    //一维码/二维码扫描后回调给页面
    private void setScanner(String result) {
        // 转义扫描内容，避免其中的引号破坏脚本
        String value = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String url = "javascript:appback.setCodeScanValue('" + value + "','" + jscanShu + "')";

        webView.loadUrl(url);

        Log.d("MainX5Activity", result + "/" + jscanShu);
    }

    public static void getBackExtra(String extra) {
        // Passes extra inside single quotes to appback.getBackExtra on the page, if the view still
        // exists.
        String url = "javascript:appback.getBackExtra('" + extra + "')";
        if (webView != null)
            webView.loadUrl(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getOrderPrintInfo(MessageEvent messageEvent) {
        if (
                "is_blue_printer".equals(messageEvent.action)
        ) {
            // For "is_blue_printer" events this fetches printable HTML with is_blue=1. Only
            // response code 1000 prints, with flag 1, and JSON errors are printed.
            String orderId = messageEvent.s0;
            final String type = messageEvent.s1;
            OkHttpUtils.get().url(Constance.API_BASE_URL + "/index/OrderPrint/getBluePrinterHtml")
                    .addParams("order_id", orderId)
                    .addParams("type", type)
                    .addParams("is_blue", "1")
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    CommonUtils.tag("getOrderPrintInfo", "网络异常");
                }

                @Override
                public void onResponse(String response, int id) {
                    CommonUtils.tag("getOrderPrintInfo" + "\t" + response);
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        int code = jsonObject.getIntValue("code");
                        if (code == 1000) {
                            printText(jsonObject.getString("data"), orderId, 1);
                        }
                    } catch (com.alibaba.fastjson.JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getOrderCancelPrintInfo(MessageEvent messageEvent) {
        if (
                "is_cancel_print".equals(messageEvent.action)
        ) {
            String orderId = messageEvent.s0;
            final String type = messageEvent.s1;
            // The flag parameter is sent only when it is non-empty. A code 1000 response prints
            // its data with flag 2.
            final String flag = messageEvent.s2;
            HashMap<String, String> params = new HashMap<>();
            params.put("order_id", orderId);
            params.put("type", type);
            if (!TextUtils.isEmpty(flag))
                params.put("flag", flag);
            OkHttpUtils.get().url(Constance.API_BASE_URL + "/index/OrderPrint/getCancelBluetoothPrinterHtml")
                    .params(params)
                    .build().execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        int code = jsonObject.getIntValue("code");
                        if (code == 1000) {
                            printText(jsonObject.getString("data"), orderId, 2);
                        }
                    } catch (com.alibaba.fastjson.JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    CommonUtils.tag("getOrderCancelPrintInfo", "网络异常");
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void print(MessageEvent messageEvent) {
        // The action must be non-null here, unlike the other subscribers, which compare with the
        // constant first. Printing uses flag 1.
        if (messageEvent.action.equals("print")) {
            String orderId = messageEvent.s0;
            String contents = messageEvent.s1;
            printText(contents, orderId, 1);
        }
    }

    public void printText(String contents, String orderId, int flag) {
        // Null contents are ignored. The order id is stored before sending so the print result can
        // be matched. The printer helper is created on demand if initView's one is missing.
        if (contents != null) {
            MainX5Activity.orderId = orderId;
            if (null == mEvsaTroPrint) {
                mEvsaTroPrint = new EvsaTroPrint(MainX5Activity.this);
                mEvsaTroPrint.printInit();
            }
            mEvsaTroPrint.sendPrintData(contents, flag);
        }
    }
}
