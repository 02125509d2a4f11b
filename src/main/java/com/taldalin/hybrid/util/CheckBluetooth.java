/*
 * Asks the user to turn Bluetooth on as soon as it is constructed. A device with no default
 * adapter, or with Bluetooth already on, gets no request.
 */
package com.taldalin.hybrid.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/**
 * 设备有蓝牙且未打开时，请求打开蓝牙
 */
public class CheckBluetooth {
    public CheckBluetooth(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }
}
