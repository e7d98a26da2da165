/*
 * Tests the scanning and image-saving calls that the home page makes through its JavaScript
 * interface. A scan call starts a capture screen for a result, asking for camera permission first
 * when it is missing. The scan helper types a code into that screen, presses its last button and
 * feeds the finished result back to the home activity. The answer reaches the page as a javascript
 * URL loaded into the WebView. imageDownload is served by a MockWebServer, and its outcome is read
 * from the toast it shows.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.ScanOneDimensionActivity;
import com.velvefen.shopmanager.activities.ScanReceiptActivity;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainNoX5Activity> controller;
    private MainNoX5Activity home;
    /**
     * Set in openHome from the WebView's "evsatro" interface, which every test drives.
     */
    private MainNoX5Activity.WebAppInterface js;

    @Before
    public void openHome() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        home = controller.get();
        js = (MainNoX5Activity.WebAppInterface) shadowOf((WebView) home.findViewById(R.id.web_view))
                .getJavascriptInterface("evsatro");
    }

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * The last URL the WebView loaded, which is how a scan result is seen by the page.
     */
    private String loaded() {
        return shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Types the code into the scanner screen, presses OK and hands its answer to the home screen. */
    private <T extends CaptureActivity> T scan(Class<T> screen, String code) {
        // Request code 200 marks the scanner request; checking it first means a wrong screen or
        // code fails here, not later.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(200, started.requestCode);
        T capture = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Assumes the capture layout's root has the text field as its next-to-last child and the
        // OK button as its last child.
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(form.getChildCount() - 2)).setText(code);
        form.getChildAt(form.getChildCount() - 1).performClick();
        // A result goes to the home screen only when the capture screen finished. A rejected code
        // leaves the page as it was.
        if (capture.isFinishing()) {
            shadowOf(home).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        }
        return capture;
    }

    @Test
    public void codeScanAsksForCameraThenHandsTypedCodeToPage() {
        // Without camera permission, the first thing started is the system permission request,
        // whose intent has no component.
        js.TwodimensionalCodeScan("order_no");
        assertNull(shadowOf(home).getNextStartedActivityForResult().intent.getComponent());
        int request = shadowOf(home).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests by itself, so the grant result is
        // delivered by hand. Only then is the scanner started.
        home.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        CaptureActivity capture = scan(CaptureActivity.class, "6901234567890");
        assertTrue(capture.isFinishing());
        assertEquals("javascript:appback.setCodeScanValue('6901234567890','order_no')", loaded());
    }

    @Test
    public void emptyCodeReturnsNothingAndSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        js.TwodimensionalCodeScan("order_no");
        // A blank code is treated as empty: the screen stays open, a toast appears and nothing is
        // sent to the page.
        CaptureActivity capture = scan(CaptureActivity.class, " ");
        assertFalse(capture.isFinishing());
        assertEquals("未扫描到内容", ShadowToast.getTextOfLatestToast());
        // The page still shows only the index URL loaded at start.
        assertEquals(app.getString(R.string.url_index), loaded());
    }

    @Test
    public void shopPayScanShowsAmount() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With this type the scanner is ScanReceiptActivity. From "shop_pay￥12.50" its first form
        // child shows "￥12.50".
        js.TwodimensionalCodeScan("shop_pay￥12.50");
        ScanReceiptActivity receipt = scan(ScanReceiptActivity.class, "134567890123456789");
        ViewGroup form = (ViewGroup) ((ViewGroup) receipt.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("￥12.50", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("javascript:appback.setCodeScanValue('134567890123456789','shop_pay￥12.50')", loaded());
    }

    @Test
    public void barCodeScanHandsCodeToPage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // SPUCodeScan opens the one-dimension scanner rather than CaptureActivity.
        js.SPUCodeScan("spu");
        scan(ScanOneDimensionActivity.class, "6901234567890");
        assertEquals("javascript:appback.setCodeScanValue('6901234567890','spu')", loaded());
    }

    @Test
    public void imageDownloadSavesToPicturesOrSaysItFailed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer serves queued responses in order, whatever the path. The first
            // download gets the bytes and the second gets 404.
            server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
            server.enqueue(new MockResponse().setResponseCode(404));
            js.imageDownload(server.url("/qr.jpg").toString());
            awaitToast("图片已保存到相册");
            File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            // Exactly one file in Pictures, holding the same bytes as the response body.
            assertEquals(1, saved.length);
            assertTrue(Arrays.equals(image, java.nio.file.Files.readAllBytes(saved[0].toPath())));
            js.imageDownload(server.url("/missing.jpg").toString());
            awaitToast("图片保存失败");
        }
    }

    private static void awaitToast(String text) throws InterruptedException {
        // The download finishes off the test thread, so this polls up to 250 times, 20 ms apart
        // (about 5 seconds). Each pass idles the main looper so a posted toast can show.
        for (int i = 0; i < 250 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
