/*
 * Shows a start-up screen that waits for a network, finds where the app's configuration comes
 * from, sets up POS hardware and runs a sync of the database and pages before opening
 * MainActivity. onResume posts message 1 to the handler, which calls checkISConnect. Its poller
 * thread waits for connectivity and then, on the main thread, either skips the sync, loads
 * globals.txt into shared preferences from the files directory or the assets, downloads that file
 * from the manifest's base_address, or opens SetActivity. updateSystem reads the hybrid config,
 * sets up the POS agents and the MD5 manager, then runs SyncDBAndPagesTask with this activity as
 * its IProgressNotifier. That task drives the progress dialog through prelude, notifyProgress and
 * notifyDone, which share the static flags versionCheckFailed and needUpdate with the hint
 * listeners.
 */
package com.taldalin.hybrid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.service.TickService;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.pos.device.Device;
import com.taldalin.hybrid.pos.printer.AfPrinter;
import com.taldalin.hybrid.pos.printer.PrintAgent;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.ICardReader;
import com.taldalin.hybrid.pos.reader.ZTNativeReader;
import com.taldalin.hybrid.sync.IProgressNotifier;
import com.taldalin.hybrid.sync.MD5Manager;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.sync.SyncParam;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;
import com.taldalin.hybrid.util.LogUtil;
import com.taldalin.hybrid.util.OkhttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IProgressNotifier so the sync task can report back to it; pd and hint are created in
 * onCreate and must exist before any callback arrives.
 */
public class PreludeActivity extends Activity implements IProgressNotifier {
    private static final String TAG = PreludeActivity.class.getCanonicalName();
    ProgressDialog pd;
    TextView hint;

    /**
     * isConnectNet compares these, ignoring case, with NetworkInfo.getTypeName() only to choose a
     * log line; any other type still counts as connected.
     */
    private final static String NETWORK_WIFI = "WIFI";
    private final static String NETWORK_MOBILE = "MOBILE";


    /**
     * onCreate sets this to the latest created instance; isConnectNet and the poller's decision
     * code read it, so they assume onCreate has already run.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    /**
     * 获取后台版本信息是否失败
     */
    public static boolean versionCheckFailed = false;
    /**
     * 是否需要更新
     */
    public static boolean needUpdate = false;
    /**
     * 临时令牌
     */
    private static String ST_STR = "";

    /**
     * Builds the non-cancellable horizontal progress dialog and keeps the 'st' extra for gotoMain.
     * It also wires the hint: a tap retries the sync only after a failed version check, and a long
     * press goes through clicked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that isConnectNet and the poller thread see this instance.
        context = this;
        setContentView(R.layout.guide);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);

        // getStringExtra gives null when the launching intent has no 'st' extra; the value is only
        // written to preferences later, in gotoMain.
        ST_STR = getIntent().getStringExtra("st");

        hint = findViewById(R.id.tvHint);

        hint.setOnClickListener(view ->
        {
            if (versionCheckFailed) {
                //停留在版本错误提示上，点击文字重新开始检查更新
                updateSystem();
            }
        });

        // Returning true consumes the long press, so the click listener does not also fire on
        // release and start a second update.
        hint.setOnLongClickListener(view ->
        {
            clicked();
            return true;
        });
        // Registered with the application here and removed again in onDestroy.
        AFApplication.addActivity(this);
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Each resume clears the hint and starts a connectivity wait, unless one still waits.
        hint.setText("");
        // Routed through the handler as message 1 so that checkISConnect runs on the main looper;
        // handleMessage maps 1 to checkISConnect and 2 to clearing the hint.
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);


    }

    /**
     * 跳到设置页面
     */

