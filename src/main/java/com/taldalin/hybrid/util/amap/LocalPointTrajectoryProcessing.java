/*
 * Asks MainActivity whether location services are on, logs the answer under this class's name as
 * the tag, and returns it unchanged.
 */
package com.taldalin.hybrid.util.amap;

import android.content.Context;

import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.util.LogUtil;

/**
 * 本地定位点处理
 */
public class LocalPointTrajectoryProcessing {
    /**
     * 定位服务是否开启，并记入日志
     */
    public static boolean getLocalLocationStatus(Context context) {
        boolean enabled = MainActivity.isLocServiceEnable(context);
        LogUtil.i("LocalPointTrajectoryProcessing", "定位服务" + (enabled ? "已开启" : "未开启"));
        return enabled;
    }
}
