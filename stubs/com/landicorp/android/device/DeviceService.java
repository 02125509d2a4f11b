/*
 * Stand-in for the Landi terminal SDK's device service: an app logs in to take the terminal's
 * devices (card reader, printer) for itself and logs out to hand them to another app, such as the
 * payment app. One app holds the terminal at a time.
 */
package com.landicorp.android.device;

import android.content.Context;

public class DeviceService {
    // package name of the app that holds the terminal, null when free
    private static String owner;

    // true when the calling app now holds the terminal, false when another app holds it
    public static synchronized boolean login(Context context) {
        String pkg = context.getPackageName();
        if (owner != null && !owner.equals(pkg)) {
            return false;
        }
        owner = pkg;
        return true;
    }

    // whether an app holds the terminal: its devices answer only then
    static synchronized boolean held() {
        return owner != null;
    }

    public static synchronized void logout() {
        owner = null;
    }
}
