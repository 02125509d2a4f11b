package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.centerm.ys.SystemService;

/**
 * CTYS terminal (Centerm with the 银商 service). MainActivity signs in through login once the
 * main page is up.
 */
public class CTYSDevice implements Device {
    private static final String TAG = CTYSDevice.class.getName();
    private Context context;

    @Override
    public void initDevice(Context context) {
        this.context = context;
    }

    // 终端签到，已签到则跳过
    public static void login(Context context) {
        if (!SystemService.isLogin(context)) {
            SystemService.login(context);
            Log.i(TAG, "终端签到" + (SystemService.isLogin(context) ? "成功" : "失败"));
        }
    }

    @Override
    public String getSN() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
