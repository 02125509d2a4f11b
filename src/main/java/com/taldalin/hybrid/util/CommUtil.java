/*
 * Groups helpers for app settings and I/O: a shared preference file for global settings, per-appId
 * preference files, a fresh HTTP client with fixed timeouts, script injection into a WebView, and
 * asset reading. No state is kept between calls except what is written to preferences.
 */
package com.taldalin.hybrid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 公共工具：应用设置、HTTP客户端、脚本调用、assets读取
 */
public class CommUtil {
    /**
     * 应用设置（全局变量、设备配置等）所在的偏好文件
     */
    private static final String HYBRID_PREFS = "hybrid_context";
    /**
     * The connect timeout is 10 s and the socket read timeout 30 s, given in milliseconds as
     * HttpConnectionParams expects.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(HYBRID_PREFS, Context.MODE_PRIVATE);
    }

    public static String getSharedPreference(Context context, String key) {
        // A missing key returns an empty string, unlike getPreference, which returns null.
        return prefs(context).getString(key, "");
    }

    public static void setSharedPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * 以文本形式保存对象的每个键
     */
    public static void setSharedPreference(Context context, JSONObject json) {
        SharedPreferences.Editor editor = prefs(context).edit();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is stored as text: 5 and true come back as the strings 5 and true, and a
            // nested object is stored as its JSON text.
            editor.putString(key, String.valueOf(json.opt(key)));
        }
        editor.apply();
    }

    /**
     * 应用配置：偏好文件中的全部设置
     */
    public static JSONObject getHybridContext(Context context) {
        // getAll returns the stored values, so settings written by this class come back as
        // strings.
        return new JSONObject(prefs(context).getAll());
    }

    public static boolean hasConfig(Context context) {
        // Only checks that globals.txt exists in the files directory; its content is not read.
        return new File(context.getFilesDir(), "globals.txt").exists();
    }

    public static String getPreference(Context context, String appId, String key) {
        return context.getSharedPreferences(appId, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void savePreference(Context context, String appId, String key, String value) {
        context.getSharedPreferences(appId, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static HttpClient getTimeoutHttpClient() {
        // A new client is built on every call, so no connections are shared between calls.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        return client;
    }

    /**
     * 在WebView的UI线程中执行脚本
     */
    public static void evaluateJavascript(final WebView webView, String js) {
        // Example: alert(1) becomes javascript:alert(1). post queues loadUrl on the view's UI
        // thread, so this method can be called from any thread.
        final String url = js.startsWith("javascript:") ? js : "javascript:" + js;
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public static String getFromAssets(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any failure, including a missing asset, returns an empty string, so callers cannot
            // tell it apart from an empty file.
            return "";
        }
    }

    public static int getVersionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
