/*
 * Landi terminal setup that logs in to the device service and keeps the context in a static field.
 * Static login and logout let other code release the terminal and take it back without an
 * instance.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.landicorp.android.device.DeviceService;

/**
 * Landi terminal. initDevice logs in to the terminal's device service so that this app holds the
 * card reader and printer; logout hands them back, e.g. before the payment app is started, and
 * login takes them again before the reader or the printer opens.
 */
public class LDDevice implements Device {
    private static final String TAG = LDDevice.class.getName();
    /**
     * Static so that the static login can reach it; it is null until initDevice runs.
     */
    private static Context context;

    @Override
    public void initDevice(Context context) {
        LDDevice.context = context;
        login();
    }

    // 读卡、打印前登录终端，支付应用用过后由此收回
    public static boolean login() {
        // A false result means the service is held by another app; callers get false and this logs
        // the reason.
        if (!DeviceService.login(context)) {
            Log.e(TAG, "终端登录失败：设备被其他应用占用");
            return false;
        }
        return true;
    }

    // 交给支付应用前释放终端
    public static void logout() {
        DeviceService.logout();
    }

    @Override
    public String getSN() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
