/*
 * One end-to-end test of ZTActivity's page bridge on the card reader and printer. It starts the
 * app and opens ZTActivity with a bridge class in its H5Param. Then, for each card type, it
 * inserts an image into SmartCardReader and drives that card through invoke, so every call acts on
 * the card inserted just before it. Replies are either a bare "true"/"false" or JSON with a code,
 * a msg or a hex data string.
 */
package com.taldalin.hybrid.pos;

import static com.taldalin.hybrid.pos.PosApp.invoke;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.szzt.sdk.device.card.SmartCardReader;
import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.activity.ZTActivity;
import com.taldalin.hybrid.plugin.H5Param;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZTActivityTest {
    private static String data(String reply) throws Exception {
        // Takes the reply's "data" field, a hex string of the bytes read.
        return new JSONObject(reply).getString("data");
    }

    @Test
    public void ztBridgeOnTheStandIns() throws Exception {
        StubServer server = PosApp.server();
        PrintTest.printerToFile();
        try {
            PosApp.start(server);
            AppHarness.launch(ZTActivity.class, new Intent(RuntimeEnvironment.getApplication(), ZTActivity.class)
                    .putExtra("param", new H5Param("file:///android_asset/www/index.html", "com.taldalin.hybrid.android.ZTBridge")));
            // Card calls wait for the toast ZTActivity shows once the device is connected.
            AppHarness.loopUntil(() -> "设备已连接".equals(ShadowToast.getTextOfLatestToast()), 1000);

            // A blank type-1 card whose password bytes are FF FF FF.
            SmartCardReader.insertCard(1, PosApp.card(1, 0xFF, 0xFF, 0xFF));
            assertEquals(200, new JSONObject(invoke("issue", PosApp.sale("", "4442001", "10", 1, "10").toString())).getInt("code"));
            // After an issue of 10 and then a sale of 12.5, read reports ql as 12.5, the last
            // sale's value.
            assertEquals(200, new JSONObject(invoke("sell", PosApp.sale("", "4442001", "12.5", 2, "22.5").toString())).getInt("code"));
            assertEquals("12.5", new JSONObject(invoke("read")).getJSONObject("msg").get("ql").toString());
            // Writes the hex ABCD as 2 bytes at address 240 with password FFFFFF; the read at the
            // same place returns it.
            assertEquals("true", invoke("write4442", 240, 2, "ABCD", "FFFFFF"));
            assertEquals("ABCD", data(invoke("read4442", 240, 2)));
            assertEquals("true", invoke("changePass4442", "FFFFFF", "112233"));
            // Once the password is changed, the old password fails and the new one succeeds.
            assertEquals("false true", invoke("write4442", 240, 2, "0000", "FFFFFF") + " " + invoke("write4442", 240, 2, "0000", "112233"));

            SmartCardReader.insertCard(3, new byte[256]);
            // The card is 256 zero bytes. Writing BEEF at 4 and reading 6 bytes from 0 gives four
            // zero bytes and then BEEF.
            assertEquals("true", invoke("write24C02", 4, 2, "BEEF"));
            assertEquals("00000000BEEF", data(invoke("read24C02", 0, 6)));

            SmartCardReader.insertCard(4, PosApp.card(4, 0x12, 0x34));
            assertEquals("true", invoke("write102", 24, 2, "5566", "1234"));
            assertEquals("true", invoke("changePass102", "1234", "ABCD"));
            // Reads 26 bytes, 52 hex characters. Characters 20..23 are bytes 10..11, now the
            // changed password ABCD. Characters 48..51 are bytes 24..25, holding the 5566 just
            // written.
            String card102 = data(invoke("read102", 0, 26, "ABCD"));
            assertEquals("ABCD 5566", card102.substring(20, 24) + " " + card102.substring(48));

            // 1608: user zone b's write password 112233 (tries at 0x40+8b), read password 445566 (0x44+8b)
            byte[] c = new byte[2176];
            for (int b = 0; b < 8; b++) {
                // The same eight bytes go into all 8 zones, at 0x40, 0x48, and so on up to 0x78.
                System.arraycopy(new byte[] {8, 0x11, 0x22, 0x33, 8, 0x44, 0x55, 0x66}, 0, c, 0x40 + 8 * b, 8);
            }
            SmartCardReader.insertCard(6, c);
            assertEquals("true", invoke("write1608", 1, 0, 2, "CAFE", "112233"));
            // Reading 4 bytes returns the two written bytes, then two zero bytes.
            assertEquals("CAFE0000", data(invoke("read1608", 9, 0, 4, "445566")));
            assertEquals("true", invoke("change1608Pwd", 1, "112233", "778899"));
            // As with the 4442 card, the old write password fails after the change and the new one
            // succeeds.
            assertEquals("false true", invoke("write1608", 1, 2, 2, "BEEF", "112233") + " " + invoke("write1608", 1, 2, 2, "BEEF", "778899"));

            assertEquals(200, new JSONObject(invoke("printStatus")).getInt("code"));
            // An image item with no url prints as 64x64, as the printed line below shows.
            assertEquals(200, new JSONObject(invoke("print", "[{\"type\":3,\"text\":\"ZT\"},{\"type\":5}]")).getInt("code"));
            assertEquals("TEXT size=2 LEFT: ZT\nIMAGE 64x64\n", PrintTest.printed());
        } finally {
            // The property is cleared here because this class has no @After that clears it.
            System.clearProperty("szzt.printer.out");
            server.stop();
        }
    }
}