    private void toSet() {
        // SetActivity receives the orientation as the string "-1" in its extras; this screen is
        // not finished and stays beneath it.
        Intent intent = new Intent(PreludeActivity.this, SetActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("SCREEN_ORIENTATION", "-1");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 当前页面点击事件
     */
    private void clicked() {
        // Long-press routing: when DevConfig.isUpdate() is true the bundled asset pages open at
        // once. Otherwise a failed version check is retried, and any other state opens the
        // settings screen.
        if (DevConfig.isUpdate()) {
            //跳过更新
            gotoMain(false);
        } else {
            if (versionCheckFailed) {
                //停留在版本错误提示上，点击文字重新开始检查更新
                updateSystem();
            } else {
                toSet();
            }
        }
    }

    /**
     * 初始化POS设备
     *
     * @param config 配置数据
     */
    private void initPos(JSONObject config) throws Exception {
        // New agents are created on every call, even when neither pos nor bluetooth is enabled, so
        // each sync run replaces the previous card and printer agents.
        AFApplication.card = new CardAgent();
        AFApplication.printer = new PrintAgent();

        // drp holds class names in the order device, reader, printer, as chosen by getDRPStr.
        String[] drp = getDRPStr(config);
        // The flags are compared as strings, so only "true" in any letter case enables hardware.
        // In this branch cloud_url must exist, or getString throws a JSONException that
        // updateSystem wraps.
        if ((config.has("pos") && "true".equalsIgnoreCase(config.getString("pos")))
                || (config.has("bluetooth") && "true".equalsIgnoreCase(config.getString("bluetooth"))
        )) {
            // POS或蓝牙：初始化读卡器和打印机
            AFApplication.card.setCloudUrl(config.getString("cloud_url"));
            // Instantiated through Class.forName and the public no-argument constructor; a missing
            // class or constructor throws here and stops updateSystem before the sync starts.
            ICardReader cr = (ICardReader) Class.forName(drp[1]).getConstructor().newInstance();
            AfPrinter ap = (AfPrinter) Class.forName(drp[2]).getConstructor().newInstance();
            // socket_url is optional and falls back to an empty string.
            String socket_url = "";
            if (config.has("socket_url")) {
                socket_url = config.getString("socket_url");
            }
            AFApplication.card.setSocketUrl(socket_url);
            AFApplication.card.setReader(cr);
            AFApplication.printer.setPrinter(ap);
        }
        // Only the pos flag creates the device object. A bluetooth-only setup gets a reader and a
        // printer but leaves AFApplication.device and SN untouched.
        if (config.has("pos") && "true".equalsIgnoreCase(config.getString("pos"))) {
            AFApplication.device = (Device) Class.forName(drp[0]).getConstructor().newInstance();
            AFApplication.device.initDevice(this);
            AFApplication.SN = AFApplication.device.getSN();
        }
        // cardMod is stored in the config as a string and parsed, so "2" gives mode 2 and a
        // non-numeric value throws NumberFormatException.
        if (config.has("cardMod")) {
            ZTNativeReader.setCardMod(Integer.parseInt(config.getString("cardMod")));
        }
    }

    /**
     * Picks default device, reader and printer class names from Build.MANUFACTURER, compared
     * ignoring case, with a final branch for any other maker. Non-empty "device", "reader" and
     * "printer" config entries then override each slot. For example, a config that sets only
     * reader keeps the maker's device and printer and replaces just index 1. The resulting three
     * names are saved to shared preferences under the same keys.
     */
    private String[] getDRPStr(JSONObject config) {
        String[] drp = {"", "", ""};
        String manufacturer = Build.MANUFACTURER;
        if ("Centerm".equalsIgnoreCase(manufacturer)) {
            drp[0] = "com.taldalin.hybrid.pos.device.CTDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.CTNativeReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.CTPrinter";
        } else if ("LANDI".equalsIgnoreCase(manufacturer)) {
            drp[0] = "com.taldalin.hybrid.pos.device.LDDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.LDNativeReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.LDPrinter";
        } else if ("rockchip".equalsIgnoreCase(manufacturer)) {
            drp[0] = "com.taldalin.hybrid.pos.device.EsLinkDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.EsLinkReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.BTPrinter";
        } else if ("unknown".equalsIgnoreCase(manufacturer) || "SZZT".equalsIgnoreCase(manufacturer)) {
            drp[0] = "com.taldalin.hybrid.pos.device.ZTDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.ZTNativeReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.ZTPrinter";

        } else {
            drp[0] = "com.taldalin.hybrid.pos.device.BlueDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.PrmtReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.BTPrinter";
        }
        // 如果配置文件里有的话，使用配置值
        String device = config.optString("device");
        if (!"".equals(device)) {
            drp[0] = device;
        }
        String reader = config.optString("reader");
        if (!"".equals(reader)) {
            drp[1] = reader;
        }
        String printer = config.optString("printer");
        if (!"".equals(printer)) {
            drp[2] = printer;
        }
        CommUtil.setSharedPreference(context, "device", drp[0]);
        CommUtil.setSharedPreference(context, "reader", drp[1]);
        CommUtil.setSharedPreference(context, "printer", drp[2]);
        return drp;
    }

    /**
     * Reads a string from the application's manifest meta-data; checkISConnect and startUpdate
     * call it with the key base_address.
     */
    public String getApplicationPlaceholders(Context context, String name) {
        ApplicationInfo appInfo;
        String placeholdersValues = "";
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Gives "" when there is no app info, meta-data bundle or such key, and "" again when
            // the package lookup fails.
            if (appInfo == null) return "";
            if (appInfo.metaData == null) return "";
            placeholdersValues = appInfo.metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return placeholdersValues;

    }

    /**
     * Builds the SyncParam for one sync run and starts SyncDBAndPagesTask with this activity as
     * the notifier. Hardware, MD5 and the optional background service are set up first from the
     * same config. Any failure, including a missing required config key, is rethrown unchecked
     * before the task is executed.
     */
    private void updateSystem() {
        String APP_ID = getApplicationContext().getPackageName();
        // strDt is read from the preferences keyed by the package name and
        // SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME, and is handed to the task as the last update
        // time.
        String strDt = CommUtil.getPreference(PreludeActivity.this, APP_ID, SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME);

        // A fresh task object is built on each call, including retries from the hint.
        SyncDBAndPagesTask task = new SyncDBAndPagesTask(PreludeActivity.this, this);
        String WWW_BASE;
        String BASE_URL;
        String REMOTE_WWW_PREFIX;
        String LOCAL_PATH_PREFIX;
        String REMOTE_BZ_PREFIX;
        String UPDATE_SERVICE_URL;
        String ZIP_WWW_PREFIX;

        try {
            JSONObject config = CommUtil.getHybridContext(PreludeActivity.this);
            initPos(config);
            initMd5(config);
            // "startService" is read with getString, so the key must be present even when its
            // value is not "true".
            if ("true".equalsIgnoreCase(config.getString("startService"))) {
                startService();
            }

            // sync_url takes precedence over cc_base_url. With a base of S, the derived URLs are
            // S/rs, S/rs/dir/version for the version check, S/rs/db/meta2/ for the sync and
            // S/rs/dir?path= for directory lookups.
            WWW_BASE = config.has("sync_url") ? config.getString("sync_url") : config.getString("cc_base_url");

            BASE_URL = WWW_BASE + "/rs";
            REMOTE_WWW_PREFIX = config.getString("REMOTE_WWW_PREFIX");
            // Points at the app's private files directory and ends with a separator.
            LOCAL_PATH_PREFIX = this.getFilesDir().getAbsolutePath() + File.separator;
            REMOTE_BZ_PREFIX = config.getString("REMOTE_BZ_PREFIX");
            UPDATE_SERVICE_URL = BASE_URL + "/dir/version";
            ZIP_WWW_PREFIX = null;
            try {
                ZIP_WWW_PREFIX = config.getString("ZIP_WWW_PREFIX");
            } catch (Exception e) {
                // 没有配置时保持为null
            }

            // entities is optional and is empty when absent.
            String entities = config.has("entities") ? config.getString("entities") : "";

            SyncParam sp = new SyncParam(
                    // app to sync
                    APP_ID,
                    // 同步语句
                    BASE_URL + "/db/meta2/",
                    // 同步哪些单元表
                    entities,
                    // 目录入口查询语句
                    BASE_URL + "/dir?path=",
                    // www前缀
                    REMOTE_WWW_PREFIX,
                    // 本地www路径
                    LOCAL_PATH_PREFIX,
                    // 远程bz前缀
                    REMOTE_BZ_PREFIX,
                    // 附加方案下载
                    BASE_URL + "/dir/",
                    // 版本检查的服务器URL
                    UPDATE_SERVICE_URL,
                    // 上次更新时间字符串
                    strDt,
                    // 基本路径
                    WWW_BASE,
                    ZIP_WWW_PREFIX

            );

            // Runs asynchronously; results come back through prelude, notifyProgress and
            // notifyDone.
            task.execute(sp);
        } catch (Exception e) {
            // Checked config, reflection and JSON errors become an unchecked exception thrown on
            // the calling thread, which is the main thread in every call shown here.
            throw new RuntimeException(e);
        }

    }

    /**
     * 初始化MD5管理器
     *
     * @param config 配置数据
     */
    private void initMd5(JSONObject config) {
        // The shared instance gets the current config before loadMd5 runs, so the assignment must
        // come first.
        MD5Manager md5 = MD5Manager.getInstance();
        md5.config = config;
        md5.loadMd5();
    }

    @Override
    public void notifyProgress(int progress) {
        pd.setProgress(progress);
    }

    @Override
    public void notifyDone(boolean done) {
    }

    /**
     * Handles the task's result string. "EXCEPTION" shows an error and stops; "TRUE" means pages
     * were updated; anything else counts as not updated. A failed version check shows its retry
     * text and stays on this screen. Otherwise the synced pages open only when an update time is
     * stored. The finally block hides the dialog on every path, including the early returns.
     */
    @Override
    public void notifyDone(String done) {
        try {
            if ("EXCEPTION".equals(done)) {
                //显示给用户看。
                hint.setText("更新出错。");
                return;
            }
            boolean isUpdate = "TRUE".equals(done);
            Log.d(TAG, "系统更新" + (isUpdate ? "成功" : "失败"));
            String APP_ID = getApplicationContext().getPackageName();
            // The time is read again at completion instead of reusing the value given to the task,
            // so whatever is stored now decides whether gotoMain runs.
            String strDt = CommUtil.getPreference(PreludeActivity.this, APP_ID, SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME);
            if (versionCheckFailed) {
                //显示给用户看。
                hint.setText("获取后台版本信息失败，请检查网络正常后点击文字重新获取。");
                return;
            }
            // needUpdate separates a failed update from one that had nothing to do; either message
            // is still followed by gotoMain below when strDt exists.
            if (!isUpdate) {
                if (needUpdate) {
                    //显示给用户看。
                    hint.setText("系统更新失败，请检查网络是否正常。");
                } else {
                    hint.setText("系统版本已是最新，无需更新。");
                }
            }

            if (strDt != null) {
                // 已有更新记录时进入主页
                gotoMain(true);
            }
        } catch (Exception e) {
            // Exceptions here are only logged, and the finally block still hides the dialog.
            Log.d(TAG, "notifyDone: " + e.getMessage());
        } finally {
            pd.hide();
        }
    }

    // isold: 是否使用本地已更新的页面，否则使用assets内置页面
    public void gotoMain(boolean isold) {
        // Both branches pass an H5Param with the start page and native-method class, plus
        // orientation and full-screen strings. isold selects the synced copy in the files
        // directory with config values; otherwise fixed values for the bundled asset copy are
        // used.
        Intent intent = new Intent(PreludeActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        try {
            JSONObject config = CommUtil.getHybridContext(PreludeActivity.this);
            // The token from the launching intent is saved before MainActivity starts, in both
            // branches.
            CommUtil.setSharedPreference(PreludeActivity.this, "st", ST_STR);
            LogUtil.e("当前临时令牌为", ST_STR);
            if (isold) {   //此时数据是更新版
                // ProjectNativeMethod and SCREEN_ORIENTATION are required here; only full_screen
                // defaults to "false".
                String nativeMethodClass = config.getString("ProjectNativeMethod");
                bundle.putSerializable("param", new H5Param("file://" + this.getFilesDir().getAbsolutePath() + "/www/index.html", nativeMethodClass));
                bundle.putString("SCREEN_ORIENTATION", config.getString("SCREEN_ORIENTATION"));
                bundle.putString("full_screen", config.has("full_screen") ? config.getString("full_screen") : "false");
            } else {
                bundle.putSerializable("param", new H5Param("file:///android_asset/www/index.html", "com.taldalin.hybridwork.android.ProjectNativeMethod"));
                bundle.putString("SCREEN_ORIENTATION", "1");
                bundle.putString("full_screen", "true");
            }

            intent.putExtras(bundle);
            startActivity(intent);
        } catch (JSONException e) {
            // A missing key ends in an unchecked exception, and MainActivity is not started.
            throw new RuntimeException(e);
        }
    }

    /**
     * From Android O onward the service is started with startForegroundService; earlier versions
     * use plain startService.
     */
    public void startService() {
        LogUtil.e("应用", "启动背景服务");
        Intent intent = new Intent(this, TickService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * 加载assets下的全局变量配置
     *
     * @param context 上下文
     * @return 是否加载成功
     */
    private boolean loadContextByAssets(Context context) {
        BufferedReader reader = null;
        boolean flag = false;

        try {
            // Keys already present in the hybrid context are skipped below, so the asset file only
            // fills gaps. A missing asset or bad JSON lands in the catch and gives false.
            JSONObject jo = CommUtil.getHybridContext(context);
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("globals.txt")));

            StringBuilder str = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                str.append(mLine);
            }
            // An empty asset file gives false without touching preferences.
            if ("".equals(str.toString())) {
                return false;
            }
            JSONObject json = new JSONObject(str.toString());
            Iterator<String> keys = json.keys();
            String key;
            Object value;
            while (keys.hasNext()) {
                key = keys.next();
                value = json.get(key);
                if (jo.has(key))
                    continue;
                // Only string and array values are stored, with arrays turned into comma-joined
                // strings by toString; numbers, booleans and nested objects are dropped.
                if (value instanceof String) {
                    CommUtil.setSharedPreference(context, key, (String) value);
                } else if (value instanceof JSONArray) {
                    str = new StringBuilder(toString((JSONArray) value));
                    CommUtil.setSharedPreference(context, key, str.toString());
                }
            }
            flag = true;
        } catch (Exception e) {
            Log.i("loadContextByAssets", "Assets not global");
            flag = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    /**
     * Downloads the global settings from the stored sync_url plus /rs/dir/global into globals.txt
     * in the files directory, replacing its contents. On an IOException the partial file is
     * deleted and false is returned, so loadContext will not read a half-written file.
     */
    public static boolean downloadGlobals(Context mContext) {
        String filesPath = mContext.getFilesDir().toString();
        String path = filesPath + "/" + "globals.txt";
        File file = new File(path);
        try (OutputStream os = new FileOutputStream(file)) {
            Boolean newFile = file.createNewFile();
            Log.d(TAG, "downloadGlobals: " + newFile);
            String sync_url = CommUtil.getSharedPreference(mContext, "sync_url");
            String fileUrl = sync_url + "/rs/dir/global";

            // Copied in 1024-byte chunks until read returns -1; the input stream closes before the
            // output stream.
            try (InputStream is = OkhttpUtil.postDownLoad(fileUrl, "")) {
                byte[] buf = new byte[1024];
                int numread;
                while ((numread = is.read(buf)) != -1) {
                    os.write(buf, 0, numread);
                }
            }
            Log.d("重新下载global", file.getAbsolutePath());

        } catch (IOException e) {
            if (file.exists()) {
                Boolean aFalse = file.delete();
                Log.d(TAG, "downloadGlobals: " + aFalse);
            }
            return false;
        }


        return true;
    }

    /**
     * 加载系统配置
     *
     * @param context 应用上下文
     */
    public static boolean loadContext(Context context) {

        BufferedReader reader = null;
        boolean flag;
        // Unlike loadContextByAssets, this writes every string or array key and overwrites
        // existing preferences. A missing file raises FileNotFoundException and gives false.
        String globalPath = context.getFilesDir().toString() + "/globals.txt";
        File global = new File(globalPath);

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(global)));
            StringBuilder str = new StringBuilder();
            String mLine;

            while ((mLine = reader.readLine()) != null) {
                str.append(mLine);
            }
            // An empty file is deleted and reported as a failure, so the poller falls back to the
            // asset or manifest source.
            if ("".equals(str.toString())) {
                Boolean delete = global.delete();
                Log.d(TAG, "loadContext: " + delete);
                return false;
            }
            JSONObject json = new JSONObject(str.toString());

            Iterator<String> keys = json.keys();
            String key;
            Object value;

            while (keys.hasNext()) {
                key = keys.next();
                value = json.get(key);
                if (value instanceof String) {
                    CommUtil.setSharedPreference(context, key, (String) value);
                } else if (value instanceof JSONArray) {
                    str = new StringBuilder(toString((JSONArray) value));
                    CommUtil.setSharedPreference(context, key, str.toString());
                }
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    /**
     * 数组转逗号分隔的字符串
     *
     * @param array json数组
     * @return 逗号分隔的字符串
     */
    private static String toString(JSONArray array) {
        // Adds the separator only once the result is non-empty: ["a","b"] gives "a,b", while
        // ["","b"] gives "b" because the leading empty element leaves nothing to separate.
        StringBuilder result = new StringBuilder();
        String split = ",";

        for (int i = 0; i < array.length(); i++) {
            if (!result.toString().equals("")) {
                result.append(split);
            }
            try {
                String s = array.getString(i);
                result.append(s);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return result.toString();
    }

    /**
     * Resets the dialog to 0 and shows it; notifyProgress then moves it and notifyDone hides it.
     */
    @Override
    public void prelude() {
        pd.setMessage("检查系统更新......");
        pd.setProgress(0);
        pd.show();
    }

    /**
     * 获取当前活动网络
     *
     * @param context 上下文
     * @return 当前网络
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        // Returns null for a null context, when the connectivity service is unavailable, and when
        // no network is active.
        if (null == context) return null;
        ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == mConnMgr) return null;

        return mConnMgr.getActiveNetworkInfo();
    }

    /**
     * 判断网络是否可用
     *
     * @return 网络可使用
     */
    public static boolean isConnectNet() {
        // Uses the static context, so before any instance is created getActiveNetwork returns null
        // and this gives false.
        NetworkInfo networkInfo = getActiveNetwork(context);
        if (null == networkInfo) {
            Log.d(TAG, "isConnectNet: 无可用网络连接，请检查网络设置");
            return false;
        }
        if (!networkInfo.isAvailable()) {
            Log.d(TAG, "isConnectNet: 无可用网络连接，请检查网络设置");
            return false;
        }

        // Any available network returns true; the type only chooses a log line.
        String networkType = networkInfo.getTypeName();

        if (NETWORK_WIFI.equalsIgnoreCase(networkType)) {
            Log.d(TAG, "isConnectNet: 已连接到wifi网络+ networkInfo.getExtraInfo(");
        } else if (NETWORK_MOBILE.equalsIgnoreCase(networkType)) {
            Log.d(TAG, "isConnectNet: 您当前使用的是移动网络");
        }

        return true;
    }


    private void checkISConnect() {
        // The waiting text is set even when an existing poller is left running.
        hint.setText("正在等待网络连接完成，如果长时间未连接，请检查网络是否正常");
        // Polls once a second until a network is available. A resume while a poller still waits
        // leaves it to go on alone.
        if (poller != null && poller.isAlive()) return;
        Thread th = new Thread() {
            @Override
            public void run() {
                while (true) {
                    // Checked once a second; an InterruptedException is logged and polling
                    // continues.
                    if (isConnectNet()) {

                        // Message 2 is queued on the main looper ahead of the runnable below, so
                        // the hint is cleared before the decision runs.
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                        PreludeActivity.this.runOnUiThread(
                                () ->
                                {
                                    // Decision order: skip the sync; use the stored sync_url with
                                    // existing config and files-directory globals; then asset
                                    // globals; then a download from the manifest's base_address;
                                    // then manual settings. Because of short-circuiting,
                                    // loadContext runs only when sync_url is set and hasConfig
                                    // holds, and it is called for its side effect of writing
                                    // preferences.
                                    if (DevConfig.isUpdate()) {
                                        //跳过更新
                                        gotoMain(false);
                                    } else if (!"".equals(CommUtil.getSharedPreference(context, "sync_url"))
                                            && CommUtil.hasConfig(context) && loadContext(context)) {
                                        //有配置时，直接开始更新
                                        updateSystem();
                                    } else {
                                        if (loadContextByAssets(context)) {
                                            //后启动更新
                                            updateSystem();
                                        } else if (!"".equals(getApplicationPlaceholders(context, "base_address"))) {
                                            // Downloads globals from base_address in the
                                            // background. On success it stores sync_url and
                                            // re-enters onResume, so the next pass can take the
                                            // stored-config branch.
                                            startUpdate();
                                        } else {
                                            //没有配置时，手动配置
                                            toSet();
                                        }
                                    }
                                }
                        );

                        // The thread ends after scheduling the decision, so it acts once per
                        // connectivity wait.
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e("SetActivity", "run: 出现错误", e);
                        }
                    }
                }
            }
        };
        // Kept so that a later checkISConnect can see whether a wait is still running.
        poller = th;
        th.start();
    }

    /**
     * Read and written only by checkISConnect, on the main thread.
     */
    private Thread poller;

    /**
     * Reads base_address on the calling thread, then downloads into globals.txt on a new thread. A
     * failure deletes the partial file and returns without saving sync_url, so nothing restarts by
     * itself. Success saves the URL as sync_url and calls onResume on the main thread to rerun the
     * connectivity check.
     */
    private void startUpdate() {
        String url = getApplicationPlaceholders(context, "base_address");

        Thread th = new Thread(() -> {
            String filesPath = context.getFilesDir().toString();
            String path = filesPath + "/" + "globals.txt";
            File file = new File(path);
            if (file.exists()) {
                File file1 = new File(filesPath);
                Boolean mkdirs = file1.mkdirs();
                Log.d(TAG, "startUpdate: " + mkdirs);
            }
            try {
                Boolean newFile = file.createNewFile();
                Log.d(TAG, "startUpdate: " + newFile);
                String fileUrl = url + "/rs/dir/global";
                // Both streams close when the block ends, also on error; the output is flushed
                // before the block ends.
                try (OutputStream os = new FileOutputStream(file);
                     InputStream is = OkhttpUtil.postDownLoad(fileUrl, "")) {
                    byte[] buf = new byte[1024];
                    int numRead;
                    while ((numRead = is.read(buf)) != -1) {
                        os.write(buf, 0, numRead);
                    }
                    os.flush();
                    Log.d("download and safe file:", file.getAbsolutePath());
                }
            } catch (IOException e) {
                if (file.exists()) {
                    Boolean aFalse = file.delete();
                    Log.d(TAG, "startUpdate: " + aFalse);
                }
                return;
            }
            CommUtil.setSharedPreference(context, "sync_url", url.toString());
            // onResume is called directly, outside the lifecycle; it clears the hint and posts
            // message 1 again.
            this.runOnUiThread(this::onResume);
        });
        th.start();
    }


    private boolean hasAssetConfig(Context context) {
        String filesPath = context.getAssets().toString();
        String path = filesPath + "/" + "globals.txt";
        File config = new File(path);
        return config.exists();
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep it alive.
     * what 1 starts the connectivity wait, 2 clears the hint, and other codes are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<PreludeActivity> activityReference;

        MyHandler(PreludeActivity preludeActivity) {
            activityReference = new WeakReference<PreludeActivity>(preludeActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreludeActivity preludeActivity = activityReference.get();
            switch (msg.what) {
                case 1:
                    preludeActivity.checkISConnect();
                    break;
                case 2:
                    preludeActivity.hint.setText("");
                    break;
            }

        }
    }

    /**
     * Initialised with the instance, before onCreate, so onResume and the poller thread can always
     * post to it; it is created on the main thread and so uses the main looper.
     */
    private final Handler handler = new MyHandler(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        AFApplication.removeActivity(this);
        System.out.println("PreludeActivity:表示 Activity 即将被销毁");
    }
}
