/*
 * Exercises the card agent as the page reaches it through PosApp. page() sends a card operation as
 * the page's JSON call and unwraps the agent's own reply. Cards go into the SmartCardReader slot
 * as byte images built by PosApp.card and PosApp.issued. The page tests run against a StubServer
 * that each test starts and stops in finally. agentErrorReplies instead drives a CardAgent
 * directly, with a cloud address where nothing answers. The last two tests check
 * Fragment.FindFragment and Chip on their own, without any device.
 */
package com.taldalin.hybrid.pos;

import static com.taldalin.hybrid.pos.PosApp.card;
import static com.taldalin.hybrid.pos.PosApp.image;
import static com.taldalin.hybrid.pos.PosApp.issued;
import static com.taldalin.hybrid.pos.PosApp.sale;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.szzt.sdk.device.card.SmartCardReader;
import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.Chip;
import com.taldalin.hybrid.pos.reader.ZTNativeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /** card({name: op, args}) from the page; the agent's reply. */
    private static JSONObject page(String op, Object... args) throws Exception {
        JSONArray a = new JSONArray();
        for (Object arg : args) {
            a.put(new JSONObject().put("type", "json").put("value", arg.toString()));
        }
        PosApp.invoke("card", new JSONObject().put("name", op).put("args", a).toString(), "cb", 1);
        JSONObject r = PosApp.callback("cb");
        assertEquals("ok", r.getString("state"));
        return new JSONObject(r.getString("result"));
    }

    @Test
    public void readFromThePage() throws Exception {
        StubServer server = PosApp.server();
        try {
            PosApp.start(server);
            // An issued type 1 card with its record at offset 32. The read reports 1250 as ql 12.5
            // and 6000 as ljgql 60.0, so amounts are stored in hundredths.
            SmartCardReader.insertCard(1, issued(card(1, 0xFF, 0xFF, 0xFF), 32, "4442001", 1250, 3, 6000));
            JSONObject msg = page("read").getJSONObject("msg");
            assertEquals("4442001 12.5 3 60.0", msg.get("kh") + " " + msg.get("ql") + " " + msg.get("cs") + " " + msg.getDouble("ljgql"));
            // A type 4 card, whose record sits at offset 22, is read the same way.
            SmartCardReader.insertCard(4, issued(card(4, 0x12, 0x34), 22, "102007", 800, 2, 1600));
            assertEquals("102007", page("read").getJSONObject("msg").get("kh"));
            SmartCardReader.insertCard(1, card(1, 0xFF, 0xFF, 0xFF));
            // An all-FF card is reported as blank: msg is then a plain string, not an object.
            assertEquals("空白卡！", page("read").get("msg"));
            SmartCardReader.removeCard();
            // With no card in the slot, the reply is the card-not-inserted message.
            assertEquals("卡未插好或不支持的卡型！", page("read").get("msg"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void sellAndIssueFromThePage() throws Exception {
        StubServer server = PosApp.server();
        try {
            PosApp.start(server);
            // issue: the cloud's record written, the password changed to the cloud's WscKmm
            SmartCardReader.insertCard(1, card(1, 0xFF, 0xFF, 0xFF));
            // Issuing writes the cloud's record and returns the cloud's password, Kmm "123456".
            assertEquals("123456", page("issue", sale("123456", "4442009", "20", 1, "20")).getJSONObject("msg").get("Kmm"));
            // The expected image after issuing: bytes 0x12 0x34 0x56 in place of FF FF FF, amount
            // 20 stored as 2000, count 1.
            byte[] want = issued(card(1, 0x12, 0x34, 0x56), 32, "4442009", 2000, 1, 2000);
            assertArrayEquals(want, image());
            // A sale of 15.5 at count 2 with total 35.5 is stored as 1550, 2 and 3550 over the
            // previous image.
            assertEquals(200, page("sell", sale("123456", "4442009", "15.5", 2, "35.5")).getInt("code"));
            assertArrayEquals(issued(want, 32, "4442009", 1550, 2, 3550), image());
            // A wrong password gives the password-check error, and the byte at 32 + 22 still holds
            // 2, as after the previous sale.
            assertEquals("密码校验错！", page("sell", sale("654321", "4442009", "9", 3, "44.5")).getJSONObject("msg").get("Err"));
            assertEquals(2, image()[32 + 22]);

            SmartCardReader.insertCard(4, issued(card(4, 0x12, 0x34), 22, "102007", 800, 2, 1600));
            // The 102 card is sold to with an empty password.
            assertEquals(200, page("sell", sale("", "102007", "10", 3, "26")).getInt("code"));
            assertArrayEquals(issued(card(4, 0x12, 0x34), 22, "102007", 1000, 3, 2600), image());

            // A 256-byte all-FF image in slot type 3; issuing writes its record at offset 32.
            byte[] blank = new byte[256];
            Arrays.fill(blank, (byte) 0xFF);
            SmartCardReader.insertCard(3, blank);
            assertEquals(200, page("issue", sale("", "24001", "5", 1, "5")).getInt("code"));
            assertArrayEquals(issued(blank.clone(), 32, "24001", 500, 1, 500), image());
        } finally {
            server.stop();
        }
    }

    @Test
    public void agentErrorReplies() throws Exception {
        new ZTDevice().initDevice(RuntimeEnvironment.getApplication());
        AppHarness.loopUntil(() -> true, 0);
        CardAgent agent = new CardAgent();
        agent.setReader(new ZTNativeReader());
        // Nothing answers at this local address, so every cloud call fails with the network error
        // message.
        agent.setCloudUrl("http://127.0.0.1:9/cloud/");
        SmartCardReader.removeCard();
        // read replies carry the message as text, write replies as Err and Exception
        assertEquals("{\"code\":500, \"msg\":\"未知错误！\"}", agent.getReadErrMsg(-99));
        assertEquals("{\"code\":500, \"msg\":{\"Err\":\"卡未插好或不支持的卡型！\",\"Exception\":\"卡未插好或不支持的卡型！\"}}",
                agent.sell(new JSONObject()));
        SmartCardReader.insertCard(1, issued(card(1, 0xFF, 0xFF, 0xFF), 32, "4442001", 1250, 3, 6000));
        assertEquals("网络错误！", new JSONObject(agent.read()).get("msg"));
        assertEquals("网络错误！", new JSONObject(agent.sell(sale("", "4442001", "1", 4, "61"))).getJSONObject("msg").get("Err"));
        // Issuing with an empty JSON object to the inserted card gives the write-card error.
        assertEquals("写卡错！", new JSONObject(agent.issue(new JSONObject())).getJSONObject("msg").get("Err"));
    }

    /** 32 bytes of 00 as hex, the given bytes AA. */
    private static String hex(int... changed) {
        char[] h = new char[64];
        Arrays.fill(h, '0');
        for (int b : changed) {
            h[2 * b] = h[2 * b + 1] = 'A';
        }
        return new String(h);
    }

    @Test
    public void fragmentsAreTheChangedPartsOfEachBlock() {
        // Changed bytes 4 and 11 form one fragment at offset 4 spanning 8 bytes. Its hexString is
        // those 16 hex characters. Byte 20 gives a second fragment at offset 20 with length 2.
        List<Fragment> f = Fragment.FindFragment(hex(4, 11, 20), hex());
        assertEquals("4 8 20 2", f.get(0).offset + " " + f.get(0).length + " " + f.get(1).offset + " " + f.get(1).length);
        assertEquals(2, f.size());
        assertEquals(hex(4, 11, 20).substring(8, 24), f.get(0).hexString);
        // Two identical images give no fragments at all.
        assertTrue(Fragment.FindFragment(hex(), hex()).isEmpty());
    }

    @Test
    public void chipBlankTestAndPasswordDedup() {
        Chip c4442 = new Chip(Chip.CHIP_4442);
        // A 4442 chip counts as blank when bytes 32 to 255 are all FF, and a single zero there
        // makes it not blank.
        Arrays.fill(c4442.buf, 32, 256, (byte) 0xFF);
        assertTrue(c4442.isBlankChip());
        c4442.buf[32] = 0;
        assertFalse(c4442.isBlankChip());
        Chip c102 = new Chip(Chip.CHIP_102);
        // A 102 chip is judged on bytes 10 to 109 instead.
        Arrays.fill(c102.buf, 10, 110, (byte) 0xFF);
        assertTrue(c102.isBlankChip());
        c102.buf[10] = 0;
        assertFalse(c102.isBlankChip());
        assertFalse(new Chip(Chip.CHIP_153).isBlankChip());

        // Dedup examples: the 102 chip cuts "FFFF1234FFFF12" to "FFFF1234", and the 4442 chip
        // keeps "FFFFFF123456". Input split by "|" and a 24C02 all-zero string come back
        // unchanged.
        assertEquals("FFFF1234", c102.removeDuplicatePass("FFFF1234FFFF12"));
        assertEquals("FFFFFF123456", c4442.removeDuplicatePass("FFFFFF123456FFFFFF"));
        assertEquals("FFFFFF|FFFFFF", c4442.removeDuplicatePass("FFFFFF|FFFFFF"));
        assertEquals("000000000000", new Chip(Chip.CHIP_24C02).removeDuplicatePass("000000000000"));
    }
}
