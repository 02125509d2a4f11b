/*
 * Foreground service that keeps rescheduling itself. Each start logs a tick, shows the foreground
 * notification, and sets a one-shot alarm that fires AlarmReceive BASE_INTERVAL milliseconds
 * later. onCreate publishes the running instance in AFApplication.service. The service cannot be
 * bound.
 */
package com.taldalin.hybrid.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.receiver.AlarmReceive;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.LogUtil;

/**
 * 背景服务：前台运行，每次启动记一次tick，并设闹钟在 BASE_INTERVAL 后由 AlarmReceive 再次启动
 */
public class TickService extends Service {
    private static final String CHANNEL_ID = "tick";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published on create so other code can reach the running service through AFApplication.
        AFApplication.service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start so the service keeps foreground status each time the alarm starts
        // it again.
        startForeground(NOTIFICATION_ID, buildNotification());
        LogUtil.e("TickService", "tick");
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Every start builds the same request code and intent, so the same PendingIntent is
        // reused; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceive.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Setting an alarm with an equal PendingIntent replaces the pending one, so only one alarm
        // is ever waiting. ELAPSED_REALTIME_WAKEUP wakes the device when the alarm is due.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AFApplication.BASE_INTERVAL, pi);
        // START_STICKY has the system restart the service with a null intent; the intent is never
        // read here.
        return START_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Android O and later need a channel before posting; creating a channel that already
            // exists has no effect, so calling this on each start does no harm.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "后台服务", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("后台服务运行中")
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
