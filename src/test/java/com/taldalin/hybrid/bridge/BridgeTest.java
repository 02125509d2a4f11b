/*
 * Tests the JavaScript bridge of MainActivity with the pages bundled in the app's assets. Each
 * test gets a fresh MainActivity from the intent PreludeActivity builds. It takes the object
 * registered on the static HybridActivity.mWebView under the name hybrid. Calls pass a method name
 * and a JSON array of arguments, as the page would. Answers come back as return values, loaded
 * javascript: URLs, dialogs, toasts, started activities, services or broadcasts, all recorded by
 * Robolectric's shadows. Tests that wait for background work use loopUntil.
 */
package com.taldalin.hybrid.bridge;

import static com.taldalin.hybrid.AppHarness.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.AudioClipUtil;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.killSelfService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MainActivity on the bundled page, driven through the "hybrid" object the page calls. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Intent toMain;
    private MainActivity main;
    private HybridActivity.Bridge hybrid;

    /** The intent PreludeActivity opens the bundled pages with. */
    static Intent toBundledMain() {
        // create() alone is enough to call gotoMain; false asks for the bundled pages, and the
        // activity it starts is taken from the queue.
        Robolectric.buildActivity(PreludeActivity.class).create().get().gotoMain(false);
        return AppHarness.nextStarted(5000);
    }

    @Before
    public void open() {
        toMain = toBundledMain();
        main = AppHarness.launch(MainActivity.class, toMain);
        // This is the object the WebView exposes to the page as hybrid. It is read again for each
        // test because open() builds a new activity.
        hybrid = (HybridActivity.Bridge) shadowOf(HybridActivity.mWebView).getJavascriptInterface("hybrid");
    }

    private static String lastUrl() {
        return shadowOf(HybridActivity.mWebView).getLastLoadedUrl();
    }

    private static String alerted() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageLoadsAndBridgeAnswers() {
        assertEquals("file:///android_asset/www/index.html", lastUrl());
        // 1 is the value of the portrait orientation constant.
        assertEquals(1, main.getRequestedOrientation());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // the page calls from its own thread; the method runs on the UI thread
        String[] answer = new String[1];
        Thread page = new Thread(() -> answer[0] = hybrid.invoke("noSuchMethod", "[]"));
        page.start();
        // The worker thread blocks until its call has run on the main thread, so the main looper
        // must be idled for the thread to finish.
        loopUntil(() -> !page.isAlive(), 5000);
        // An unknown method name gets the nok JSON back rather than an exception.
        assertTrue(answer[0].startsWith("{\"state\":\"nok\",\"err_msg\":"));
        // This call runs on the test thread, which Robolectric treats as the main thread, so the
        // dialog is showing at once.
        hybrid.invoke("alert", "[\"已保存\"]");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("已保存", alerted());
    }

    @Test
    public void backGoesBackInPageThenTwiceLeavesToHome() {
        // a link followed inside the page
        shadowOf(HybridActivity.mWebView).pushEntryToHistory("file:///android_asset/www/index.html");
        // Two history entries make canGoBack true, so the first back press goes back in the page.
        shadowOf(HybridActivity.mWebView).pushEntryToHistory("file:///android_asset/www/sell.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(HybridActivity.mWebView).getGoBackInvocations());
        // Earlier starts are cleared so the checks below see only what the back presses start.
        shadowOf(main).clearNextStartedActivities();
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        main.dispatchKeyEvent(back);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lockedPosFullScreenBlocksBackAndPassesOtherKeys() {
        CommUtil.setSharedPreference(main, "pos", "true");
        CommUtil.setSharedPreference(main, "full_screen", "TRUE");
        // A new activity reads the two preferences when it is created; full_screen is stored in
        // capitals, and the app still treats it as set.
        MainActivity locked = AppHarness.launch(MainActivity.class, toMain);
        shadowOf(locked).clearNextStartedActivities();
        for (int i = 0; i < 2; i++) {
            // true means the activity consumed back; with both switches set, neither press shows
            // the exit toast or leaves.
            assertTrue(locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(locked).getNextStartedActivity());
        // other keys go on to the focused view, the page
        assertFalse(locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
    }

    @Test
    public void executeTaskRunsNamedMethodWithHints() {
        MainActivity.sellGasId = "12";
        // The first argument is a task description in single-quoted JSON: the method to call, its
        // arguments, and hints shown while running, on success and on failure. The second is a
        // callback template whose %s receives the result.
        hybrid.invoke("executeTask", "[\"{'method':'getSellSId','args':[],'hint':['正在取号','取号成功','取号失败']}\",\"got(%s)\"]");
        loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // The result is wrapped as {"result":...} and loaded into the page through the template.
        assertEquals("javascript:got({\"result\":\"12\"})", lastUrl());
        assertEquals("取号成功", alerted());
        // The progress dialog is the first one shown; it carried the running hint and is closed
        // once the task ends.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("正在取号", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());

        hybrid.invoke("executeTask", "[\"{'method':'noSuchMethod','args':[],'hint':['正在取号','取号成功','取号失败']}\",\"got(%s)\"]");
        // An unknown method makes the task fail, so the failure hint is shown instead.
        loopUntil(() -> "取号失败".equals(alerted()), 5000);
    }

    @Test
    public void audioClipRecordsStopsAndDeletes() throws Exception {
        // the microphone not yet allowed: the start asks for it and is refused
        assertTrue(hybrid.invoke("startAudioClip", "[\"a.3gp\"]").startsWith("{\"state\":\"nok\""));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the start returns null and the clip path is stored under
        // audioClipThisFile.
        assertEquals(null, hybrid.invoke("startAudioClip", "[\"a.3gp\"]"));
        File clip = new File(AFApplication.APP_DATA + "a.3gp");
        assertEquals(clip.getPath(), CommUtil.getSharedPreference(main, "audioClipThisFile"));
        // The shadow recorder writes no file, so the test creates one. stopAudioClip with true
        // deletes it after the call returns, hence the wait.
        assertTrue(clip.createNewFile());
        hybrid.invoke("stopAudioClip", "[true]");
        loopUntil(() -> !clip.exists(), 5000);

        File other = new File(AFApplication.APP_DATA, "b.3gp");
        assertTrue(other.createNewFile());
        hybrid.invoke("delAudioClipFile", "[\"file://" + other.getPath() + "?t=1\"]");
        assertFalse(other.exists());
    }

    @Test
    public void failedClipStartLeavesNothingToCrashAtStop() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioClipUtil util = new AudioClipUtil();
        // The failing recorder makes prepare throw inside startAudioClip.
        ReflectionHelpers.setField(util, "mRecorder", AppHarness.failingRecorder());
        assertThrows(IOException.class, () -> util.startAudioClip(main, "f.3gp"));
        hybrid.invoke("stopAudioClip", "[false]");
        // the timer's last tick comes about two seconds later
        Thread.sleep(2500);
        // There is no assertion: the test passes if neither the stop nor the timer tick run by
        // this idle throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voicePlaysAndStops() {
        String path = "/sdcard/voice.mp3";
        // Registers a 1000 ms clip at the path with no preparation delay, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer created, so the player made by playVoice can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        hybrid.invoke("playVoice", "[\"" + path + "\",true]");
        loopUntil(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 2000);
        hybrid.invoke("stopVoice", "[]");
        // END is the state a player reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void getSellSIdReadsOnce() {
        MainActivity.sellGasId = "12";
        assertEquals("12", hybrid.invoke("getSellSId", "[]"));
        // The id is handed out once: the second read returns the empty string.
        assertEquals("", hybrid.invoke("getSellSId", "[]"));
    }

    @Test
    public void backHomeShowsBarsAndGoesHome() {
        // The stored device class decides which broadcasts backHome sends.
        CommUtil.setSharedPreference(main, "device", "com.taldalin.hybrid.pos.device.ZTDevice");
        shadowOf(main).clearNextStartedActivities();
        hybrid.invoke("backHome", "[]");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        String shown = "";
        for (Intent i : sent) {
            shown += i.getAction() + " ";
        }
        // Joining the actions with spaces checks that the three broadcasts come one after another,
        // in this order.
        assertTrue(shown, shown.contains("szzt.action.service.NAV_BAR_SHOW szzt.action.service.DROP_STATUS_ENABLE szzt.action.service.STATUS_BAR_SHOW"));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void restartAppRelaunchesThePackage() {
        hybrid.invoke("restartApp", "[]");
        assertTrue(main.isFinishing());
        Intent kill = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // restartApp finishes the activity and starts killSelfService rather than relaunching
        // itself.
        assertEquals(killSelfService.class.getName(), kill.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The delay is set to 2000 ms; startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(killSelfService.class, kill.putExtra("Delayed", 2000L)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Nothing has started at 10 ms; after 2010 ms in all, PreludeActivity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreludeActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
