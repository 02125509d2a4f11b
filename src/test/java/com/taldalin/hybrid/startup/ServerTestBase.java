/*
 * Base for the start-up tests. Before each test it copies the data folder into a JUnit temporary
 * folder, starts a StubServer on a free port and sets the manufacturer to "unknown". It then drops
 * the DatabaseManager singleton and runs the application's onCreate again. The server stops after
 * each test. Subclasses call configure() to act as a saved setup, then start() to run the
 * launcher.
 */
package com.taldalin.hybrid.startup;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.orm.DatabaseManager;
import com.taldalin.hybrid.util.CommUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import server.StubServer;

/** The stand-in server on a copy of its data (tests change it) and the app as an SZZT terminal. */
public abstract class ServerTestBase {
    /**
     * JUnit deletes this folder after each test, so changes a test makes to the server's data do
     * not carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File data;
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        data = AppHarness.copyOfData(tmp.newFolder("data"));
        server = StubServer.start(0, data);
        ShadowBuild.setManufacturer("unknown");
        app = RuntimeEnvironment.getApplication();
        // The database singleton outlives a test's application: bind it to this one, as a new process does
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        // Runs after the reset, so the application's start-up code builds its database state
        // against this test's application.
        app.onCreate();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String base() {
        return "http://127.0.0.1:" + server.getPort() + "/hybrid";
    }

    /** What SetActivity's save leaves: the server's address and its globals.txt. */
    protected void configure() {
        CommUtil.setSharedPreference(app, "sync_url", base());
        // downloadGlobals reports failure as false; the test stops here instead of failing later
        // with an unclear cause.
        if (!PreludeActivity.downloadGlobals(app)) {
            throw new AssertionError("globals not downloaded");
        }
    }

    /** Starts the launcher and returns the intent of the next screen it opens. */
    protected Intent start(long ms) {
        // setup() takes the launcher through create, start and resume. Its work then starts the
        // next screen, which nextStarted waits for.
        Robolectric.buildActivity(PreludeActivity.class).setup();
        return AppHarness.nextStarted(ms);
    }

    /** A table's columns of the app database, name to type. */
    protected static Map<String, String> columns(String table) {
        Map<String, String> cols = new TreeMap<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                cols.put(c.getString(1), c.getString(2));
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return cols;
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    protected static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
