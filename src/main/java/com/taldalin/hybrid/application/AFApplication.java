/*
 * Holds process-wide static state for a hybrid POS app and sets it up in stages. onCreate records
 * the data directory, loads device configuration and initializes the database manager. initTBS
 * prepares the Tencent X5 web core when none is installed. initPos reads the hybrid config,
 * resolves three class names through getDRPStr, and creates the card reader, printer and device by
 * reflection. The static activity list lets finishAll close every registered screen that is not
 * already finishing.
 */
package com.taldalin.hybrid.application;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.taldalin.hybrid.android.db.DatabaseHelper;
import com.taldalin.hybrid.orm.DatabaseManager;
import com.taldalin.hybrid.pos.device.Device;
import com.taldalin.hybrid.pos.printer.AfPrinter;
import com.taldalin.hybrid.pos.printer.PrintAgent;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.ICardReader;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AFApplication extends Application {

    public static String APP_DATA = null;

    public static int STATUS_COUNTER = 15;
    public static int POS_STATUS_COUNTER = 600;
    public static int BASE_INTERVAL = 300 * 1000;

    public static Service service;
    private static final String TAG = "AFApplication";

    /**
     * Shared registry of screens. Callers must pair addActivity with removeActivity, because
     * finishAll finishes entries but leaves them in the list.
     */
    public static List<Activity> activities = new ArrayList<Activity>();
    public static void addActivity(Activity a) {
        activities.add(a);
    }
    public static void removeActivity(Activity a) {
        activities.remove(a);
    }
    public static void finishAll() {
        for (Activity a : activities) {
            if( !a.isFinishing() ){
                a.finish();
            }
        }
    }
    public static void initTBS(Context context) {
        // Setup runs only when getTbsVersion reports 0, so a device that already has an X5 core
        // skips the reset, the settings and the download entirely.
        if( QbSdk.getTbsVersion(context) == 0){
            Log.e(TAG, "initTBS: getApplicationContext");
            QbSdk.reset(context);
            HashMap map = new HashMap();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            QbSdk.initTbsSettings(map);
            Log.e(TAG, "initTBS: 开始下载");
            QbSdk.setDownloadWithoutWifi(true);
            // Registered before initX5Environment, so the callbacks are in place when the
            // environment starts.
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int errorCode) {
                    Log.i(TAG, "onDownloadFinished: " + errorCode);
                }
                @Override
                public void onInstallFinish(int errorCode) {
                    Log.i(TAG, "onInstallFinished: " + errorCode);
                    // Only these two install codes reach the completion print.
                    if(errorCode == TbsListener.ErrorCode.DOWNLOAD_INSTALL_SUCCESS || errorCode == TbsListener.ErrorCode.INSTALL_SUCCESS_AND_RELEASE_LOCK){
                        System.out.println("完成");

                    }
                }
                @Override
                public void onDownloadProgress(int progress) {
                    System.out.println("haha");
                    if(progress != 0){
                        Log.i(TAG, "Core Downloading: " + progress);
                    }
                }
            });
            QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                }
                @Override
                public void onViewInitFinished(boolean x5Loaded) {
                    //x5內核初始化完成的回调
                    Log.i(TAG, "onViewInitFinished: " + x5Loaded);
                }
            });
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        Context ctx = getApplicationContext();
        // The trailing slash lets callers append file names directly, giving "<dataDir>/name".
        APP_DATA = ctx.getApplicationInfo().dataDir + "/";
        DevConfig.load(ctx);
        // Application.onCreate runs before any activity, so the database manager is ready before
        // screens query it.
        DatabaseManager.initializeInstance(new DatabaseHelper(ctx));

    }

    public static String SN = "";

    public static Device device;
    public static CardAgent card;
    public static PrintAgent printer;

    /**
     * JSON lookups, reflection and device initialization all propagate their exceptions to the
     * caller. card and printer are replaced with fresh agents on every call, even when neither
     * flag is set; in that case they stay without a reader or printer.
     */
    public static void initPos(Context context) throws Exception {
        JSONObject config = CommUtil.getHybridContext(context);
        card = new CardAgent();
        printer = new PrintAgent();
        String[] drp = getDRPStr(config);

        // && binds tighter than ||, so this reads as pos is true OR (bluetooth is present AND
        // true). Either flag wires up the reader and printer. Only the pos flag, checked below,
        // creates the Device, and that Device's SN becomes the static SN.
        if ((config.has("pos") && "true".equalsIgnoreCase(config.getString("pos")))
                || (config.has("bluetooth")) && "true".equals(config.getString("bluetooth").toLowerCase())) {
            card.setCloudUrl(config.getString("cloud_url"));
            // Each named class needs a public no-argument constructor and must implement the cast
            // type, or reflection throws. An empty name, from an unknown manufacturer with no
            // config override, makes Class.forName throw.
            ICardReader cr = (ICardReader) Class.forName(drp[1]).getConstructor().newInstance();
            AfPrinter ap = (AfPrinter) Class.forName(drp[2]).getConstructor().newInstance();
            String socket_url = config.has("socket_url") ? config.getString("socket_url") : "";
            card.setSocketUrl(socket_url);
            card.setReader(cr);
            printer.setPrinter(ap);
        }
        if (config.has("pos") && "true".equals(config.getString("pos").toLowerCase())) {
            device = (Device) Class.forName(drp[0]).getConstructor().newInstance();
            device.initDevice(context);
            SN = device.getSN();
        }
    }


    //Device Card Reader 打印机
    public static String[] getDRPStr(JSONObject config) throws Exception {
        // Returns the class names as {device, reader, printer}. Defaults come from
        // Build.MANUFACTURER: Centerm or LANDI, otherwise empty. Each non-empty config value then
        // overrides its slot. For example, on a LANDI device whose config sets reader to a custom
        // class and leaves device and printer as "", only drp[1] changes. getString throws if any
        // of the three keys is missing, even when the default would do.
        String manufacturer = Build.MANUFACTURER;
        String[] drp = new String[]{"", "", ""};
        if ("Centerm".equals(manufacturer)) {
            drp[0] = "com.taldalin.hybrid.pos.device.CTDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.CTNativeReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.CTPrinter";
        } else if ("LANDI".equals(manufacturer)) {
            drp[0] = "com.taldalin.hybrid.pos.device.LDDevice";
            drp[1] = "com.taldalin.hybrid.pos.reader.LDNativeReader";
            drp[2] = "com.taldalin.hybrid.pos.printer.LDPrinter";
        }

        String device = config.getString("device");
        if (!"".equals(device)) {
            drp[0] = device;
        }
        String reader = config.getString("reader");
        if (!"".equals(reader)) {
            drp[1] = reader;
        }
        String printer = config.getString("printer");
        if (!"".equals(printer)) {
            drp[2] = printer;
        }

        return drp;
    }
}
