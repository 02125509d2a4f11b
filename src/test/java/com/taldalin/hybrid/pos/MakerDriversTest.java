/*
 * Runs PreludeActivity's private initPos under several manufacturer names and checks what it
 * leaves in AFApplication's statics. It expects the device, the serial in SN, a reader that reads
 * a card through the StubServer's cloud, and a printer. Each test first puts a card image where
 * that maker's reader looks for it: AidlICCard, MemoryCardReader, PL2303Driver or BluetoothUtils.
 * It then calls initPos and uses the shared checks. setUp starts a server from stubs/server/data,
 * grants the Bluetooth and phone-state permissions and sets the Android ID; tearDown stops the
 * server.
 */
package com.taldalin.hybrid.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.landicorp.android.device.MemoryCardReader;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.CTYSDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.UUID;

import blesps.BluetoothUtils;
import memorycard.MemoryCard;
import server.StubServer;
import tw.com.prolific.driver.pl2303.PL2303Driver;

/** Each maker's device, reader and printer, as PreludeActivity.initPos picks them. */
@RunWith(RobolectricTestRunner.class)
public class MakerDriversTest {
    /**
     * A centred text item and a three-line feed. The text-logging printers write this ticket to
     * standard output, where printed() captures it.
     */
    private static final String TICKET = "[{\"type\":3,\"text\":\"加油小票\",\"align\":\"center\"},{\"type\":4,\"unit\":\"line\",\"value\":3}]";
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getPort for
        // cloud_url.
        server = StubServer.start(0, new File("stubs/server/data"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
        // The Android ID in Settings.Secure becomes SN for the makers that take it instead of a
        // telephony ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "SN-0001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void initPos(String maker) throws Exception {
        initPos(maker, "");
    }

    // device: the globals' device class, none when empty
    private void initPos(String maker, String device) throws Exception {
        // The shadowed manufacturer is what initPos chooses its device, reader and printer by.
        ShadowBuild.setManufacturer(maker);
        PreludeActivity prelude = Robolectric.buildActivity(PreludeActivity.class).create().get();
        // pos "true" turns on POS set-up, and cloud_url points the reader at this test's server.
        JSONObject config = new JSONObject().put("pos", "true").put("device", device)
                .put("cloud_url", "http://127.0.0.1:" + server.getPort() + "/hybrid/cloud/");
        // initPos is private, so it is called reflectively with its one JSONObject parameter.
        ReflectionHelpers.callInstanceMethod(prelude, "initPos", ClassParameter.from(JSONObject.class, config));
    }

    // a card issued by this system: record (flag 1, card number A001) at `at`; 102 code 1234, 4 tries
    private static byte[] card(int size, int at) {
        // For example, card(256, 32) has 12 34 F0 at bytes 10 to 12, flag 1 at byte 32 and ASCII
        // "A001" at bytes 33 to 36. The size must leave five bytes from `at`, or the arraycopy
        // throws.
        byte[] b = new byte[size];
        b[10] = 0x12;
        b[11] = 0x34;
        b[12] = (byte) 0xF0;
        b[at] = 1;
        System.arraycopy("A001".getBytes(), 0, b, at + 1, 4);
        return b;
    }

    private static void readsCardFromCloud() throws Exception {
        JSONObject r = new JSONObject(AFApplication.card.read());
        // The whole reply is the failure message, so a failed read shows the reader's error.
        assertEquals(r.toString(), 200, r.getInt("code"));
        assertEquals("A001", r.getJSONObject("msg").getString("kh"));
    }

    private static String printed() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses UTF-8 for both writing and reading, so the ticket's Chinese text compares correctly
        // whatever the platform's default charset is.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            assertEquals(200, new JSONObject(AFApplication.printer.print(TICKET)).getInt("code"));
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    // BTPrinter connects to the paired printer over the SPP socket (Robolectric's) and sends ESC/POS bytes
    private static void printsOnBluetoothPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Sends only a three-line feed, so the bytes the printer sends are short and fixed.
        String r = AFApplication.printer.print("[{\"type\":4,\"unit\":\"line\",\"value\":3}]");
        assertEquals(200, new JSONObject(r).getInt("code"));
        // Reads from the output-stream sink of the socket shadow that Robolectric gives this
        // device.
        InputStream sent = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] got = new byte[6];
        assertEquals(6, sent.read(got));
        // ESC M 2, then ESC d 3, the ESC/POS command that prints and feeds three lines.
        assertArrayEquals(new byte[]{0x1B, 0x4D, 2, 0x1B, 0x64, 3}, got);
    }

    // AFApplication's older table names the same reader
    private static void oldTableReaderLoads() throws Exception {
        // Element 1 of getDRPStr's result is a reader class name; Class.forName throws if that
        // class cannot be loaded, which fails the test.
        Class.forName(AFApplication.getDRPStr(new JSONObject().put("device", "").put("reader", "").put("printer", ""))[1]);
    }

    @Test
    public void centerm() throws Exception {
        // A 4442 card with its record at 32, in AidlICCard's static card.
        AidlICCard.card = new MemoryCard(4442, card(256, 32));
        initPos("Centerm");
        assertEquals("SN-0001", AFApplication.SN);
        readsCardFromCloud();
        assertTrue(printed().contains("TEXT size=2 CENTER: 加油小票\nFEED 3 LINE"));
        oldTableReaderLoads();
    }

    // a Centerm terminal with the 银商 sign-in service: the globals name its device, the maker its reader and printer
    @Test
    public void ctys() throws Exception {
        AidlICCard.card = new MemoryCard(4442, card(256, 32));
        initPos("Centerm", CTYSDevice.class.getName());
        // The device class named in the globals is used instead of the maker's own, while the
        // reader and printer still follow the maker.
        assertTrue(AFApplication.device instanceof CTYSDevice);
        readsCardFromCloud();
        assertTrue(printed().contains("TEXT size=2 CENTER: 加油小票\nFEED 3 LINE"));
    }

    @Test
    public void landi() throws Exception {
        // A 102 card of 178 bytes with its record at offset 22, for the Landi reader.
        MemoryCardReader.card = new MemoryCard(102, card(178, 22));
        initPos("LANDI");
        assertEquals("SN-0001", AFApplication.SN);
        readsCardFromCloud();
        assertTrue(printed().contains("TEXT size=2 CENTER: 加油小票\nFEED 3 LINE"));
        oldTableReaderLoads();
    }

    @Test
    public void rockchip() throws Exception {
        // This maker reads through the PL2303 driver over USB host, and the telephony device ID
        // becomes SN.
        PL2303Driver.card = new MemoryCard(2402, card(256, 32));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbDevice pl2303 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pl2303, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        initPos("rockchip");
        assertEquals("860000000000001", AFApplication.SN);
        readsCardFromCloud();
        printsOnBluetoothPrinter();
    }

    @Test
    public void otherMakerUsesBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off; initPos must turn it on, as checked below.
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(reader).setName("RMT-01");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        // The Bluetooth reader takes this 178-byte card, with its record at 22, from
        // BluetoothUtils.card.
        BluetoothUtils.card = card(178, 22);
        initPos("alps");
        assertTrue(adapter.isEnabled());
        assertEquals("SN-0001", AFApplication.SN);
        readsCardFromCloud();
        printsOnBluetoothPrinter();
    }
}
