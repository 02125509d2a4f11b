/*
 * Centerm terminal setup. The card reader and printer are fetched once from the AidlDeviceManager
 * and kept in static fields, which other classes read. The Android ID serves as the serial number.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.centerm.smartpos.aidl.printer.AidlPrinter;
import com.centerm.smartpos.aidl.sys.AidlDeviceManager;

/**
 * Centerm terminal. initDevice takes the contact card reader and the printer from the terminal's
 * device manager and keeps them where CTNativeReader and CTPrinter use them.
 */
public class CTDevice implements Device {
    private static final String TAG = CTDevice.class.getName();
    private Context context;
    /**
     * Static and shared by every instance and subclass; they stay null until initDevice fetches
     * them.
     */
    public static AidlICCard icCard;
    public static AidlPrinter printer;

    @Override
    public void initDevice(Context context) {
        this.context = context;
        try {
            AidlDeviceManager manager = AidlDeviceManager.getInstance();
            icCard = (AidlICCard) manager.getDevice(AidlDeviceManager.DEVICE_TYPE_ICCARD);
            printer = (AidlPrinter) manager.getDevice(AidlDeviceManager.DEVICE_TYPE_PRINTERDEV);
            // A device the manager does not return stays null, and this only logs the failure.
            Log.i(TAG, (icCard == null || printer == null) ? "设备连接失败" : "设备已连接");
        } catch (RemoteException e) {
            // After a RemoteException, the fields keep whatever values they had before.
            Log.e(TAG, "设备连接失败", e);
        }
    }

    @Override
    public String getSN() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
