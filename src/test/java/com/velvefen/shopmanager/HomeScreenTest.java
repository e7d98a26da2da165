/*
 * Robolectric tests that build the home WebView activity and drive it through its shadows,
 * checking what the user and the page would see. The areas covered are page progress and load
 * errors, network broadcasts, the back key, the JavaScript bridge registered as "evsatro", link
 * interception, the file chooser, page dialogs, the payment WebView and the startup prompts. Every
 * test calls open() so that the @After close() has a controller to destroy. The helpers read state
 * back from the shadows and never touch the activity's internals.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.StartActivity;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.utils.Global;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The Robolectric application, used here for string resources, system services and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); close() dereferences it, so a test that never calls open() fails in teardown.
     */
    private ActivityController<MainNoX5Activity> controller;
    private MainNoX5Activity home;
    private WebView web;

    /**
     * Runs before every test, so setup starts with the notification permission held and the
     * package reported as exempt from battery optimisation.
     */
    @Before
    public void exemptFromBatteryOptimisationWithNotificationsAllowed() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Because of this exemption, open() starts no battery request activity;
        // batteryOptimisationIsRequestedOnlyWhenNotExempt clears it to see the request.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * setup() drives the activity through create, start and resume before the main web view is
     * looked up by its id.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        home = controller.get();
        web = home.findViewById(R.id.web_view);
    }

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * Fetches the object the activity exposed to page scripts under the name "evsatro" and casts
     * it, so renaming that interface breaks every bridge test.
     */
    private MainNoX5Activity.WebAppInterface bridge() {
        return (MainNoX5Activity.WebAppInterface) shadowOf(web).getJavascriptInterface("evsatro");
    }

    /**
     * Runs every task already queued on the paused main looper; callbacks that post their work,
     * such as reloads and toasts, need this before asserting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops one started-activity intent per call, or returns null when none is left, so each call
     * consumes what it returns.
     */
    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The loading dialog shown during setup stays up at 70 percent progress and closes at 71, so
     * the threshold is strictly above 70.
     */
    @Test
    public void startShowsLoadingUntilPageIsPast70Percent() {
        open();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(app.getString(R.string.url_index), shadowOf(web).getLastLoadedUrl());
        WebView pay = home.findViewById(R.id.wv_pay);
        assertTrue(pay.getSettings().getJavaScriptEnabled());
        // The payment web view identifies itself to pages by appending this suffix to its user
        // agent.
        assertTrue(pay.getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onProgressChanged(web, 70);
        assertTrue(loading.isShowing());
        chrome.onProgressChanged(web, 71);
        assertFalse(loading.isShowing());
    }

    /**
     * A first load error makes the page fall back to the plain-http index; a second error hands
     * control to StartActivity, whose reload button starts the home screen again.
     */
    @Test
    public void firstLoadErrorReloadsHttpIndexSecondOffersRetry() {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, -2, "offline", app.getString(R.string.url_index));
        // The reload is posted rather than run inside the callback, so the URL changes only after
        // idling.
        idle();
        assertEquals(app.getString(R.string.url_index_http), shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, -2, "offline", app.getString(R.string.url_index_http));
        idle();
        Intent retry = next();
        assertEquals(StartActivity.class.getName(), retry.getComponent().getClassName());
        // This extra tells StartActivity that it was opened after a failed load.
        assertTrue(retry.getBooleanExtra("ismainreset", false));
        assertTrue(home.isFinishing());

        // Built from the retry intent so that StartActivity sees the same extra; with it, the
        // activity stays open instead of finishing.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, retry).setup().get();
        assertFalse(start.isFinishing());
        start.findViewById(R.id.btn_reload).performClick();
        assertEquals(MainNoX5Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    /**
     * The network hint is throttled on wall-clock time, which looper idling cannot advance, so the
     * test has to sleep for real. A broadcast within the window adds no toast, while one sent
     * after 3000 ms does.
     */
    @Test
    public void noNetworkHintIsNotRepeatedWithinThreeSeconds() throws InterruptedException {
        open();
        // With no active network info, the app treats the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", app.getString(R.string.url_index));
        idle();
        assertEquals(Global.netDisconnectHint, ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The count stays at 1, which shows that the broadcast inside the window was suppressed.
        assertEquals(1, ShadowToast.shownToastCount());
        Thread.sleep(3000); // the hint's clock is System.currentTimeMillis()
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * A connectivity broadcast alone, with no earlier toast, is enough to show the hint.
     */
    @Test
    public void lostNetworkBroadcastToastsHint() {
        open();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Global.netDisconnectHint, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first press goes back in the page history, the second shows the exit hint and keeps the
     * screen open, and the third finishes the activity.
     */
    @Test
    public void backGoesBackInPageThenNeedsTwoPressesToClose() {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two history entries make canGoBack true for the first press only, since goBack moves to
        // the first entry.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8080/a");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8080/b");
        // A true return means the key was consumed; the activity handles the back key itself
        // rather than passing it on.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    /**
     * Writing the key "useJpushAlias" through putInStorage does not change what getFromStorage
     * returns for it, which stays "1".
     */
    @Test
    public void bridgeStorageAndAppInfo() {
        open();
        MainNoX5Activity.WebAppInterface js = bridge();
        assertEquals("1.2.8", js.getAppVersion());
        assertEquals(app.getString(R.string.oem), js.oemCode());
        assertEquals("1", js.useJpushAlias());
        js.putInStorage("shop_id", "12");
        assertEquals("12", js.getFromStorage("shop_id"));
        js.putInStorage("useJpushAlias", "0");
        assertEquals("1", js.getFromStorage("useJpushAlias"));
        assertFalse(js.isBGRun());
    }

    /**
     * Compatibility mode lets some insecure content load but blocks insecure scripts. Storage
     * reads depend on the page that last started: a foreign page reads "" and the shop page does
     * not read back the value written while the foreign page was current.
     */
    @Test
    public void onlyTheShopsPagesReachStorageAndPlainHttpScriptsAreBlocked() {
        open();
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        MainNoX5Activity.WebAppInterface js = bridge();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // No page has started yet, so this write goes to the storage used for the index loaded
        // during setup.
        js.putInStorage("token", "t1");
        client.onPageStarted(web, "https://other.example/", null);
        assertEquals("", js.getFromStorage("token"));
        js.putInStorage("token", "t2");
        client.onPageStarted(web, app.getString(R.string.url_index_http), null);
        assertEquals("t1", js.getFromStorage("token"));
    }

    /**
     * Copying text also shows a confirmation toast, and tuneUpBrowser hands its URL to an
     * ACTION_VIEW intent.
     */
    @Test
    public void bridgeToastClipboardAndBrowser() {
        open();
        MainNoX5Activity.WebAppInterface js = bridge();
        js.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        js.cutText("ORDER-1");
        assertEquals("ORDER-1", app.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        js.tuneUpBrowser("https://127.0.0.1/help");
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/help", view.getDataString());
    }

    /**
     * bluetoothPrinterAutoPrint sets a static on the application class, while setBlueToothPrint
     * writes shared preferences and logs exactly one row.
     */
    @Test
    public void bridgePrintSettings() {
        open();
        MainNoX5Activity.WebAppInterface js = bridge();
        js.bluetoothPrinterAutoPrint("1");
        assertEquals("1", MyApplication.needAuto);
        js.setBlueToothPrint("1", "tok");
        assertEquals("1", SharedPreferenceUtil.getString("autoPrint"));
        assertEquals("tok", SharedPreferenceUtil.getString("token"));
        // In this LIKE pattern, % matches any run of characters, so the row's event must contain
        // these pieces in this order.
        assertEquals(1, Logs.count("setBlueToothPrint%autoPrint:%1"));
    }

    /**
     * tel: links become ACTION_DIAL intents, and sms: links become smsto: intents that carry the
     * body only when a body query is present. Other app schemes are passed on as the data of an
     * intent. Plain https returns false so the WebView loads it itself, and no activity is
     * started.
     */
    @Test
    public void pageLinksOpenPhoneMessagesAndOtherApps() {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hello"));
        Intent sms = next();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10010"));
        sms = next();
        assertEquals("smsto:10010", sms.getDataString());
        assertNull(sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
        assertEquals("alipays://platformapi/startapp", next().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1:8443/order"));
        assertNull(next());
    }

    /**
     * The chooser is started for a result; RESULT_OK with data answers the page with a one-element
     * Uri array, and RESULT_CANCELED answers it with null.
     */
    @Test
    public void fileChooserHandsChosenFileOrNothingToPage() {
        open();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The same intent must be passed back so the shadow routes the result to the request code
        // the activity used.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        chrome.onShowFileChooser(web, answers::add, null);
        chooser = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("content://media/1", answers.get(0)[0].toString());
        assertNull(answers.get(1));
    }

    /**
     * Both page dialogs use the app name as their title: OK on an alert confirms its JsResult, and
     * the neutral button on a confirm dialog cancels it.
     */
    @Test
    public void pageAlertAndConfirmAnswerThePage() {
        open();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // The receiver records getResult() when the alert's result is confirmed, which is how
        // answers gets its single true.
        assertTrue(chrome.onJsAlert(web, "", "已保存", new JsResult(r -> answers.add(r.getResult()))));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Global.appName, shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(true), answers);
        JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
        assertTrue(chrome.onJsConfirm(web, "", "删除?", confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Global.appName, shadowOf(dialog).getTitle());
        // The neutral button, not a negative one, is the choice that cancels here.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric's JsResult records cancel() only
    }

    /**
     * weixinPay loads its URL into the payment web view, not the main one. Links with the weixin:
     * scheme start an activity, and once nothing can resolve them, the page shows a toast instead.
     */
    @Test
    public void weixinLinkOpensWeChatOrSaysItIsMissing() {
        open();
        bridge().weixinPay("http://127.0.0.1:8080/h5pay");
        idle();
        WebView pay = home.findViewById(R.id.wv_pay);
        assertEquals("http://127.0.0.1:8080/h5pay", shadowOf(pay).getLastLoadedUrl());
        WebViewClient client = shadowOf(pay).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", next().getDataString());
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, which is the case the app turns into the toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=2"));
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A checkmweb payment link is not loaded as given. The client appends "&redirect_url=" plus
     * pay_url and loads the result with pay_url as the Referer header.
     */
    @Test
    public void tenpayLinkGetsRefererAndRedirect() {
        open();
        WebView pay = home.findViewById(R.id.wv_pay);
        String payUrl = app.getString(R.string.pay_url);
        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, tenpay));
        assertEquals(tenpay + "&redirect_url=" + payUrl, shadowOf(pay).getLastLoadedUrl());
        assertEquals(payUrl, shadowOf(pay).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void notificationsOffShowsDialogWhoseSettingsOpensAppDetails() {
        // With app op 11 set to MODE_IGNORED for this uid and package, open() goes on to show the
        // dialog checked below.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(11, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        open();
        // The dialog appears only after the paused looper clock moves forward by one second, so it
        // is posted with a delay of at most that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通知栏未打开", shadowOf(dialog).getTitle());
        // The positive button opens the app-details settings screen for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void batteryOptimisationIsRequestedOnlyWhenNotExempt() {
        open();
        // With the @Before exemption in place, setup starts no activity at all.
        assertNull(next());
        // Destroyed by hand before the second open(); close() then destroys the second controller.
        controller.destroy();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        open();
        Intent request = next();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
    }
}
