/*
 * Tests of printing. The page's "printer" call goes through PrintAgent to a printer. ZTPrinter
 * turns items into device commands, and BTPrinter sends ESC/POS bytes over Bluetooth. The device
 * printer writes its lines to the file named by the system property szzt.printer.out, which
 * printerToFile sets and @After clears. ZTActivityTest reuses printerToFile and printed. Every
 * print reply is JSON whose code is 200 on success and 500 on failure.
 */
package com.taldalin.hybrid.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import com.szzt.sdk.device.printer.Printer;
import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.taldalin.hybrid.pos.printer.AfPrinter;
import com.taldalin.hybrid.pos.printer.BTPrinter;
import com.taldalin.hybrid.pos.printer.PrintAgent;
import com.taldalin.hybrid.pos.printer.ZTPrinter;
import com.taldalin.hybrid.util.HexDump;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /** The stand-in printer prints to a file of this test's own. */
    static void printerToFile() {
        // The cache directory belongs to this test's application, so each test starts from its own
        // file.
        System.setProperty("szzt.printer.out", new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer.txt").getPath());
    }

    /** The stand-in printer's lines so far. */
    static String printed() throws Exception {
        return new String(Files.readAllBytes(new File(System.getProperty("szzt.printer.out")).toPath()), "UTF-8");
    }

    /** The page's print items (org.json reads them without quotes); a 40x20 image for an image item. */
    private static String items(String lenient) throws Exception {
        // A real PNG on disk, so the printed IMAGE line can report the decoded 40x20 size.
        File img = File.createTempFile("logo", ".png");
        try (FileOutputStream os = new FileOutputStream(img)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // JSONArray accepts the unquoted keys and single quotes, and toString then gives strict
        // JSON. Every IMG becomes the temporary file's path.
        return new JSONArray(lenient.replace("IMG", img.getPath())).toString();
    }

    private static String print(AfPrinter printer, String items) throws Exception {
        // A new agent per call, bound to the printer given.
        PrintAgent agent = new PrintAgent();
        agent.setPrinter(printer);
        return agent.print(items);
    }

    @After
    public void noPrinterFile() {
        System.clearProperty("szzt.printer.out");
    }

    @Test
    public void printFromThePage() throws Exception {
        StubServer server = PosApp.server();
        printerToFile();
        try {
            PosApp.start(server);
            // The items go to the page bridge with the callback name "printed", and the reply
            // arrives through that JavaScript callback rather than as a return value.
            PosApp.invoke("printer", items("[{type:3,text:'售气小票',fontsize:3,isbold:true,align:'center'},{type:1,text:'4442009'},"
                    + "{type:2,text:'http://q/1'},{type:4,value:2,unit:'line'},{type:5,url:'IMG'}]"), "printed");
            assertEquals(200, PosApp.callback("printed").getInt("code"));
            assertEquals("TEXT size=3 bold CENTER: 售气小票\nBARCODE 4442009\nQRCODE http://q/1\nFEED 2 LINE\nIMAGE 40x20\n", printed());
            // An empty item list is answered with 500.
            PosApp.invoke("printer", "[]", "printed");
            assertEquals(500, PosApp.callback("printed").getInt("code"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void itemConversion() throws Exception {
        printerToFile();
        new ZTDevice().initDevice(RuntimeEnvironment.getApplication());
        AppHarness.loopUntil(() -> true, 0);
        print(new ZTPrinter(), items("[{type:3,text:a,fontsize:0},{type:3,text:b,fontsize:4,align:Right},{type:4},"
                + "{type:4,value:1,unit:pixel},{type:9,text:c,isbold:true}]"));
        // Traced: fontsize 0 prints at size 2 while 4 is kept; a missing align gives LEFT and
        // "Right" gives RIGHT. A bare type 4 feeds 4 dots, and unit pixel becomes DOT. Type 9
        // prints as bold text.
        assertEquals("TEXT size=2 LEFT: a\nTEXT size=4 RIGHT: b\nFEED 4 DOT\nFEED 1 DOT\nTEXT size=2 bold LEFT: c\n", printed());
        // a printer that does not open prints nothing: a failure
        ZTDevice.mPrinter = new Printer() {
            @Override
            public int open() {
                return -1;
            }
        };
        assertEquals(500, new JSONObject(print(new ZTPrinter(), items("[{type:3,text:a}]"))).getInt("code"));
    }

    /** Bluetooth that is refused: it stays off. */
    @Implements(BluetoothAdapter.class)
    public static class RefusedBluetooth extends ShadowBluetoothAdapter {
        /**
         * Robolectric runs this in place of BluetoothAdapter.enable(), so the adapter can never be
         * switched on.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusedBluetooth.class)
    public void btPrinterFailsWhenBluetoothStaysOff() throws Exception {
        PreludeActivity.context = RuntimeEnvironment.getApplication();
        // The adapter is off and cannot be enabled, so even an empty list fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(500, new JSONObject(print(new BTPrinter(), "[]")).getInt("code"));
    }

    @Test
    public void btPrinterPrintsToTheBondedDevice() throws Exception {
        PreludeActivity.context = RuntimeEnvironment.getApplication();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // the printer connects first; the other bonded device must not take its place
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // The LinkedHashSet keeps the bonded order: printer first, then other.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer, other)));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Collects the bytes BTPrinter writes to the printer's socket. Overriding write keeps
        // PipedOutputStream from needing a connected input end.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                got.write(b, off, len);
            }
        });
        String reply = print(new BTPrinter(), items("[{type:4,value:3,unit:line},{type:5,url:'IMG'}]"));
        assertEquals(200, new JSONObject(reply).getInt("code"));
        // ESC M 2, ESC d 3; ESC M 2, GS v 0: 48 bytes a row, 192 rows
        byte[] b = got.toByteArray();
        assertEquals("1B4D021B64031B4D021D7630003000C000", HexDump.dumpHexString(Arrays.copyOf(b, 17)));
        // 17 command bytes before the raster, plus 48 × 192 = 9216 raster bytes, make 9233 in all.
        assertEquals(17 + 48 * 192, b.length);
    }
}
