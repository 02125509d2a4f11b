/*
 * Exercises, under Robolectric, the rules the start-up path follows: when the sync task decides a
 * sync is due, how business files are fetched by MD5, how meta entities become SQLite tables, how
 * globals become shared preferences, and which screen the launcher opens. The tests lean on the
 * inherited app, data folder, server address base() and helpers such as configure, read, write,
 * columns and start. Files under data are compared with what ends up on the device. Private
 * members and static fields are reached through ReflectionHelpers, and the test that turns
 * DevConfig.update on turns it off again in a finally block.
 */
package com.taldalin.hybrid.startup;

import static com.taldalin.hybrid.AppHarness.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.activity.SetActivity;
import com.taldalin.hybrid.orm.DBMeta;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.sync.MD5Manager;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.sync.SyncDBHelper;
import com.taldalin.hybrid.sync.SyncFileHelper;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/** The rules the start-up jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends ServerTestBase {

    /**
     * needsSync is private, so it is called reflectively; the method name and the String parameter
     * type must match the task's method, or ReflectionHelpers throws at run time.
     */
    private static boolean needsSync(SyncDBAndPagesTask task, String last) {
        return ReflectionHelpers.callInstanceMethod(task, "needsSync", ClassParameter.from(String.class, last));
    }

    @Test
    public void needsSyncWhenTheServerIsNewerThanTheLastUpdate() throws Exception {
        // The task is never run here; only its private needsSync is probed.
        SyncDBAndPagesTask task = new SyncDBAndPagesTask(app, null);
        assertFalse(needsSync(task, null)); // no version answer: nothing to compare
        // The version answer is put straight into the appVer field. After this, a null last update
        // counts as due, and last = server - 1000 is due while server and server + 1000 are not,
        // so a sync is due only when the server time is strictly newer.
        ReflectionHelpers.setField(task, "appVer", new JSONObject("{\"appVer\":1,\"hybrid_version\":\"2024-05-06 07:08:09\"}"));
        // The same pattern as the hybrid_version string, giving the epoch milliseconds the last
        // update is compared with.
        long server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09").getTime();
        assertTrue(needsSync(task, null));
        assertTrue(needsSync(task, String.valueOf(server - 1000)));
        assertFalse(needsSync(task, String.valueOf(server)));
        assertFalse(needsSync(task, String.valueOf(server + 1000)));
        // no server time in the answer: the last synced one stands
        ReflectionHelpers.setField(task, "appVer", new JSONObject("{\"appVer\":1}"));
        // With no hybrid_version in the answer, the stored f_hybrid_version is used. It equals
        // last here, so no sync is due.
        CommUtil.setSharedPreference(app, "f_hybrid_version", "2024-05-06 07:08:09");
        assertFalse(needsSync(task, String.valueOf(server)));
    }

    @Test
    public void aPageTheServerKeepsFailingEndsTheSyncWithAnError() throws Exception {
        configure();
        // the stand-in refuses to send a file that leads out of its data folder
        Files.createSymbolicLink(new File(data, "www/gone.html").toPath(), tmp.newFile().toPath());
        // Setting up PreludeActivity starts the sync. The test waits up to 60000 for the hint to
        // read the update-error text, so a page that can never be fetched must end the sync with
        // that hint.
        TextView hint = Robolectric.buildActivity(PreludeActivity.class).setup().get().findViewById(R.id.tvHint);
        loopUntil(() -> "更新出错。".equals(hint.getText().toString()), 60000);
    }

    @Test
    public void businessFilesAreFetchedWhenTheirMd5Changes() throws Exception {
        // The static context and the MD5 config are filled by hand, since no activity runs in this
        // test.
        PreludeActivity.context = app;
        MD5Manager md5 = MD5Manager.getInstance();
        md5.config = new JSONObject().put("REMOTE_BZ_PREFIX", "bz/");
        // Stored entries are "path,md5" joined by "|", with paths that carry the remote prefix
        // bz/. They are saved and then reloaded so that the comparisons below see them.
        md5.saveMd5("bz/sqls/addUser.sql,aaa|bz/sql.xml,bbb");
        md5.loadMd5();
        String root = app.getFilesDir() + "/";
        File local = new File(root, "sqls/addUser.sql");
        local.getParentFile().mkdirs();
        write(local, "edited");
        String download = base() + "/rs/dir2";

        // "aaa" matches the stored MD5 for bz/sqls/addUser.sql, so the locally edited copy is
        // kept.
        SyncFileHelper.processFileByMd5(root, "sqls/addUser.sql", "aaa", "bz/", download);
        assertEquals("edited", read(local));
        // "ccc" differs from the stored "aaa", so the file is downloaded again under the bz/
        // prefix and overwrites the edit.
        SyncFileHelper.processFileByMd5(root, "sqls/addUser.sql", "ccc", "bz/", download);
        assertEquals(read(new File(data, "bz/sqls/addUser.sql")), read(local));
        // logic.xml has no stored entry (only bz/sql.xml does), so it is fetched and created.
        SyncFileHelper.processFileByMd5(root, "logic.xml", "ddd", "bz/", download);
        assertEquals(read(new File(data, "bz/logic.xml")), read(new File(root, "logic.xml")));
    }

    @Test
    public void metaEntitiesBecomeTablesAndGrowColumns() throws Exception {
        String meta = read(new File(data, "meta.json"));
        HashMap<String, HashMap<String, Object>> map = DBMeta.str2Map(meta);
        SyncDBHelper.createTable(app, "t_userinfo", map.get("t_userinfo"));
        SyncDBHelper.createTable(app, "t_sellinggas", map.get("t_sellinggas"));
        SyncDBHelper.createOrUpdateLinkColumn(app, map.get("t_userinfo"));
        assertTrue(SyncDBHelper.hasTable(app, "t_userinfo"));
        // Columns print sorted. The meta types map onto SQLite types such as TEXT, INTEGER and
        // REAL, and every table gets an INTEGER id.
        assertEquals("{f_card_id=TEXT, f_times=INTEGER, f_total_gas=REAL, f_user_name=TEXT, id=INTEGER}", columns("t_userinfo").toString());
        // After the link step on t_userinfo, t_sellinggas carries f_userinfo_id as an INTEGER.
        assertEquals("{f_operate_date=TEXT, f_preamount=REAL, f_pregas=REAL, f_userinfo_id=INTEGER, id=INTEGER}", columns("t_sellinggas").toString());

        // str2Map refills the static meta with an extra f_phone string column, and saveMeta stores
        // it. Clearing the static meta then means the column has to come back through getMeta for
        // updateTable to add it.
        DBMeta.str2Map(meta.replace("\"f_times\": \"int\"", "\"f_times\": \"int\", \"f_phone\": \"string\""));
        DBMeta.saveMeta(app);
        ReflectionHelpers.setStaticField(DBMeta.class, "meta", new HashMap<>());
        SyncDBHelper.updateTable(app, "t_userinfo", DBMeta.getMeta(app).get("t_userinfo"));
        assertEquals("TEXT", columns("t_userinfo").get("f_phone"));
    }

    @Test
    public void globalsArraysAreStoredCommaJoined() throws Exception {
        // The JSON array becomes "t_a,t_b", and the string "true" is stored unchanged.
        write(new File(app.getFilesDir(), "globals.txt"), "{\"entities\": [\"t_a\", \"t_b\"], \"pos\": \"true\"}");
        assertTrue(PreludeActivity.loadContext(app));
        assertEquals("t_a,t_b", CommUtil.getSharedPreference(app, "entities"));
        assertEquals("true", CommUtil.getSharedPreference(app, "pos"));
    }

    @Test
    public void launcherChoosesUpdateSettingThenStoredConfigThenBaseAddressThenSetUp() throws Exception {
        CommUtil.setSharedPreference(app, "sync_url", base()); // no globals.txt yet
        // A stored sync_url alone is not enough: without globals.txt the launcher goes to set-up.
        assertEquals(SetActivity.class.getName(), start(10000).getComponent().getClassName());

        configure();
        // DevConfig.update is static and would leak into later tests, hence the finally block.
        // While it is on, the launcher opens the page bundled in the assets.
        ReflectionHelpers.setStaticField(DevConfig.class, "update", true);
        try {
            Intent bundled = start(10000);
            assertEquals("file:///android_asset/www/index.html", ((H5Param) bundled.getSerializableExtra("param")).getUrl());
        } finally {
            ReflectionHelpers.setStaticField(DevConfig.class, "update", false);
        }

        // With the config present but sync_url empty, the launcher still goes to set-up, and it
        // does so again once base_address is also gone from the manifest metadata.
        CommUtil.setSharedPreference(app, "sync_url", "");
        assertEquals(SetActivity.class.getName(), start(10000).getComponent().getClassName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("base_address");
        assertEquals(SetActivity.class.getName(), start(10000).getComponent().getClassName());

        // With no globals.txt and base_address back, the launcher syncs from the base address,
        // which gets the larger wait. It then opens MainActivity and stores that address as
        // sync_url.
        new File(app.getFilesDir(), "globals.txt").delete();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("base_address", base());
        assertEquals(MainActivity.class.getName(), start(60000).getComponent().getClassName());
        assertEquals(base(), CommUtil.getSharedPreference(app, "sync_url"));
    }
}
