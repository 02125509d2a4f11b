/*
 * Computes the SHA-1 of the app's first signing certificate as colon-separated uppercase hex
 * pairs; any failure prints its stack trace and returns null.
 */
package com.taldalin.hybrid.util.amap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * 高德地图相关工具
 */
public class AmapCurrencyUtil {
    /**
     * 应用签名证书的SHA1，形如 AB:CD:...；取不到时为 null
     */
    public static String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The colon goes before every pair except the first: a 20-byte digest gives 20
                // pairs and 19 colons, 59 characters in all.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
