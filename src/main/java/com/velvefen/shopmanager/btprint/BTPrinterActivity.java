/*
 * Lists bonded Bluetooth devices and, when one is tapped, connects to it on a pool thread through
 * the shared BlueToothPrintManagerThread. Results come back on the UI thread: success saves the
 * MAC and closes the list, failure shows a toast and keeps it open.
 */
package com.velvefen.shopmanager.btprint;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velvefen.shopmanager.utils.SharedPreferenceUtil;
import com.velvefen.shopmanager.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已配对的蓝牙设备列表，选择后连接并保存其MAC(LATEST_DEVICE_MAC)
 */
@SuppressLint("MissingPermission")
public class BTPrinterActivity extends ListActivity {
    /**
     * Kept in the same order as the displayed names, so a list position indexes both.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter means the device has no Bluetooth; the list then stays empty and the
        // toast below is shown.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        if (devices.isEmpty()) {
            Toast.makeText(this, "没有已配对的蓝牙设备", Toast.LENGTH_SHORT).show();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String mac = devices.get(position).getAddress();
        // The RFCOMM connect blocks, so it runs off the main thread.
        ThreadManager.getThreadPoolProxy().execute(() -> {
            boolean connected = BlueToothPrintManagerThread.getInstance().connect(mac);
            // The preference write, toasts and finish are done back on the UI thread.
            runOnUiThread(() -> {
                if (connected) {
                    SharedPreferenceUtil.putString("LATEST_DEVICE_MAC", mac);
                    Toast.makeText(this, "打印机已连接", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, "打印机连接失败", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
