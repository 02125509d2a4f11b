/*
 * Runs the whole start-up path against StubServer on the loopback address. PreludeActivity sends a
 * fresh install to SetActivity, where the test enters the server address, checks it and saves it.
 * PreludeActivity then resumes and goes on to MainActivity. Each screen reached is printed with
 * its texts and saved as a numbered PNG. The long waits allow the second Prelude pass to work with
 * the server before it opens MainActivity.
 */
package com.taldalin.hybrid;

import static com.taldalin.hybrid.AppHarness.loopUntil;
import static com.taldalin.hybrid.AppHarness.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.activity.SetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import server.StubServer;

/**
 * The start command (README): the stand-in server on the loopback address and the app under
 * Robolectric, from a fresh install through set-up and update to the main page. Prints each screen
 * reached and saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Counts screens so the PNG names, such as 1-PreludeActivity, sort in the order the screens
     * were reached.
     */
    private int screen;

    private void show(Activity a) throws Exception {
        screen++;
        File png = AppHarness.screenshot(a, screen + "-" + a.getClass().getSimpleName());
        System.out.println("SCREEN " + screen + ": " + a.getClass().getSimpleName() + " shows "
                + AppHarness.texts(a) + "  (" + png + ")");
    }

    @Test
    public void start() throws Exception {
        // The port comes from the port system property, or 0 when it is unset; server.getPort()
        // below reads the port actually in use.
        StubServer server = StubServer.start(Integer.getInteger("port", 0), new File("stubs/server/data"));
        // Robolectric's device reports its own maker; play the SZZT terminal (maker "unknown")
        ShadowBuild.setManufacturer("unknown");
        try {
            ActivityController<PreludeActivity> prelude = Robolectric.buildActivity(PreludeActivity.class).setup();
            show(prelude.get());
            Intent toSet = nextStarted(10000);
            // Prelude is paused and stopped as the system would do when SetActivity covers it. The
            // same controller is restarted later.
            prelude.pause().stop();
            SetActivity set = AppHarness.launch(SetActivity.class, toSet);
            show(set);

            ((EditText) set.findViewById(R.id.etIp)).setText("127.0.0.1");
            ((EditText) set.findViewById(R.id.etPort)).setText(String.valueOf(server.getPort()));
            ((EditText) set.findViewById(R.id.etApplication)).setText("hybrid");
            set.findViewById(R.id.btnCheck).performClick();
            TextView notice = set.findViewById(R.id.tvNotice);
            loopUntil(() -> notice.getText().toString().startsWith("检测通过"), 20000);
            show(set);
            Button save = set.findViewById(R.id.btnSave);
            save.performClick();
            // Saving finishes SetActivity; waiting for that makes sure the settings are stored
            // before Prelude runs again.
            loopUntil(set::isFinishing, 20000);

            // Restarting the same Prelude makes it read the saved settings and go on toward
            // MainActivity.
            prelude.restart().start().resume();
            Intent toMain = nextStarted(120000);
            show(prelude.get());
            prelude.pause().stop();
            MainActivity main = AppHarness.launch(MainActivity.class, toMain);
            show(main);
            System.out.println("MainActivity loaded " + shadowOf(HybridActivity.mWebView).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }
}
