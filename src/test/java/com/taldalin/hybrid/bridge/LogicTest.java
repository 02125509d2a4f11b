/*
 * Runs the server-defined business scripts through the bridge's logic method after a full sync.
 * One StubServer serves the whole class. Before each test, the stored sync_url and the downloaded
 * globals let PreludeActivity sync from that server and open MainActivity on the synced page.
 * callback() sends one logic call and waits for the page callback it produces. count() reads row
 * counts from the app's database to check what a script wrote.
 */
package com.taldalin.hybrid.bridge;

import static com.taldalin.hybrid.AppHarness.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;

import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.orm.DatabaseManager;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.StubServer;

/** Business logic synced from the stand-in server, run from the synced page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class LogicTest {
    private static StubServer server;
    private MainActivity main;
    private HybridActivity.Bridge hybrid;

    @BeforeClass
    public static void startServer() throws Exception {
        // getPort() later reports the port actually in use, and sync_url is built from it.
        server = StubServer.start(0, new File("stubs/server/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A stored server address and its globals: PreludeActivity syncs and opens the synced page. */
    @Before
    public void sync() {
        // the SZZT terminal (the drivers table has no device for Robolectric's maker)
        ShadowBuild.setManufacturer("unknown");
        Context app = RuntimeEnvironment.getApplication();
        CommUtil.setSharedPreference(app, "sync_url", "http://127.0.0.1:" + server.getPort() + "/hybrid");
        // The globals must download before Prelude starts, or the test stops here.
        assertTrue(PreludeActivity.downloadGlobals(app));
        Robolectric.buildActivity(PreludeActivity.class).setup();
        // Syncing can take long, so up to 60 s are allowed for MainActivity to be started.
        main = AppHarness.launch(MainActivity.class, AppHarness.nextStarted(60000));
        hybrid = (HybridActivity.Bridge) shadowOf(HybridActivity.mWebView).getJavascriptInterface("hybrid");
    }

    private static long count(String table) {
        try {
            return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), table);
        } finally {
            // Each openDatabase is paired with closeDatabase, even when the query throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private String callback(String logic, String data, int backresult) {
        // quote() turns logic and data into JSON string literals, so the data text travels as one
        // string argument next to the callback name done and backresult.
        hybrid.invoke("logic", "[" + JSONObject.quote(logic) + "," + JSONObject.quote(data) + ",\"done\"," + backresult + "]");
        loopUntil(() -> shadowOf(HybridActivity.mWebView).getLastLoadedUrl().startsWith("javascript:done("), 10000);
        String js = shadowOf(HybridActivity.mWebView).getLastLoadedUrl();
        // the next call waits for its own callback
        HybridActivity.mWebView.loadUrl("javascript:");
        return js;
    }

    @Test
    public void logicRunsSyncedScriptOverSyncedTables() throws Exception {
        // The synced page lives under the app's files directory, not in the bundled assets.
        assertTrue(shadowOf(HybridActivity.mWebView).getLastLoadedUrl().endsWith("/files/www/index.html"));
        String js = callback("sellgas", "{'f_card_id':'C001','f_user_name':'张三','f_pregas':10,'f_preamount':30}", 1);
        // The URL reads javascript:done(...); removing the prefix and the last two characters,
        // ");", leaves the JSON passed to done.
        JSONObject back = new JSONObject(js.substring("javascript:done(".length(), js.length() - 2));
        assertEquals("ok", back.getString("state"));
        // With backresult 1, the script's result arrives as a JSON string inside result, so it is
        // parsed a second time.
        JSONObject result = new JSONObject(back.getString("result"));
        assertEquals("张三", result.getString("f_user_name"));
        assertEquals(10, result.getDouble("f_total_gas"), 0);
        assertEquals(1, result.getInt("f_times"));
        // Exactly one sale row was written.
        assertEquals(1, count("t_sellinggas"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在记录售气...", shadowOf(progress).getMessage());

        js = callback("nosuch", "{}", 1);
        assertTrue(js, js.startsWith("javascript:done({\"state\":\"nok\",\"err_msg\":"));

        // backresult 0: the callback gets the script's result alone
        js = callback("sellgas", "{'f_card_id':'C001','f_user_name':'张三','f_pregas':10,'f_preamount':30}", 0);
        assertEquals("张三", new JSONObject(js.substring("javascript:done(".length(), js.length() - 2)).getString("f_user_name"));
    }

    @Test
    public void failingScriptReportsItsError() {
        // no card id: the script's first query has a null parameter, which SQLite refuses
        String js = callback("sellgas", "{}", 1);
        assertTrue(js, js.startsWith("javascript:done({\"state\":\"nok\",\"err_msg\":"));
        // The error text from SQLite is carried into err_msg.
        assertTrue(js, js.contains("the bind value at index 1 is null"));
    }
}
