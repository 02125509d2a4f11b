/*
 * Adds terminal sign-in to the Centerm setup inherited from CTDevice.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.util.Log;

import com.centerm.ys.SystemService;

/**
 * CTYS terminal (Centerm with the 银商 service): its card reader and printer are the Centerm ones
 * that CTDevice binds. MainActivity signs in through login once the main page is up.
 */
public class CTYSDevice extends CTDevice {
    private static final String TAG = CTYSDevice.class.getName();

    // 终端签到，已签到则跳过
    public static void login(Context context) {
        // Signs in only when not already signed in, then checks the state again to log whether it
        // worked.
        if (!SystemService.isLogin(context)) {
            SystemService.login(context);
            Log.i(TAG, "终端签到" + (SystemService.isLogin(context) ? "成功" : "失败"));
        }
    }
}
