/*
 * Returns the absolute path of the safecheck folder in the app's files directory, creating it if
 * it is absent; the result of mkdirs is ignored.
 */
package com.taldalin.hybrid.util.common;

import android.content.Context;

import java.io.File;

public class AndroidInfoTools {
    /**
     * 应用files目录下的safecheck目录（APK下载、录音），不存在时创建
     */
    public static String getSafecheckDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "safecheck");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
