/*
 * Relaunches an app after a delay. onStartCommand reads a delay in milliseconds and a target
 * package from the intent, then posts a task on the handler that starts that package's launch
 * activity and stops this service.
 */
package com.taldalin.hybrid.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class killSelfService extends Service {
    private Handler handler = new Handler();
    private String packageName;
    private static long stopDelayed = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to 1 ms when the Delayed extra is missing. The field is static, so each new
        // start overwrites it for the whole process.
        stopDelayed = intent.getLongExtra("Delayed", 1);
        packageName = intent.getStringExtra("PackageName");
        // 重新启动指定包名的应用后停止本服务
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

                startActivity(launchIntent);
                stopSelf();
            }
        }, stopDelayed);
        // A restart after the system killed the service gets the same intent again.
        return START_REDELIVER_INTENT;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
