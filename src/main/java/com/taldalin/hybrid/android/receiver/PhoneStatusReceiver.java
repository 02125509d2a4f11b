/*
 * Shows a toast when a location-provider change leaves location services off. One shared instance
 * keeps the application context and a registered flag, so setupGPSReceiver(true) and
 * setupGPSReceiver(false) can be called repeatedly in any order.
 */
package com.taldalin.hybrid.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.widget.Toast;

import com.taldalin.hybrid.activity.MainActivity;

/**
 * 监听定位服务开关，定位全部关闭时提示
 */
public class PhoneStatusReceiver extends BroadcastReceiver {
    /**
     * Only the first getInstance call creates it, and the context of later calls is ignored.
     */
    private static PhoneStatusReceiver instance;
    private final Context context;
    private boolean registered = false;

    private PhoneStatusReceiver(Context context) {
        // The application context is kept so that the shared instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static PhoneStatusReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneStatusReceiver(context);
        }
        return instance;
    }

    /**
     * true 注册定位开关监听，false 注销
     */
    public void setupGPSReceiver(boolean enable) {
        // The flag keeps the receiver from being registered twice, and from being unregistered
        // while it is not registered, which throws IllegalArgumentException.
        if (enable && !registered) {
            context.registerReceiver(this, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            registered = true;
        } else if (!enable && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every provider change arrives here; the toast appears only when MainActivity reports
        // location as off.
        if (!MainActivity.isLocServiceEnable(context)) {
            Toast.makeText(context, "定位服务未打开,请打开定位服务", Toast.LENGTH_LONG).show();
        }
    }
}
