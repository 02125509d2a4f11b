/*
 * Helpers shared by the pos tests. server() copies the data folder and starts a StubServer on it.
 * start() writes what the settings screen would save, then runs the launcher through to
 * MainActivity. invoke, callback and lastUrl talk to the page's bridge through the shadow of the
 * static WebView. card, issued, image and sale build card images and sale parameters. server()
 * must run before start(), and data always points at the folder of the latest server() call.
 */
package com.taldalin.hybrid.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.szzt.sdk.device.card.SmartCardReader;
import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import server.StubServer;

/** The app started as the SZZT terminal against the stand-in server; its page bridge; cards. */
final class PosApp {
    private PosApp() {
    }

    /** The stand-in server's data folder, a copy for each server(). */
    static File data;

    static StubServer server() throws Exception {
        // Port 0 lets the system pick a free port; server.getPort() then gives the one actually
        // used.
        data = AppHarness.copyOfData(Files.createTempDirectory("data").toFile());
        return StubServer.start(0, data);
    }

    /**
     * What SetActivity's save leaves (the server's globals in files/globals.txt, sync_url), then
     * the app's own start: PreludeActivity loads the config, sets up the POS, syncs, opens MainActivity.
     */
    static MainActivity start(StubServer server) throws Exception {
        ShadowBuild.setManufacturer("unknown");
        Context app = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.getPort() + "/hybrid";
        // Fetches the server's globals over HTTP into files/globals.txt, replacing any copy left
        // by an earlier run. Then it stores sync_url, so the launcher finds a configured app.
        try (InputStream in = new URL(base + "/rs/dir/global").openStream()) {
            Files.copy(in, new File(app.getFilesDir(), "globals.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CommUtil.setSharedPreference(app, "sync_url", base);
        Robolectric.buildActivity(PreludeActivity.class).setup();
        // Waits up to 60 s for the launcher's sync to start its next screen, then launches
        // MainActivity with that intent.
        return AppHarness.launch(MainActivity.class, AppHarness.nextStarted(60000));
    }

    /** What the page's window.hybrid.invoke(name, args) returns. */
    static String invoke(String name, Object... args) {
        HybridActivity.Bridge bridge = (HybridActivity.Bridge) shadowOf(HybridActivity.mWebView).getJavascriptInterface("hybrid");
        // The arguments become one JSON array string. For example, invoke("printer", "[]",
        // "printed") sends ["[]","printed"].
        return bridge.invoke(name, new JSONArray(Arrays.asList(args)).toString());
    }

    /** Runs the app until the page's function cb is called; its argument (the call then forgotten). */
    static JSONObject callback(String cb) throws Exception {
        String head = "javascript:" + cb + "(";
        // String.valueOf turns a null last URL, from before any load, into "null" so that
        // startsWith never throws.
        AppHarness.loopUntil(() -> String.valueOf(lastUrl()).startsWith(head), 30000);
        String url = lastUrl();
        // Replacing the last URL means a later callback() for the same function waits for a new
        // call instead of matching this one again.
        HybridActivity.mWebView.loadUrl("about:blank");
        // Drops the head and the last two characters, taken to be ");". For example,
        // javascript:printed({"code":200}); yields {"code":200}.
        return new JSONObject(url.substring(head.length(), url.length() - 2));
    }

    static String lastUrl() {
        return shadowOf(HybridActivity.mWebView).getLastLoadedUrl();
    }

    /** A 4442 (type 1, 260 bytes) or 102 (type 4, 178 bytes) card, blank (0xFF) but its password. */
    static byte[] card(int type, int... pwd) {
        // Type 1 gets 260 bytes and every other type 178. Password bytes start at offset 257 for
        // type 1 and at offset 10 otherwise, so card(4, 0x12, 0x34) puts 0x12 at 10 and 0x34 at
        // 11.
        byte[] c = new byte[type == 1 ? 260 : 178];
        Arrays.fill(c, (byte) 0xFF);
        c[0] = (byte) 0xA2;
        if (type == 1) {
            c[256] = 0x07;
        }
        for (int i = 0; i < pwd.length; i++) {
            c[(type == 1 ? 257 : 10) + i] = (byte) pwd[i];
        }
        return c;
    }

    /** The card with the stand-in cloud's record at at: flag, number, gas, count, total (hundredths). */
    static byte[] issued(byte[] c, int at, String kh, int ql, int cs, int ljgql) {
        // The record takes 27 bytes from at: a flag of 1, then a 16-byte number (zero padded or
        // cut). ql is big-endian at at+17..at+20, cs is big-endian at at+21..at+22, and ljgql is
        // big-endian at at+23..at+26. For example, ql 1250 is written as 00 00 04 E2.
        c[at] = 1;
        System.arraycopy(Arrays.copyOf(kh.getBytes(), 16), 0, c, at + 1, 16);
        for (int i = 0; i < 4; i++) {
            c[at + 17 + i] = (byte) (ql >> (24 - 8 * i));
            c[at + 23 + i] = (byte) (ljgql >> (24 - 8 * i));
        }
        c[at + 21] = (byte) (cs >> 8);
        c[at + 22] = (byte) cs;
        return c;
    }

    /** The card now in the SZZT stand-in's slot. */
    static byte[] image() {
        // Reads SmartCardReader's static field "card" by reflection, so it shows the image after
        // the latest insertCard and any writes since.
        return ReflectionHelpers.getStaticField(SmartCardReader.class, "card");
    }

    /** The page's sell/issue parameters. */
    static JSONObject sale(String kmm, String kh, String ql, int cs, String ljgql) throws Exception {
        JSONObject p = new JSONObject();
        // Every other key the sale needs is set to "0". Only the five arguments carry the test's
        // own values.
        for (String k : "factory kzt dqdm yhh tm csql ccsql bkcs ljyql bjql czsx tzed sqrq cssqrq oldprice newprice sxrq sxbj klx meterid".split(" ")) {
            p.put(k, "0");
        }
        return p.put("kmm", kmm).put("kh", kh).put("ql", ql).put("cs", cs).put("ljgql", ljgql);
    }
}
