/*
 * Checks whether a package is installed, and fetches an APK in the background to hand it to the
 * system installer. The download URL joins the sync_url preference with the APK name. The file is
 * saved in the directory from AndroidInfoTools.getSafecheckDirectory and then opened with an
 * install view intent.
 */
package com.taldalin.hybrid.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.LogUtil;
import com.taldalin.hybrid.util.common.AndroidInfoTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 签名版APK：检查是否安装，后台下载并安装
 */
public class SyncAPKHelper {

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false.
     */
    public static boolean CheckInstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void downloadSignAPKBackground(final Context context, final String apkName) {
        // Runs on a new thread, so the caller returns at once. Any failure, including a non-200
        // status, is only logged, and the caller gets no result.
        new Thread(() -> {
            try {
                String url = CommUtil.getSharedPreference(context, "sync_url") + "/" + apkName;
                HttpResponse res = CommUtil.getTimeoutHttpClient().execute(new HttpGet(url));
                if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new Exception("下载失败，code=" + res.getStatusLine().getStatusCode());
                }
                File outputFile = new File(AndroidInfoTools.getSafecheckDirectory(context), apkName);
                try (InputStream is = res.getEntity().getContent();
                     OutputStream os = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From Android N on, passing a file URI to another app throws
                // FileUriExposedException. The file is therefore shared as a FileProvider content
                // URI, with read permission granted to the installer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(context, "com.taldalin.hybridwork.provider", outputFile);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                }
                context.startActivity(intent);
            } catch (Exception e) {
                LogUtil.e("下载签名APK", apkName + "下载失败:" + e.getMessage());
            }
        }).start();
    }
}
