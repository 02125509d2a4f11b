/*
 * Brings up the EsLink, Landi and Prmt devices on Robolectric shadows and checks what each one
 * gives back. For EsLink, that is its serial, taken from the telephony device ID or else the
 * Android ID. For Landi, it is the terminal handed to the payment app around PayTransferActivity,
 * then a card read and a print. For Prmt, it is a card read and a sale over a bonded Bluetooth
 * reader. One StubServer serves as the card cloud for a CardAgent reused across readers, and it is
 * stopped in finally.
 */
package com.taldalin.hybrid.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.landicorp.android.device.DeviceService;
import com.landicorp.android.device.MemoryCardReader;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PayTransferActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.pos.device.EsLinkDevice;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.pos.printer.LDPrinter;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.LDNativeReader;
import com.taldalin.hybrid.pos.reader.PrmtReader;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import blesps.BluetoothUtils;
import memorycard.MemoryCard;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    @Test
    public void devicesOnTheirStandIns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only created, not started; it is the context each device's initDevice receives.
        PreludeActivity prelude = Robolectric.buildActivity(PreludeActivity.class).create().get();
        // EsLink: the PL2303 adapter on the USB host
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // A USB device with vendor 0x067B and product 0x2303. It is registered with the USB host
        // feature on, so EsLinkDevice finds it and sets its static driver.
        UsbDevice pl2303 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific", "PL2303", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pkg) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pl2303, true);
        // While phone state can be read, getSN returns this device ID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860001");
        EsLinkDevice eslink = new EsLinkDevice();
        eslink.initDevice(prelude);
        assertNotNull(EsLinkDevice.driver);
        assertEquals("860001", eslink.getSN());
        // phone-state permission not granted (yet): the Android ID
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // (the app reads it through Settings.System, which Robolectric keeps apart from Secure)
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", eslink.getSN());

        StubServer server = PosApp.server();
        // The cloud base on the server's chosen port: CardAgent uses base + "/cloud/", and
        // PayTransferActivity finds the base under cc_base_url.
        String base = "http://127.0.0.1:" + server.getPort() + "/hybrid";
        CardAgent agent = new CardAgent();
        agent.setCloudUrl(base + "/cloud/");
        try {
            // Landi: the app holds the terminal until the payment screen hands it to the payment app,
            // and takes it again to read and print after the payment
            Context payApp = new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return "com.landicorp.android.unionpay";
                }
            };
            new LDDevice().initDevice(prelude);
            // Right after LDDevice starts, the app holds the terminal, so the payment app cannot
            // log in.
            assertFalse(DeviceService.login(payApp));
            // Set before the payment screen is built.
            MainActivity.context = app;
            CommUtil.setSharedPreference(app, "cc_base_url", base);
            ActivityController<PayTransferActivity> pay = Robolectric.buildActivity(PayTransferActivity.class, new Intent(app, PayTransferActivity.class)
                    .putExtra("params", "{\"data\":{\"f_preamount\":1},\"callback\":\"x()\"}")).setup();
            pay.get().findViewById(R.id.btnEnsure).performClick();
            // Pressing ensure releases the terminal: the payment app can now log in. The logout
            // frees it again for the payment step that follows.
            assertTrue(DeviceService.login(payApp));
            DeviceService.logout();
            // PayTransferTest.payApp completes the payment for this screen, after which the screen
            // finishes.
            PayTransferTest.payApp(pay);
            assertTrue(pay.get().isFinishing());
            // The Landi reader takes its card from MemoryCardReader's static card: a 102 card with
            // its record at offset 22.
            MemoryCardReader.card = new MemoryCard(102, PosApp.issued(PosApp.card(4, 0x12, 0x34), 22, "102008", 800, 2, 1600));
            agent.setReader(new LDNativeReader());
            assertEquals("102008", new JSONObject(agent.read()).getJSONObject("msg").get("kh"));
            // LDPrinter.print returns an int, here 1 for this one-item ticket.
            assertEquals(1, new LDPrinter().print("[{\"type\":3,\"text\":\"加油小票\"}]"));

            // Prmt: the bonded RMT reader with a 102 card, through the card agent and the card cloud
            BluetoothDevice rmt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
            shadowOf(rmt).setName("RMT-01");
            // The reader is found as a bonded device named RMT-01; its card image is
            // BluetoothUtils.card.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(rmt));
            BluetoothUtils.card = PosApp.issued(PosApp.card(4, 0x12, 0x34), 22, "102007", 800, 2, 1600);
            agent.setReader(new PrmtReader());
            assertEquals("102007", new JSONObject(agent.read()).getJSONObject("msg").get("kh"));
            // A sale of 5 at count 3 with total 21 is read back below as ql 5 and cs 3.
            assertEquals(200, new JSONObject(agent.sell(PosApp.sale("", "102007", "5", 3, "21"))).getInt("code"));
            JSONObject msg = new JSONObject(agent.read()).getJSONObject("msg");
            assertEquals("5 3", msg.get("ql") + " " + msg.get("cs"));
        } finally {
            server.stop();
        }
    }
}
