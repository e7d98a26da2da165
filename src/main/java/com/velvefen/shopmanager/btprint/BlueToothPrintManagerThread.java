/*
 * Keeps one Bluetooth printer connection for the process. getInstance starts a single
 * HandlerThread whose handler runs MSG_CONNECT requests sent through sendMsg. connect, write and
 * disconnect may also be called directly from any thread and lock on the instance. A failed queued
 * connect is reported as an autoReconnectFail EventBus event.
 */
package com.velvefen.shopmanager.btprint;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velvefen.shopmanager.model.MessageEvent;
import com.velvefen.shopmanager.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 蓝牙打印机连接线程：连接已配对的打印机(RFCOMM)，写入打印数据
 */
@SuppressLint("MissingPermission")
public class BlueToothPrintManagerThread extends HandlerThread implements Handler.Callback {
    public static final int MSG_CONNECT = 11; // obj为打印机MAC，失败时发送autoReconnectFail
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BlueToothPrintManagerThread instance;
    private Handler handler;
    private BluetoothSocket socket;
    /**
     * Empty whenever no socket is held; disconnect resets it.
     */
    private String connectedDeviceName = "";

    private BlueToothPrintManagerThread() {
        super("BlueToothPrintManagerThread");
    }

    public static synchronized BlueToothPrintManagerThread getInstance() {
        if (instance == null) {
            instance = new BlueToothPrintManagerThread();
            // The thread is started before getLooper, which only returns a looper for a started
            // thread, so the handler can bind to it.
            instance.start();
            instance.handler = new Handler(instance.getLooper(), instance);
        }
        return instance;
    }

    public static synchronized boolean isConnected() {
        return instance != null && instance.socket != null && instance.socket.isConnected();
    }

    public void sendMsg(Message msg) {
        handler.sendMessage(msg);
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_CONNECT is acted on; every message is reported as handled.
        if (msg.what == MSG_CONNECT && !connect((String) msg.obj)) {
            MessageEvent event = new MessageEvent();
            event.action = "autoReconnectFail";
            EventBus.getDefault().post(event);
        }
        return true;
    }

    /**
     * 连接已配对的设备，成功返回true
     */
    public synchronized boolean connect(String mac) {
        // Drops any current link first, so a failed attempt leaves nothing connected.
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // MAC matching ignores letter case; if no bonded device matches, the loop ends and
                // false is returned.
                if (device.getAddress().equalsIgnoreCase(mac)) {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    socket = s;
                    connectedDeviceName = device.getName();
                    return true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A null adapter or a Bluetooth error thrown as a runtime exception ends up here and
            // returns false like an I/O failure.
            CommonUtils.tag("BlueToothPrint", "connect " + mac + " failed: " + e);
        }
        return false;
    }

    /**
     * 以GBK写入打印机，成功返回true
     */
    public synchronized boolean write(String text) {
        if (!isConnected()) {
            return false;
        }
        try {
            // The whole string is encoded as GBK and sent in one write, then flushed.
            socket.getOutputStream().write(text.getBytes(Charset.forName("GBK")));
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            // A failed write drops the socket, so later writes return false until connect succeeds
            // again.
            disconnect();
            return false;
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Reached whether close succeeded or threw, so both fields are cleared either way.
            socket = null;
            connectedDeviceName = "";
        }
    }
}
