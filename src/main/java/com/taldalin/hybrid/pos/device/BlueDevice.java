/*
 * Sets up a terminal whose peripherals are reached over Bluetooth, and reports the Android ID as
 * its serial number.
 */
package com.taldalin.hybrid.pos.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Terminal of any other maker: its card reader (PrmtReader) and printer (BTPrinter) are Bluetooth
 * devices paired with it. initDevice turns Bluetooth on when it is off.
 */
@SuppressLint("MissingPermission")
public class BlueDevice implements Device {
    private static final String TAG = BlueDevice.class.getName();
    private Context context;

    @Override
    public void initDevice(Context context) {
        // getSN uses this context, so initDevice must run first.
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "设备不支持蓝牙");
        } else if (!adapter.isEnabled()) {
            // enable only starts turning Bluetooth on and returns before the adapter is ready.
            adapter.enable();
        }
    }

    @Override
    public String getSN() {
        // ANDROID_ID stands in as the serial number, as it does for the other terminals here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
