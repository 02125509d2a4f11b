/*
 * Wraps android.util.Log. Errors are always logged, while debug and info messages are checked
 * against DevConfig.isAllLog on each call.
 */
package com.taldalin.hybrid.util;

import android.util.Log;

/**
 * 日志：d 和 i 仅在开发配置"是否显示所有日志"打开时输出
 */
public class LogUtil {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (DevConfig.isAllLog()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DevConfig.isAllLog()) {
            Log.i(tag, msg);
        }
    }
}
