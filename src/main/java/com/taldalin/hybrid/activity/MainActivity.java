/*
 * Hosts the hybrid web page of a POS app. On creation it reads stored preferences to decide a
 * locked full-screen mode, then sets up a progress dialog, permissions, location and Bluetooth
 * checks, the X5 web kernel and a GPS receiver, and registers itself with AFApplication. Key
 * handling either swallows system keys in locked mode, or maps Back to web history with a
 * double-press jump to the home screen. Each resume re-hides the system bars, re-registers the
 * immersive listener, rebuilds the POS objects when any is missing and logs in for one device
 * type.
 */
package com.taldalin.hybrid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldalin.hybrid.android.receiver.PhoneStatusReceiver;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.CTYSDevice;
import com.taldalin.hybrid.pos.reader.PrmtReader;
import com.taldalin.hybrid.util.CheckBluetooth;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.amap.AmapCurrencyUtil;
import com.taldalin.hybrid.util.amap.LocalPointTrajectoryProcessing;
import com.tencent.smtt.sdk.QbSdk;

import java.lang.reflect.Method;

public class MainActivity extends HybridActivity {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Points at the most recently created instance: onCreate sets it and nothing here clears it.
     * dispatchKeyEvent and CheckBluetooth use it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context = null;
    private View decorView;

    /**
     * Created in onCreate as a non-cancelable spinner and left public so other code can show or
     * dismiss it.
     */
    public static ProgressDialog pd;

    /**
     * Meant to be read once through getSellSId, which empties it after each read.
     */
    public static String sellGasId = "";

    public static String beginGps = "";

    /**
     * Static, so every instance shares it. Only onCreate computes it, and onAttachedToWindow,
     * onKeyDown and dispatchKeyEvent read it.
     */
    private static boolean lockedMode = false;

    /**
     * Returns the current value and resets the field to "". If it holds "A12", the first call
     * returns "A12" and the next returns "" until something sets it again.
     */
    public static String getSellSId() {
        final String sellSId = sellGasId;
        sellGasId = "";
        return sellSId;
    }

    /**
     * 定位服务是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isLocServiceEnable(Context context) {
        // Either provider is enough. The method returns false only when both GPS and network
        // location are switched off.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned first so that later steps in this method, such as new CheckBluetooth(context)
        // and initTBS, get this instance.
        context = this;
        beginGps = "开始";
        // Both preferences must read "true", ignoring case. With pos="TRUE" and full_screen="true"
        // the mode is locked; any other value in either one leaves it off.
        lockedMode = "true".equalsIgnoreCase(CommUtil.getSharedPreference(this, "pos"))
                && "true".equalsIgnoreCase(CommUtil.getSharedPreference(this, "full_screen"));
        // Set before super.onCreate; onAttachedToWindow clears this flag again when lockedMode is
        // on.
        getWindow().setFlags(FLAG_NEEDS_MENU_KEY, FLAG_NEEDS_MENU_KEY);
        super.onCreate(savedInstanceState);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        // Must be captured before init(), which registers its listener on decorView.
        decorView = getWindow().getDecorView();
        init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查并请求权限（安卓6.0）
            checkPermissions();
        }
        if (!isLocServiceEnable(this)) {
            Toast.makeText(this, "定位服务未打开,请打开定位服务", Toast.LENGTH_LONG).show();
        }
        new CheckBluetooth(context);

        // 打开UI线程的数据请求权限
        enableUIThread();
        String readerrefl = CommUtil.getSharedPreference(this, "reader");
        PrmtReader prmtReader;
        if ("com.taldalin.hybrid.pos.reader.PrmtReader".equals(readerrefl)) {
            prmtReader = (PrmtReader) AFApplication.card.getReader();
        }
        /* stopPhoneState 不为 true 时初始化 X5 内核，无法加载则重置 */
        if (!CommUtil.getSharedPreference(context, "stopPhoneState").equalsIgnoreCase("true")) {

            AFApplication.initTBS(context);

            // Checked right after initTBS. If the X5 kernel cannot load, QbSdk.reset clears its
            // state.
            boolean canload = QbSdk.canLoadX5(context);
            Log.e(TAG, "canLoadX5: " + canload + "|TbsVersion:" + QbSdk.getTbsVersion(context));

            if (!canload) {
                QbSdk.reset(context);
            }

        }

