/*
 * Launches MainActivity with the bundled main intent and checks what it starts on the device: a
 * toast when location providers turn off, a Bluetooth enable request, the signing certificate's
 * SHA-1 printed to standard output, bar-hiding broadcasts for the ZTDevice setting, and sign-in
 * for the CTYSDevice setting. Each test first arranges a preference or shadow, then calls open().
 * It then reads Robolectric's record of the one shared application: broadcasts, started
 * activities, toasts, or captured output.
 */
package com.taldalin.hybrid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.LocationManager;

import com.centerm.ys.SystemService;
import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.android.receiver.PhoneStatusReceiver;
import com.taldalin.hybrid.util.CommUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What MainActivity sets going on the device when it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every test calls this only after arranging preferences, shadows or static fields, because
     * MainActivity reads them while it starts.
     */
    private MainActivity open() {
        return AppHarness.launch(MainActivity.class, BridgeTest.toBundledMain());
    }

    /**
     * Joins the action of every broadcast the application has sent, each followed by a space. A
     * test can then check several actions, in the order they were sent, with one contains call.
     */
    private String actions() {
        StringBuilder sb = new StringBuilder();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sb.append(i.getAction()).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void gpsToastWhenLocationGoesOff() {
        // the receiver is a process-wide single instance: a fresh one for this test's application
        ReflectionHelpers.setStaticField(PhoneStatusReceiver.class, "instance", null);
        open();
        // There is no toast right after launch, so the toast checked below must come from the
        // provider change, not from startup.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The provider change reaches the receiver through the looper, not synchronously, so this
        // waits up to 2000 ms for a toast to appear.
        AppHarness.loopUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals("定位服务未打开,请打开定位服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothAskedToTurnOn() {
        // Precondition: the default adapter starts disabled, which gives MainActivity a reason to
        // ask for it to be turned on.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        open();
        Intent i;
        // Skips any activities started before the enable request. If none carries
        // ACTION_REQUEST_ENABLE, getNextStartedActivity returns null and i.getAction() throws,
        // which fails the test.
        do {
            i = shadowOf(app).getNextStartedActivity();
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction()));
    }

    @Test
    public void certificateSha1Printed() {
        // Gives the package one known signature, so the digest MainActivity prints is fixed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out only for the launch; the finally block restores it even if open
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            open();
        } finally {
            System.setOut(out);
        }
        // The digest is expected colon-separated, between lines of three equals signs. All
        // captured output is the failure message.
        assertTrue(printed.toString(), printed.toString().contains(
                "===\n70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF\n==="));
    }

    @Test
    public void ztDeviceBarsHidden() {
        CommUtil.setSharedPreference(app, "device", "com.taldalin.hybrid.pos.device.ZTDevice");
        open();
        // The three actions must appear next to each other, in this order, among all the
        // broadcasts sent.
        assertTrue(actions().contains("szzt.action.service.NAV_BAR_HIDE szzt.action.service.DROP_STATUS_DISABLE szzt.action.service.STATUS_BAR_HIDE"));
    }

    @Test
    public void ctysDeviceSignsIn() {
        CommUtil.setSharedPreference(app, "device", "com.taldalin.hybrid.pos.device.CTYSDevice");
        // Clears SystemService's static loginPackage, so a sign-in left over from an earlier test
        // cannot make isLogin true.
        ReflectionHelpers.setStaticField(SystemService.class, "loginPackage", null);
        open();
        assertTrue(SystemService.isLogin(app));
    }
}
