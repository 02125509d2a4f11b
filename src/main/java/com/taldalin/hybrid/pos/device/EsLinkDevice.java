/*
 * Provides a Device backed by a PL2303 USB serial adapter and reports the phone's device id as its
 * serial number. initDevice stores the context for getSN and opens the USB link through the static
 * init and conn methods, which share the static driver. close ends that link. getIP and getAddress
 * return null.
 */
package com.taldalin.hybrid.pos.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.centerm.smartpos.util.Utility;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class EsLinkDevice implements Device {
    private static final String TAG = EsLinkDevice.class.getName();
    private Context context;
    private static final String ACTION_USB_PERMISSION = "com.prolific.pl2303hxdsimpletest.USB_PERMISSION";
    /**
     * Shared by all instances. It is null until init runs, and null again after an unsupported
     * host or after close. conn and close dereference it, so both need a prior successful init.
     */
    public static PL2303Driver driver = null;

    @Override
    public void initDevice(Context context) {
        this.context = context;
        init();
    }


    public static final PL2303Driver.BaudRate CONN_BAUDRATE = PL2303Driver.BaudRate.B9600;

    public static boolean init() {
        // Uses PreludeActivity.context rather than the context passed to initDevice, so that
        // static context must already be set.
        driver = new PL2303Driver((UsbManager) PreludeActivity.context.getSystemService(Context.USB_SERVICE),
                PreludeActivity.context, ACTION_USB_PERMISSION);
        if (!driver.PL2303USBFeatureSupported()) {
            driver = null;
            Log.d(TAG, "onCreateView: No Support USB host API");
            return false;
        }
        // init's result is conn's result, and initDevice ignores it.
        return conn();
    }
    public static boolean conn() {
        if (!driver.enumerate()) {
            Log.e(TAG, "no more devices found");
            return false;
        }
        Log.e(TAG, "发现设备");
        // Waits half a second after enumeration before configuring the port at 9600 baud.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        driver.InitByBaudRate(CONN_BAUDRATE,700);
        return true;
    }

    public static boolean close() {
        driver.end();
        driver=null;
        return true;
    }

    @Override
    public String getSN() {

        // Relies on the context saved by initDevice, so initDevice must run first.
        return getDeviceInfo(context);
    }
    /**
     * The permission request is asynchronous, so getDeviceId runs before the user answers. A
     * refused (SecurityException) or empty device id falls back to ANDROID_ID.
     */
    public static String getDeviceInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            EsLinkDevice.checkPhoneStatePermission(context);
        }
        String deviceID = null;
        try {
            deviceID = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // permission not granted (yet)
        }
        if (Utility.isEmpty(deviceID)) {
            deviceID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceID;
    }
    private static final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    /**
     * Only requests the permission and never waits for the answer. When the permission is missing,
     * the context must be an Activity or the cast throws ClassCastException. Request code 1 comes
     * back to that activity's onRequestPermissionsResult.
     */
    public static void checkPhoneStatePermission(Context context) {
        int phoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if(phoneStatePermission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions((Activity) context,permissions,1);
        }else {
            //已有权限
            Log.i("tag","已申请权限");
        }
    }
    @Override
    public String getIP() {
        // No IP or address comes from this device, so callers get null.
        return null;
    }
    @Override
    public String getAddress() {
        return null;
    }

}
