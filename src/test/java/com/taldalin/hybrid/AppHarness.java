/*
 * Helpers for Robolectric tests that drive the app as a user would. loopUntil is the core: it
 * idles the main looper and sleeps between checks, so work posted from background threads reaches
 * the main thread. nextStarted builds on loopUntil to catch the intent of the next activity the
 * app starts, and launch brings that activity up. texts and screenshot record what a screen shows,
 * while copyOfData and failingRecorder prepare data and a MediaRecorder that fails.
 */
package com.taldalin.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Drives the app as the system would: the main looper, started activities, screens. */
public final class AppHarness {
    private AppHarness() {
    }

    /** A copy of the stand-in server's data folder in to (the server keeps its sales there). */
    public static File copyOfData(File to) throws IOException {
        // The path is relative to the working directory. Files.walk visits each folder before its
        // contents, so every directory exists before files are copied into it. The first path is
        // the root itself; it relativizes to an empty path and so creates to. Files.copy refuses
        // an existing target, so to must hold none of these files.
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path copy = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(p, copy);
                }
            }
        }
        return to;
    }

    /** A recorder whose prepare fails, as on a device with no usable output; stop then throws, as before any start. */
    public static MediaRecorder failingRecorder() {
        return new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("prepare failed");
            }

            @Override
            public void stop() {
                throw new IllegalStateException("not started");
            }
        };
    }

    /** Runs the main looper until cond holds, letting background threads work; fails after ms. */
    public static void loopUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idling runs everything already posted to the main thread before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + ms + " ms");
            }
            try {
                // The pause gives background threads time to post their results.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity and brings it up with that intent. */
    public static Intent nextStarted(long ms) {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent from the queue, so each started activity is returned only once.
        loopUntil(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return found[0];
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The visible texts of a screen, top to bottom. */
    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible hides its whole subtree, so its children are never visited.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Each non-empty text is bracketed and followed by a space, so a screen reads like
            // "[Title] [OK]".
            sb.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Saves a PNG of the activity's window (native graphics mode) under target/screens. */
    public static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // Before layout the decor view has zero size, so 480×800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }
}