        // Receives the same condition that guards the X5 block: true unless stopPhoneState is
        // "true".
        PhoneStatusReceiver.getInstance(this).setupGPSReceiver(!CommUtil.getSharedPreference(this, "stopPhoneState").equalsIgnoreCase("true"));

        // Paired with removeActivity in onDestroy.
        AFApplication.addActivity(this);

        /*
         * 打印应用签名的SHA1
         */
        System.out.println("===========================================");
        System.out.println(AmapCurrencyUtil.sHA1(this));
        System.out.println("===========================================");


    }

    /**
     * A permitAll policy lets network and disk calls run on the main thread without StrictMode
     * penalties.
     */
    private void enableUIThread(){
        //打开允许请求数据权限
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }


    @Override
    public void onAttachedToWindow() {
        // Runs after onCreate has set lockedMode. It swaps the menu-key flag for full screen
        // before the window is attached.
        if (lockedMode) {
            getWindow().clearFlags(FLAG_NEEDS_MENU_KEY);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes CLEAR, HOME and BACK so super never sees them. Every other key
        // falls through.
        if (lockedMode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CLEAR:
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last Back press that showed the exit toast; 0 means there has been none yet.
     */
    private long preTime = 0;

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // In locked POS full-screen mode keys skip the web back handling below: onKeyDown blocks
        // CLEAR, HOME and BACK, and the other keys reach the page.
        if (lockedMode) return super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Takes the four characters just before the last '/'. For ".../main/index.html" that
            // gives "main", so history is not popped and the exit path runs instead.
            final String url = mWebView.getUrl();
            if (mWebView.canGoBack()
                    && !"main".equals(url.substring(url.lastIndexOf("/") - 4,
                    url.lastIndexOf("/")))) {
                mWebView.goBack();
            } else {
                // A second press within 2000 ms opens the home screen without finishing this
                // activity. Presses at 10000 and 11500 differ by 1500, so home opens. A press at
                // 12500 would show the toast again and reset preTime.
                if (System.currentTimeMillis() - preTime < 2000) {
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(intent);
                    return true;
                }
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                preTime = System.currentTimeMillis();
            }
            // Back ACTION_DOWN is always consumed here. ACTION_UP and all other keys go on to
            // super.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume because the device or system may have shown the bars again
        // while the activity was away.
        hideSystemBars(this);
        init();
        // 重新加载AFApplication中的pos参数
        if (AFApplication.card == null || AFApplication.device == null || AFApplication.printer == null) {
            try {
                AFApplication.initPos(this);
            } catch (Exception e) {
                Log.e("erro", "MainActivity，初始化pos失败" + e.getMessage());
            }
        }
        String deviceRefl = CommUtil.getSharedPreference(this, "device");
        // Login runs on every resume, but only when the device preference names this exact class.
        if ("com.taldalin.hybrid.pos.device.CTYSDevice".equals(deviceRefl)) {
            CTYSDevice.login(this);
        }


    }

    /**
     * Only for the ZTDevice preference: broadcasts that hide the navigation bar, block the
     * pull-down and hide the status bar. showSystemBars sends the matching show broadcasts.
     */
    public void hideSystemBars(Context ctx) {
        String deviceRefl = CommUtil.getSharedPreference(ctx, "device");
        if ("com.taldalin.hybrid.pos.device.ZTDevice".equals(deviceRefl)) {
            Intent navBarIntent = new Intent();
            navBarIntent.setAction("szzt.action.service.NAV_BAR_HIDE");
            ctx.sendBroadcast(navBarIntent);
            Intent dropStatusIntent = new Intent();
            dropStatusIntent.setAction("szzt.action.service.DROP_STATUS_DISABLE");
            ctx.sendBroadcast(dropStatusIntent);
            Intent statusBarIntent = new Intent();
            statusBarIntent.setAction("szzt.action.service.STATUS_BAR_HIDE");
            ctx.sendBroadcast(statusBarIntent);
        }

    }

    /**
     * Static so that backHome can call it without an instance. Its actions undo the three hide
     * broadcasts.
     */
    public static void showSystemBars(Context ctx) {
        String deviceRefl = CommUtil.getSharedPreference(ctx, "device");
        if ("com.taldalin.hybrid.pos.device.ZTDevice".equals(deviceRefl)) {
            Intent navBarIntent = new Intent();
            navBarIntent.setAction("szzt.action.service.NAV_BAR_SHOW");
            ctx.sendBroadcast(navBarIntent);
            Intent dropStatusIntent = new Intent();
            dropStatusIntent.setAction("szzt.action.service.DROP_STATUS_ENABLE");
            ctx.sendBroadcast(dropStatusIntent);
            Intent statusBarIntent = new Intent();
            statusBarIntent.setAction("szzt.action.service.STATUS_BAR_SHOW");
            ctx.sendBroadcast(statusBarIntent);
        }
    }

    /**
     * Restores the bars first, then opens the home screen with the same intent as the double-Back
     * exit.
     */
    public static void backHome(Context ctx) {
        showSystemBars(ctx);
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        ctx.startActivity(intent);
    }

    /**
     * Used with setFlags in onCreate and clearFlags in onAttachedToWindow.
     */
    public final static int FLAG_NEEDS_MENU_KEY = 0x08000000;

    /**
     * 检查并请求运行所需权限
     */
    public void checkPermissions() {
        // On Android 11 and later, QUERY_ALL_PACKAGES is requested on its own, with the same
        // request code 1 as the batch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.QUERY_ALL_PACKAGES) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.QUERY_ALL_PACKAGES}, 1);
            }
        }
        // 6.0动态权限申请权限
        String[] runtimePermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
                .ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

        // If any one of the six permissions is missing, all six are requested together. If all are
        // granted, only a log line is written.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission
                (this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission
                        .ACCESS_COARSE_LOCATION) && PackageManager.PERMISSION_GRANTED == ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission
                .RECORD_AUDIO) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)) {
            Log.i("tag", "已申请权限");
        } else {
            ActivityCompat.requestPermissions(this, runtimePermissions, 1);//通过系统api去申请权限
        }
    }

    /**
     * Starts from the framework resource config_showNavigationBar, then lets the qemu.hw.mainkeys
     * property override it: "1" gives false, "0" gives true, and any other value keeps the
     * resource result.
     */
    public boolean checkDeviceHasNavigationBar() {//判断有导航条
        boolean hasNavigationBar = false;
        Resources rs = getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // Reaches the hidden SystemProperties.get through reflection. Any failure is
            // swallowed, leaving the resource-based answer.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    protected void init() {
        // A view holds only one such listener, so repeated calls from onResume replace it instead
        // of stacking copies.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // 退出全屏且存在导航栏时，重新隐藏系统栏
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && checkDeviceHasNavigationBar()) {
                    // Sticky immersive mode lets a swipe show the bars for a moment before they
                    // hide again, so the listener does not fire on each swipe.
                    int uiOptions =
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from AFApplication after the superclass teardown.
        AFApplication.removeActivity(this);

        // Passes this activity's context to the trajectory code as the activity is destroyed.
        LocalPointTrajectoryProcessing.getLocalLocationStatus(this);
        System.out.println("MainActivity:表示 Activity 即将被销毁");
    }
}
