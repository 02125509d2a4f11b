/*
 * Hosts an H5 page in a WebView built from the intent extras and exposes a Bridge object to the
 * page as "hybrid", so page scripts can call static native methods of the class named in H5Param.
 * Each bridge call is posted to the UI thread, and the calling JavaScript thread waits for its
 * result. The progress dialog methods all share one dialog field, so createProgressDialog must run
 * before the others. When a child page returns, onActivityResult runs the "callback" script that
 * page sent back in this WebView.
 */
package com.taldalin.hybrid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldalin.hybrid.android.NativeBaseMethod;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;
import com.taldalin.hybrid.util.LogUtil;

import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示H5页面的Activity。页面通过 window.hybrid.invoke(name, argsJson) 调用 H5Param 指定类中的本地方法。
 */
public class HybridActivity extends Activity {
    private static final String TAG = "HybridActivity";

    /**
     * Replaced on every onCreate; Bridge and onActivityResult read this static, so they always act
     * on the WebView of the most recently created HybridActivity.
     */
    @SuppressLint("StaticFieldLeak")
    public static WebView mWebView;

    private ProgressDialog progressDialog;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The "param" extra is required: its native class name is read when the bridge is built,
        // so a missing extra fails in onCreate.
        H5Param param = (H5Param) intent.getSerializableExtra("param");
        String orientation = intent.getStringExtra("SCREEN_ORIENTATION");
        if (orientation != null) {
            // The extra is a number in text form passed to setRequestedOrientation; text that is
            // not a number throws NumberFormatException here.
            setRequestedOrientation(Integer.parseInt(orientation));
        }
        if ("true".equalsIgnoreCase(intent.getStringExtra("full_screen"))) {
            // requestWindowFeature only takes effect before setContentView, which is why the
            // full-screen setup comes before the WebView is attached.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // 页面内的跳转留在WebView中
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new Bridge(param.getNativeMethod()), "hybrid");
        setContentView(mWebView);

        String url = DevConfig.getLoadUrl();
        // When DevConfig.getLoadUrl returns an empty string, the page URL carried in H5Param is
        // loaded instead.
        mWebView.loadUrl("".equals(url) ? param.getUrl() : url);
    }

    /**
     * 页面调用本地方法的入口
     */
    public class Bridge {
        private final String nativeMethod;

        Bridge(String nativeMethod) {
            this.nativeMethod = nativeMethod;
        }

        /**
         * 在UI线程中执行本地方法，返回结果文本；出错时返回 {"state":"nok","err_msg":...}
         */
        @JavascriptInterface
        public String invoke(final String name, final String argsJson) {
            // Looking up the class, parsing argsJson and running the method all happen inside the
            // task, so any of their errors comes out of task.get as an ExecutionException.
            FutureTask<Object> task = new FutureTask<>(() -> NativeBaseMethod.invoke(
                    Class.forName(nativeMethod), mWebView, name, new JSONArray(argsJson)));
            // JavascriptInterface methods run on a WebView background thread, not the UI thread;
            // the native call is posted to the UI thread, and get blocks here until it has run.
            runOnUiThread(task);
            try {
                Object result = task.get();
                return result == null ? null : result.toString();
            } catch (Exception e) {
                // ExecutionException only wraps the real failure, so the cause is unwrapped to
                // report the native method's own message.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                LogUtil.e(TAG, "调用本地方法" + name + "出错:" + cause);
                try {
                    // For example, an unknown name gives
                    // {"state":"nok","err_msg":"<class>.foo(2个参数)"}; a cause with no message gives
                    // err_msg "null" through String.valueOf.
                    return new JSONObject().put("state", "nok").put("err_msg", String.valueOf(cause.getMessage())).toString();
                } catch (Exception innerE) {
                    return null;
                }
            }
        }
    }

    /**
     * Each call replaces the dialog with a new one; setTitle, setMessage, showProgress and
     * closeProgress all dereference this field, so calling them first throws NullPointerException.
     */
    public void createProgressDialog(int style) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(style);
        progressDialog.setCancelable(false);
    }

    /**
     * This is an overload taking String; it titles the progress dialog, not the activity window.
     */
    public void setTitle(String title) {
        progressDialog.setTitle(title);
    }

    public void setMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void showProgress() {
        progressDialog.show();
    }

    public void closeProgress() {
        progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选图、录音、支付等页面返回的回调脚本
        if (resultCode == RESULT_OK && data != null && data.hasExtra("callback")) {
            // The request code is not checked, so any child page that returns RESULT_OK with a
            // "callback" extra has its script run.
            CommUtil.evaluateJavascript(mWebView, data.getStringExtra("callback"));
        }
    }
}
