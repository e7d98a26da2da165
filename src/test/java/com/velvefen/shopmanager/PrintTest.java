/*
 * Robolectric tests of the printing paths. Setup pairs a fake Bluetooth device as the only bonded
 * printer and points Constance.API_BASE_URL at a MockWebServer. The tests then drive printing
 * through the page bridge, EventBus MessageEvents and the reconnect on opening. Printed output is
 * checked by reading the bytes the socket shadow received and decoding them as GBK, and server
 * traffic by its paths, queries and form bodies. Since connecting, fetching and printing finish
 * off the main thread, await() polls in real time while draining the main looper.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.btprint.BTPrinterActivity;
import com.velvefen.shopmanager.btprint.BlueToothPrintManagerThread;
import com.velvefen.shopmanager.constance.Constance;
import com.velvefen.shopmanager.model.MessageEvent;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * The fake printer's address, also the value saved as LATEST_DEVICE_MAC after choosing it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainNoX5Activity> controller;
    private MainNoX5Activity home;
    private BluetoothDevice printer;

    @Before
    public void pairPrinterAndServe() throws Exception {
        // BLUETOOTH_CONNECT is granted alongside notifications for the Bluetooth calls these tests
        // make.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("Printer-58");
        // Only this device is bonded, so the printer list in BTPrinterActivity has exactly one
        // row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        server.start();
        // server.url("") ends in "/"; stripping it makes the request paths checked below begin
        // with a single slash.
        Constance.API_BASE_URL = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void close() throws Exception {
        // Null only when a test never reached openHome; the reconnect test destroys its first
        // controller itself, and this destroys the second.
        if (controller != null) {
            controller.destroy();
        }
        server.shutdown();
    }

    private MainNoX5Activity.WebAppInterface openHome() {
        controller = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        home = controller.get();
        return (MainNoX5Activity.WebAppInterface) shadowOf((WebView) home.findViewById(R.id.web_view))
                .getJavascriptInterface("evsatro");
    }

    /**
     * Polls up to 250 times, 20 ms apart, or about five seconds, idling the main looper each round
     * so posted callbacks run; the final assert fails if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private BluetoothSocket socket() throws Exception {
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID()); // Robolectric's one socket
    }

    /**
     * Waits until the sink holds at least length bytes, then reads exactly that many and decodes
     * them as GBK. The length must be the GBK byte count: "桌号 8\n" is 2 + 2 + 1 + 1 + 1 = 7 bytes
     * for 5 characters.
     */
    private String printed(int length) throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        await(() -> {
            try {
                return sink.available() >= length;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        byte[] bytes = new byte[length];
        // Assumes that one read returns every byte await saw as available.
        assertEquals(length, sink.read(bytes));
        return new String(bytes, Charset.forName("GBK"));
    }

    /**
     * Connects through the singleton to the bonded printer and fails the test unless connect
     * reports success.
     */
    private void connect() throws InterruptedException {
        assertTrue(BlueToothPrintManagerThread.getInstance().connect(MAC));
    }

    /**
     * The last URL loaded into the main web view, where the app's javascript: callbacks to the
     * page show up.
     */
    private String loaded() {
        return shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * Builds an event in the form the app's subscriber reads: the action plus three string fields.
     */
    private static MessageEvent event(String action, String s0, String s1, String s2) {
        MessageEvent event = new MessageEvent();
        event.action = action;
        event.s0 = s0;
        event.s1 = s1;
        event.s2 = s2;
        return event;
    }

    /**
     * startBa opens the printer list; clicking the bonded printer connects, saves its address,
     * finishes the list and lets the bridge report the device name.
     */
    @Test
    public void choosingPairedPrinterConnectsAndSavesIt() throws Exception {
        MainNoX5Activity.WebAppInterface js = openHome();
        js.startBa();
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(BTPrinterActivity.class.getName(), list.getComponent().getClassName());
        BTPrinterActivity screen = Robolectric.buildActivity(BTPrinterActivity.class, list).setup().get();
        assertEquals(1, screen.getListView().getCount());
        shadowOf(screen.getListView()).performItemClick(0);
        // The list finishes only after the connection completes off the main thread, hence polling
        // instead of a single idle.
        await(screen::isFinishing);
        assertEquals(MAC, SharedPreferenceUtil.getString("LATEST_DEVICE_MAC"));
        assertEquals("Printer-58", js.currentConnectedBTPrinter());
    }

    /**
     * Each page print job reports back through appback.getPrintInfo with its id: 'false' before a
     * printer is connected, 'true' after it, with the text reaching the socket.
     */
    @Test
    public void pagePrintReachesPrinterAndPageHearsTheOutcome() throws Exception {
        MainNoX5Activity.WebAppInterface js = openHome();
        js.printText("桌号 8\n", "A1");
        await(() -> "javascript:appback.getPrintInfo('A1','false')".equals(loaded()));
        connect();
        js.printText("桌号 8\n", "A2");
        await(() -> "javascript:appback.getPrintInfo('A2','true')".equals(loaded()));
        assertEquals("桌号 8\n", printed("桌号 8\n".getBytes("GBK").length));
    }

    @Test
    public void bluePrinterEventFetchesPrintsAndReportsBack() throws Exception {
        openHome();
        connect();
        // The first response, with code 1000, carries the text to print, and the second answers
        // the report sent after printing.
        server.enqueue(new MockResponse().setBody("{\"code\":1000,\"data\":\"订单 9\\n\"}"));
        server.enqueue(new MockResponse().setBody("{}"));
        // s0 is the order id and s1 the type, which appear in the fetch query alongside is_blue=1.
        EventBus.getDefault().post(event("is_blue_printer", "9", "1", null));
        RecordedRequest fetch = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/index/OrderPrint/getBluePrinterHtml?order_id=9&type=1&is_blue=1", fetch.getPath());
        await(() -> server.getRequestCount() == 2);
        assertEquals("订单 9\n", printed("订单 9\n".getBytes("GBK").length));
        RecordedRequest back = server.takeRequest(5, TimeUnit.SECONDS);
        // A successful print is reported as a form POST with state=2.
        assertEquals("POST /index/orderPrint/printerBack", back.getMethod() + " " + back.getPath());
        assertEquals("order_id=9&state=2", back.getBody().readUtf8());
    }

    /**
     * With no printer connected, a code-1000 fetch is reported with state=3. A code-1001 fetch is
     * neither printed nor reported, so the count stays at three.
     */
    @Test
    public void bluePrinterEventReportsFailureAndIgnoresOtherCodes() throws Exception {
        openHome();
        server.enqueue(new MockResponse().setBody("{\"code\":1000,\"data\":\"x\"}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{\"code\":1001,\"data\":\"y\"}"));
        EventBus.getDefault().post(event("is_blue_printer", "9", "1", null));
        await(() -> server.getRequestCount() == 2);
        // Discards the fetch so that the next request taken is the report.
        server.takeRequest();
        assertEquals("order_id=9&state=3", server.takeRequest().getBody().readUtf8());
        EventBus.getDefault().post(event("is_blue_printer", "10", "1", null));
        server.takeRequest(5, TimeUnit.SECONDS);
        // Gives any report that might follow the code-1001 reply time to arrive before counting,
        // running main-looper work between the sleeps.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void cancelPrintEventSendsFlagOnlyWhenGivenAndPrints() throws Exception {
        openHome();
        connect();
        server.enqueue(new MockResponse().setBody("{\"code\":1000,\"data\":\"退单 9\\n\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":1001}"));
        EventBus.getDefault().post(event("is_cancel_print", "9", "2", "1"));
        RecordedRequest withFlag = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("1", withFlag.getRequestUrl().queryParameter("flag"));
        assertEquals("/index/OrderPrint/getCancelBluetoothPrinterHtml", withFlag.getRequestUrl().encodedPath());
        assertEquals("退单 9\n", printed("退单 9\n".getBytes("GBK").length));
        EventBus.getDefault().post(event("is_cancel_print", "9", "2", ""));
        RecordedRequest noFlag = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(null, noFlag.getRequestUrl().queryParameter("flag"));
        assertEquals("9", noFlag.getRequestUrl().queryParameter("order_id"));
    }

    /**
     * A print event carries its text in s1 and prints it without fetching, so the only request is
     * the state=2 report for order s0.
     */
    @Test
    public void printEventPrintsAndReportsBack() throws Exception {
        openHome();
        connect();
        server.enqueue(new MockResponse().setBody("{}"));
        EventBus.getDefault().post(event("print", "7", "小票 7\n", null));
        assertEquals("小票 7\n", printed("小票 7\n".getBytes("GBK").length));
        await(() -> server.getRequestCount() == 1);
        assertEquals("order_id=7&state=2", server.takeRequest().getBody().readUtf8());
    }

    /**
     * With needAuto "1" and the bonded printer's address saved, opening the home screen reconnects
     * to it, and destroying the screen disconnects. With a saved address other than the bonded
     * printer's, a dialog offers to reconnect, and its positive button opens the printer list.
     */
    @Test
    public void resumeReconnectsLastPrinterOrOffersToReconnect() throws Exception {
        MyApplication.needAuto = "1";
        SharedPreferenceUtil.putString("LATEST_DEVICE_MAC", MAC);
        openHome();
        await(BlueToothPrintManagerThread::isConnected);
        assertEquals("Printer-58", BlueToothPrintManagerThread.getInstance().getConnectedDeviceName());
        controller.destroy();
        assertFalse(BlueToothPrintManagerThread.isConnected());

        SharedPreferenceUtil.putString("LATEST_DEVICE_MAC", "66:77:88:99:AA:BB");
        openHome();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上次连接的打印机设备已断开，请确认是否重连？", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BTPrinterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
