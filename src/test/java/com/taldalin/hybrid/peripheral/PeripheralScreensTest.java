/*
 * Drives the image pick and audio clip screens the way the page does. call() invokes the WebView's
 * "hybrid" JavaScript interface. The screen that HybridActivity starts for result is then launched
 * from its recorded intent. pageRuns() hands that screen's result back to HybridActivity and reads
 * the javascript: URL it loads. The audio tests press the screen's buttons and inspect
 * Robolectric's MediaRecorder and MediaPlayer shadows. Before each test, setUp grants RECORD_AUDIO
 * and builds a fresh HybridActivity, whose WebView is read through the static
 * HybridActivity.mWebView.
 */
package com.taldalin.hybrid.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.Button;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;
import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.android.peripheral.ActionMultiplePickActivity;
import com.taldalin.hybrid.android.peripheral.AudioClipActivity;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The page's image pick and audio clip screens, started through the bridge as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralScreensTest {
    /**
     * The page built in setUp; the intents it starts for result are the screens under test.
     */
    private HybridActivity page;

    @Before
    public void setUp() {
        // Granted before the page is built, so the audio clip screen is allowed to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class).putExtra("param",
                new H5Param("file:///android_asset/www/index.html", "com.taldalin.hybridwork.android.ProjectNativeMethod"));
        page = Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
    }

    // the page's call window.hybrid.invoke(name, [param])
    private String call(String name, String param) {
        // Takes the object registered under "hybrid". The param is wrapped in a one-element JSON
        // array string, the argument list form invoke takes.
        HybridActivity.Bridge bridge = (HybridActivity.Bridge) shadowOf(HybridActivity.mWebView).getJavascriptInterface("hybrid");
        return bridge.invoke(name, new JSONArray().put(param).toString());
    }

    // the screen's answer reaches the page: its callback script runs in the WebView
    private String pageRuns(ShadowActivity.IntentForResult started, Activity screen) {
        // Passes the screen's own result code and intent to the page, as onActivityResult would,
        // then idles the main looper so the page can load its callback script.
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(HybridActivity.mWebView).getLastLoadedUrl();
    }

    /**
     * Returns the callback's argument re-serialised by JSONArray. For "javascript:onPicked([...])"
     * the substring drops the 20-character prefix and the closing parenthesis, leaving just the
     * array.
     */
    private String pickTwo(String param) throws Exception {
        // PictureSelector ignores a forResult within 600 ms of the last (BUILD-NOTES pitfall 6)
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        // After lastClickTime is reset to 0, advancing the looper clock a second puts the call
        // well past the 600 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        call("pickImages", param);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The pick screen is launched from the exact intent the page asked for, so its extras
        // carry param's requestCode and callback.
        ActionMultiplePickActivity pick = AppHarness.launch(ActionMultiplePickActivity.class, started.intent);
        ShadowActivity.IntentForResult gallery = shadowOf(pick).getNextStartedActivityForResult();
        // The pick screen passes the page's requestCode 7 on to the gallery it opens, a
        // com.luck.picture.lib activity.
        assertEquals(7, gallery.requestCode);
        assertTrue(gallery.intent.getComponent().getClassName().startsWith("com.luck.picture.lib."));

        ArrayList<LocalMedia> media = new ArrayList<>();
        for (String path : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"}) {
            LocalMedia m = new LocalMedia();
            m.setRealPath(path);
            media.add(m);
        }
        // The two selections go back under "extra_result_media". Only their real paths are set, so
        // the paths the page receives can only come from setRealPath.
        shadowOf(pick).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_result_media", media));
        // The pick screen finishes itself as soon as the gallery answers.
        assertTrue(pick.isFinishing());
        String js = pageRuns(started, pick);
        // The callback template onPicked(%s) arrives with %s replaced by the array. The whole
        // script is the failure message.
        assertTrue(js, js.startsWith("javascript:onPicked(") && js.endsWith(")"));
        return new JSONArray(js.substring("javascript:onPicked(".length(), js.length() - 1)).toString();
    }

    @Test
    public void pickedImagesReachThePage() throws Exception {
        assertEquals("[\"file:\\/\\/\\/sdcard\\/DCIM\\/a.jpg\",\"file:\\/\\/\\/sdcard\\/DCIM\\/b.jpg\"]",
                pickTwo("{\"requestCode\":7,\"callback\":\"onPicked(%s)\"}"));
    }

    @Test
    public void httpImgSettingGivesServerPaths() throws Exception {
        CommUtil.setSharedPreference(page, "httpImg", "1");
        assertEquals("[\"http:\\/\\/newimg\\/sdcard\\/DCIM\\/a.jpg\",\"http:\\/\\/newimg\\/sdcard\\/DCIM\\/b.jpg\"]",
                pickTwo("{\"requestCode\":7,\"callback\":\"onPicked(%s)\"}"));
    }

    @Test
    public void cancelledGalleryClosesTheScreen() {
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        call("pickImages", "{\"requestCode\":7,\"callback\":\"onPicked(%s)\"}");
        ActionMultiplePickActivity pick = AppHarness.launch(ActionMultiplePickActivity.class, shadowOf(page).getNextStartedActivityForResult().intent);
        // The gallery cancels and returns no data intent.
        shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(pick.isFinishing());
        // The cancellation is passed on unchanged: the pick screen's result is RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }

    @Test
    public void pickParamWithoutCallbackOrRequestCodeIsReported() throws Exception {
        // Each param lacks one of the two keys. In both cases the bridge replies with state "nok"
        // and no screen is started.
        for (String param : new String[]{"{\"requestCode\":7}", "{\"callback\":\"onPicked(%s)\"}"}) {
            assertEquals("nok", new JSONObject(call("pickImages", param)).getString("state"));
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    private AudioClipActivity clip(String file) {
        // The file name is put into the JSON without escaping, so names used here contain no
        // quotes. The callback onClip('%s') receives the clip's file URL.
        call("audioClip", "{\"file\":\"" + file + "\",\"callback\":\"onClip('%s')\"}");
        // peek leaves the started intent queued, so clipIsRecordedPlayedAndReturned can still take
        // it later with getNextStartedActivityForResult for pageRuns.
        return AppHarness.launch(AudioClipActivity.class, shadowOf(page).peekNextStartedActivityForResult().intent);
    }

    private static ShadowMediaRecorder recorder(AudioClipActivity clip) {
        // Reads the private mRecorder field each time, because a test may replace it
        // (failedPrepareEndsTheCountdown swaps in a failing recorder).
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(clip, "mRecorder"));
    }

    // once the recording button counts down to `countdown`, 停止录音
    private static void stopAt(AudioClipActivity clip, String countdown) {
        Button btnRecord = clip.findViewById(R.id.btnRecord);
        // Waits up to 5000 ms for the countdown label; the first tick after starting reads 59.
        AppHarness.loopUntil(() -> btnRecord.getText().toString().equals(countdown), 5000);
        btnRecord.performClick();
        // The label returning to "开始录音" is the sign that recording has stopped.
        AppHarness.loopUntil(() -> btnRecord.getText().toString().equals("开始录音"), 5000);
    }

    @Test
    public void clipIsRecordedPlayedAndReturned() throws Exception {
        AudioClipActivity clip = clip("c1.3gp");
        // The screen records into safecheck/ under the page's files directory, using the name the
        // page passed.
        File file = new File(page.getFilesDir(), "safecheck/c1.3gp");
        Button btnRecord = clip.findViewById(R.id.btnRecord);
        btnRecord.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(clip).getState());
        // Comparing canonical paths makes the check ignore any differences in how the two paths
        // are spelled.
        assertEquals(file.getCanonicalPath(), new File(recorder(clip).getOutputPath()).getCanonicalPath());
        stopAt(clip, "停止录音  59");
        // After stopping, the recorder shadow is in STATE_INITIAL, not released, so the same
        // recorder can record again.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder(clip).getState());
        // Robolectric's recorder writes no audio: put a clip where the screen told it to record
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        // Registers a 1000 ms clip with no preparation delay for the recorder's output path, so
        // the player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder(clip).getOutputPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Button btnPlay = clip.findViewById(R.id.btnPlay);
        btnPlay.performClick();
        // While playing, the play button's label changes to "停止放音".
        assertEquals("停止放音", btnPlay.getText().toString());
        // Two seconds is longer than the 1000 ms clip, so playback completes and the label goes
        // back to "放音".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("放音", btnPlay.getText().toString());

        clip.findViewById(R.id.btnReturn).performClick();
        assertTrue(clip.isFinishing());
        assertEquals("javascript:onClip('file://" + recorder(clip).getOutputPath() + "')",
                pageRuns(shadowOf(page).getNextStartedActivityForResult(), clip));
    }

    @Test
    public void backWithoutClipCancels() {
        AudioClipActivity clip = clip("none.3gp");
        // Backing out before anything was recorded ends the screen with RESULT_CANCELED.
        clip.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clip).getResultCode());
    }

    @Test
    public void fileOutsideTheFolderIsRefused() {
        // "../x" would resolve outside the safecheck folder, so the screen refuses the name.
        AudioClipActivity clip = clip("../x");
        // no file to record to: the screen closes at once, cancelled
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clip).getResultCode());
        // The screen closes before it ever sets an output path on its recorder.
        assertNull(recorder(clip).getOutputPath());
    }

    @Test
    public void failedPrepareEndsTheCountdown() {
        AudioClipActivity clip = clip("c2.3gp");
        // The failing recorder is set before the button is pressed, so starting to record fails.
        ReflectionHelpers.setField(clip, "mRecorder", AppHarness.failingRecorder());
        Button btnRecord = clip.findViewById(R.id.btnRecord);
        btnRecord.performClick();
        // The failure sends the label back to "开始录音" within 3000 ms and leaves the return button
        // enabled, so the user can still leave.
        AppHarness.loopUntil(() -> btnRecord.getText().toString().equals("开始录音"), 3000);
        assertTrue(clip.findViewById(R.id.btnReturn).isEnabled());
    }

    @Test
    public void backDuringRecordingReleasesRecorderAndPlayer() throws Exception {
        call("audioClip", "{\"file\":\"c3.3gp\",\"callback\":\"onClip('%s')\"}");
        // Built with its own controller, instead of through AppHarness.launch, so the test can
        // destroy the screen itself.
        ActivityController<AudioClipActivity> screen = Robolectric.buildActivity(AudioClipActivity.class,
                shadowOf(page).peekNextStartedActivityForResult().intent).setup();
        AudioClipActivity clip = screen.get();
        clip.findViewById(R.id.btnRecord).performClick();
        clip.onBackPressed();
        screen.destroy();
        // the countdown's last tick comes after the screen is gone and leaves the recorder alone
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the recorder and the player end released: the recorder in STATE_RELEASED and the
        // player in END.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder(clip).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(clip, "mPlayer")).getState());
    }
}
