/*
 * Stand-in for the system service SDK of the CTYS terminal (Centerm hardware with the 银商
 * service): an app signs in before it uses the terminal's services; the sign-in holds until the
 * service restarts.
 */
package com.centerm.ys;

import android.content.Context;

public class SystemService {
    // package name of the app signed in, null before any sign-in
    private static String loginPackage;

    public static synchronized boolean isLogin(Context context) {
        return context.getPackageName().equals(loginPackage);
    }

    public static synchronized void login(Context context) {
        loginPackage = context.getPackageName();
    }
}
