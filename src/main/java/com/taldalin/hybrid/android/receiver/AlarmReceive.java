/*
 * Handles an alarm broadcast by logging it and starting TickService, so each alarm delivery
 * triggers one tick.
 */
package com.taldalin.hybrid.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalin.hybrid.android.service.TickService;
import com.taldalin.hybrid.util.LogUtil;

/**
 * 闹钟广播接收器
 */
public class AlarmReceive extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.e("AlarmReceive", "启动tick");
        Intent tickIntent = new Intent(context, TickService.class);
        // If TickService is already running, Android delivers this intent to its onStartCommand
        // rather than creating a second instance.
        context.startService(tickIntent);
    }
}
