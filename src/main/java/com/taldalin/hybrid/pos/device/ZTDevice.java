/*
 * SZZT terminal setup that starts the DeviceManager asynchronously. The card reader and the
 * printer are filled in only when the listener receives the service-connected event, so both stay
 * null until then. The Android ID is reported as the serial number.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.taldalin.hybrid.activity.ZTActivity;
import com.szzt.sdk.device.DeviceManager;
import com.szzt.sdk.device.card.SmartCardReader;
import com.szzt.sdk.device.printer.Printer;

/**
 * SZZT terminal. initDevice starts the DeviceManager; once its service connects, the card reader
 * is kept in ZTActivity.nativeReader (read by ZTNativeReader) and the printer in mPrinter (read by
 * printer.ZTPrinter).
 */
public class ZTDevice implements Device {
    private static final String TAG = ZTDevice.class.getName();
    private Context context;
    private DeviceManager mDeviceManager;
    /**
     * Static and read by other classes; null until the service has connected.
     */
    public static Printer mPrinter;

    private final DeviceManager.DeviceManagerListener deviceManagerListener = new DeviceManager.DeviceManagerListener() {
        // 0: service connected, 1: service disconnected
        public int serviceEventNotify(int event) {
            if (event == 0) {
                // device type 3: smart card reader, 2: printer
                ZTActivity.nativeReader = (SmartCardReader) mDeviceManager.getDeviceByType(3)[0];
                mPrinter = (Printer) mDeviceManager.getDeviceByType(2)[0];
                Log.i(TAG, (mPrinter == null || ZTActivity.nativeReader == null) ? "设备连接失败" : "设备已连接");
            } else if (event == 1) {
                Log.i(TAG, "设备断开连接");
            }
            // Both callbacks return 0 and do nothing else with the event.
            return 0;
        }

        @Override
        public int deviceEventNotify(com.szzt.sdk.device.Device device, int event) {
            return 0;
        }
    };

    @Override
    public void initDevice(Context context) {
        this.context = context;
        mDeviceManager = DeviceManager.createInstance(context);
        // start returns before the service connects; the devices are set later in
        // serviceEventNotify.
        mDeviceManager.start(deviceManagerListener);
    }

    @Override
    public String getSN() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
