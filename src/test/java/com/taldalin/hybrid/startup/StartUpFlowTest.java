/*
 * Start-up tests, each beginning from ServerTestBase's fresh server and application and running
 * PreludeActivity, the launcher. They cover: the first-run settings screen; a configured start
 * that syncs globals, database and pages; later starts that fetch only newer files; an app update;
 * a failed version check that a tap retries; waiting while offline; the bundled-page setting; and
 * the alarm-driven TickService. The launcher works off the main thread, so results are awaited
 * with loopUntil or nextStarted under a time limit.
 */
package com.taldalin.hybrid.startup;

import static com.taldalin.hybrid.AppHarness.loopUntil;
import static com.taldalin.hybrid.AppHarness.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.activity.SetActivity;
import com.taldalin.hybrid.android.receiver.AlarmReceive;
import com.taldalin.hybrid.android.service.TickService;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.taldalin.hybrid.pos.printer.BTPrinter;
import com.taldalin.hybrid.pos.reader.ZTNativeReader;
import com.taldalin.hybrid.service.SqlMapper;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Map;

import server.StubServer;

/** The start-up jobs, each from the app's own start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartUpFlowTest extends ServerTestBase {

    /**
     * Fills the three fields and taps the check button; the outcome is shown in tvNotice.
     */
    private static void fill(SetActivity set, String ip, int port, String application) {
        ((EditText) set.findViewById(R.id.etIp)).setText(ip);
        ((EditText) set.findViewById(R.id.etPort)).setText(String.valueOf(port));
        ((EditText) set.findViewById(R.id.etApplication)).setText(application);
        set.findViewById(R.id.btnCheck).performClick();
    }

    /**
     * Binds a free loopback port and closes it at once, so nothing listens there and connections
     * to it are refused.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void freshInstallSetsUpTheServer() throws Exception {
        // Without configure() there is no sync_url, so the launcher opens SetActivity with
        // orientation "-1".
        Intent toSet = start(10000);
        assertEquals("-1", toSet.getStringExtra("SCREEN_ORIENTATION"));
        SetActivity set = AppHarness.launch(SetActivity.class, toSet);
        TextView notice = set.findViewById(R.id.tvNotice);
        Button save = set.findViewById(R.id.btnSave);

        // This socket listens but is never served. An empty application name is rejected with a
        // notice, and accept() timing out after 300 ms shows that no connection was even tried.
        try (ServerSocket quiet = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            fill(set, "127.0.0.1", quiet.getLocalPort(), "");
            assertEquals("服务器地址、端口、应用都不能为空", notice.getText().toString());
            quiet.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, quiet::accept);
        }
        // 99999 is not a valid port, and it gets the same failure notice as the refused port
        // below.
        fill(set, "127.0.0.1", 99999, "hybrid");
        loopUntil(() -> notice.getText().toString().equals("连接失败，请检查配置后重新检测"), 20000);
        // The right server with a wrong application name gets the server's 404 code in the notice.
        fill(set, "127.0.0.1", server.getPort(), "nosuchapp");
        loopUntil(() -> notice.getText().toString().startsWith("连接失败，code=404"), 20000);
        fill(set, "127.0.0.1", deadPort(), "hybrid");
        loopUntil(() -> notice.getText().toString().equals("连接失败，请检查配置后重新检测"), 20000);
        // Save stays disabled while the last check has failed.
        assertFalse(save.isEnabled());

        fill(set, "127.0.0.1", server.getPort(), "hybrid");
        loopUntil(() -> notice.getText().toString().equals("检测通过，请保存配置"), 20000);
        assertTrue(save.isEnabled());
        // Saving stores sync_url and writes globals.txt, whose cloud address is built on the same
        // base, and then finishes the screen.
        save.performClick();
        loopUntil(set::isFinishing, 20000);
        assertEquals(base(), CommUtil.getSharedPreference(app, "sync_url"));
        assertTrue(read(new File(app.getFilesDir(), "globals.txt")).contains(base() + "/cloud/"));
    }

    @Test
    public void configuredStartSyncsAndOpensTheSyncedPage() throws Exception {
        configure();
        // the config's class wins over the maker's (ZTPrinter)
        CommUtil.setSharedPreference(app, "printer", BTPrinter.class.getName());
        Intent main = start(60000);
        File files = app.getFilesDir();

        assertEquals(base() + "/cloud/", CommUtil.getHybridContext(app).getString("cloud_url"));
        // With manufacturer "unknown", the launcher sets up ZTDevice and ZTNativeReader, while the
        // printer agent wraps the class from the preference.
        assertTrue(AFApplication.device instanceof ZTDevice);
        assertTrue(AFApplication.card.getReader() instanceof ZTNativeReader);
        assertTrue(ReflectionHelpers.getField(AFApplication.printer, "printer") instanceof BTPrinter);

        // The synced schema matches the server's table definitions column for column; the keys
        // come back sorted from columns().
        assertEquals(new TreeSet<>(Arrays.asList("id", "f_user_name", "f_card_id", "f_total_gas", "f_times")), columns("t_userinfo").keySet());
        assertEquals(new TreeSet<>(Arrays.asList("id", "f_pregas", "f_preamount", "f_operate_date", "f_userinfo_id")), columns("t_sellinggas").keySet());

        // The page and each bz file must be byte-for-byte the server's copies, with the bz files
        // stored straight under the files folder.
        assertEquals(read(new File(data, "www/index.html")), read(new File(files, "www/index.html")));
        for (String bz : new String[]{"sql.xml", "logic.xml", "path.xml", "sqls/addUser.sql", "logics/sellgas.js", "paths/home.txt"}) {
            assertEquals(bz, read(new File(data, "bz/" + bz)), read(new File(files, bz)));
        }
        // SqlMapper's static map points each sql name at its synced file.
        Map<?, ?> sqls = ReflectionHelpers.getStaticField(SqlMapper.class, "map");
        assertEquals(new File(files, "sqls/addUser.sql"), sqls.get("addUser"));
        // The sync stores its time, which later starts compare against.
        assertNotNull(CommUtil.getPreference(app, app.getPackageName(), SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        H5Param param = (H5Param) main.getSerializableExtra("param");
        assertEquals("com.taldalin.hybridwork.android.ProjectNativeMethod", param.getNativeMethod());
        assertEquals("1", main.getStringExtra("SCREEN_ORIENTATION"));
        assertEquals("false", main.getStringExtra("full_screen"));
        AppHarness.launch(MainActivity.class, main);
        assertEquals("file://" + files + "/www/index.html", shadowOf(HybridActivity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void laterStartsDownloadOnlyWhatIsNewer() throws Exception {
        configure();
        start(60000);
        File page = new File(app.getFilesDir(), "www/index.html");
        long synced = page.lastModified();
        assertTrue(page.delete());

        assertEquals(MainActivity.class.getName(), start(60000).getComponent().getClassName());
        assertFalse(page.exists());

        write(page, "old");
        // The local copy is backdated to the first sync's time.
        page.setLastModified(synced);
        File served = new File(data, "www/index.html");
        write(served, "<html><body>v2</body></html>");
        served.setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(MainActivity.class.getName(), start(60000).getComponent().getClassName());
        assertEquals("<html><body>v2</body></html>", read(page));
    }

    @Test
    public void newerAppVersionDownloadsTheApkAndStartsItsInstall() throws Exception {
        // The server reports version 2, newer than the app's.
        server.setAppVer(2);
        configure();
        int[] exit = {0};
        // Blocks System.exit and records its status, so the test keeps running after the launcher
        // exits. checkPermission is left empty so every other check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit blocked");
            }
        });
        try {
            TextView hint = Robolectric.buildActivity(PreludeActivity.class).setup().get().findViewById(R.id.tvHint);
            // With no APK on the server, the hint shows an error; nothing is saved and no exit
            // happens.
            loopUntil(() -> "更新出错。".equals(hint.getText().toString()), 30000); // no APK on the server yet
            assertFalse(new File(app.getFilesDir(), "safecheck/update.apk").exists());
            assertEquals(0, exit[0]);

            write(new File(data, "update.apk"), "APK v2");
            // With the APK present, the next start saves it under safecheck, opens an install view
            // through the content provider URI, then exits with status -1.
            Intent install = start(60000);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.taldalin.hybridwork.provider/safecheck/update.apk", install.getData().toString());
            assertEquals("APK v2", read(new File(app.getFilesDir(), "safecheck/update.apk")));
            loopUntil(() -> exit[0] == -1, 10000);
        } finally {
            // Restores the JVM's default so later tests can exit and run normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void failedVersionCheckShowsTheHintAndATapRetries() throws Exception {
        configure();
        int port = deadPort();
        // sync_url points at a port nobody listens on, so the launcher's version check fails and
        // shows its hint.
        CommUtil.setSharedPreference(app, "sync_url", "http://127.0.0.1:" + port + "/hybrid");
        PreludeActivity prelude = Robolectric.buildActivity(PreludeActivity.class).setup().get();
        TextView hint = prelude.findViewById(R.id.tvHint);
        loopUntil(() -> hint.getText().toString().startsWith("获取后台版本信息失败"), 40000);
        assertEquals("获取后台版本信息失败，请检查网络正常后点击文字重新获取。", hint.getText().toString());

        // A server started on that same port, with the same data, makes the retry from the tap
        // succeed.
        StubServer later = StubServer.start(port, data);
        try {
            hint.performClick();
            assertEquals(MainActivity.class.getName(), nextStarted(60000).getComponent().getClassName());
        } finally {
            later.stop();
        }
    }

    @Test
    public void offlineResumesWaitWithOnePoller() throws Exception {
        // Only created, so the network can be switched off before the first start and resume.
        ActivityController<PreludeActivity> prelude = Robolectric.buildActivity(PreludeActivity.class).create();
        ConnectivityManager cm = (ConnectivityManager) prelude.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Three resumes while offline; the test checks that they lead to a single poller, not
        // three.
        prelude.start().resume().pause().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle(); // every resume's check runs while offline
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the network is back, SetActivity opens, because nothing is configured. After
        // another 2.5 s and an idle of the main looper, no second start appears.
        assertEquals(SetActivity.class.getName(), nextStarted(10000).getComponent().getClassName());
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateSettingOpensTheBundledPage() {
        // DevConfig.update is a static field, so it is reset in finally. With it on, the launcher
        // opens the bundled asset page without asking the server.
        ReflectionHelpers.setStaticField(DevConfig.class, "update", true);
        try {
            Intent main = start(10000);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            H5Param param = (H5Param) main.getSerializableExtra("param");
            assertEquals("file:///android_asset/www/index.html", param.getUrl());
            assertEquals("com.taldalin.hybridwork.android.ProjectNativeMethod", param.getNativeMethod());
        } finally {
            ReflectionHelpers.setStaticField(DevConfig.class, "update", false);
        }
    }

    @Test
    public void startServiceRunsTheTickServiceOnAnAlarm() throws Exception {
        File globals = new File(data, "globals.json");
        // Turns startService on in the server's globals.json before configure() downloads them.
        write(globals, read(globals).replace("\"startService\": \"false\"", "\"startService\": \"true\""));
        configure();
        start(60000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TickService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1; the service registers itself as
        // AFApplication.service and runs in the foreground.
        TickService tick = Robolectric.buildService(TickService.class, started).create().startCommand(0, 1).get();
        assertSame(tick, AFApplication.service);
        assertNotNull(shadowOf(tick).getLastForegroundNotification());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The first alarm is due exactly BASE_INTERVAL after the current elapsed time.
        assertEquals(AFApplication.BASE_INTERVAL, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        assertEquals(AlarmReceive.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm goes to AlarmReceive, which starts TickService again; the idle lets
        // that happen before the check.
        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TickService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
