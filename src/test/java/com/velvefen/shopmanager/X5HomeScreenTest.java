/*
 * Checks MainX5Activity, whose Tencent WebView wraps an android.webkit.WebView read through
 * getView(). The test covers the first load, the removal of an old saved LogEvent, a delayed Wi-Fi
 * switch-on, mixed-content mode, and page-bound storage through the "evsatro" interface.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.tencent.smtt.sdk.WebView;
import com.velvefen.shopmanager.activities.MainX5Activity;
import com.velvefen.shopmanager.model.LogEvent;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class X5HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsIndexDeletesOldLogsAndLaterTurnsWifiOn() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts off so the later switch-on can be seen.
        wifi.setWifiEnabled(false);
        LogEvent old = new LogEvent();
        old.setEvent("old");
        old.setDate("2000-01-01");
        // A saved entry dated 2000-01-01, which must be gone once the home screen has started.
        old.save();

        ActivityController<MainX5Activity> controller = Robolectric.buildActivity(MainX5Activity.class).setup();
        MainX5Activity home = controller.get();
        WebView web = home.findViewById(R.id.web_view);
        assertEquals(app.getString(R.string.url_index), shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl());
        assertEquals(0, Logs.count("old"));
        // After 6 seconds of looper time Wi-Fi is still off, and after 7 it is on, so the
        // switch-on is a delayed task due after 6 s and by 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(wifi.isWifiEnabled());

        android.webkit.WebView inner = (android.webkit.WebView) web.getView();
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, inner.getSettings().getMixedContentMode());
        MainX5Activity.WebAppInterface js = (MainX5Activity.WebAppInterface) shadowOf(inner).getJavascriptInterface("evsatro");
        SharedPreferenceUtil.putString("token", "t1");
        // With a page from another site loading, putInStorage writes nothing and getFromStorage
        // returns "".
        shadowOf(inner).getWebViewClient().onPageStarted(inner, "https://other.example/", null);
        js.putInStorage("token", "t2");
        assertEquals("", js.getFromStorage("token"));
        shadowOf(inner).getWebViewClient().onPageStarted(inner, app.getString(R.string.url_index), null);
        // Back on the index page, the stored value is still "t1", which shows the "t2" write never
        // reached preferences.
        assertEquals("t1", js.getFromStorage("token"));
        controller.destroy();
    }
}
