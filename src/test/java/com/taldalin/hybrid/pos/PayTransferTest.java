/*
 * Robolectric tests of the payment screen. A page call opens PayTransferActivity with the sale's
 * amount, and the Ensure button asks an external payment app for a result. The tests then check
 * what the screen does after a recorded sale, after a sale the server cannot record, and after a
 * cancelled payment. payApp plays the payment app's side: it takes the intent the screen started,
 * then pauses, delivers PAID and resumes. The first test keeps one StubServer and one MainActivity
 * across three openings of the screen, so stopping the server partway through decides the second
 * round's outcome.
 */
package com.taldalin.hybrid.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.taldalin.hybrid.AppHarness;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PayTransferActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTransferTest {
    /**
     * The payment app's canned success reply. Its trace number 000123 is what both the saved sale
     * and a later refund reuse.
     */
    private static final Intent PAID = new Intent().putExtra("type", "消费").putExtra("traceNo", "000123").putExtra("terminalId", "T01");

    /** The intent the screen sent to the payment app, which then answers PAID. */
    static Intent payApp(ActivityController<PayTransferActivity> pay) {
        // Must follow an Ensure or Refund click, because it consumes that click's start-for-result
        // intent. Pause, receive, resume is the order in which Android hands a result to an
        // activity that was covered by the app it started.
        Intent sent = shadowOf(pay.get()).getNextStartedActivityForResult().intent;
        pay.pause();
        shadowOf(pay.get()).receiveResult(sent, Activity.RESULT_OK, PAID);
        pay.resume();
        AppHarness.loopUntil(() -> true, 0);
        return sent;
    }

    private static ActivityController<PayTransferActivity> open(Intent toPay) {
        return Robolectric.buildActivity(PayTransferActivity.class, toPay).setup();
    }

    @Test
    public void payFromThePage() throws Exception {
        StubServer server = PosApp.server();
        MainActivity main = PosApp.start(server);
        // The page's argument: data.f_preamount is the amount in yuan as a string, and callback is
        // the JavaScript the app runs in the page once the payment is done.
        JSONObject sale = new JSONObject().put("data", new JSONObject().put("f_preamount", "12.5")).put("callback", "paid()");
        PosApp.invoke("payTransfer", sale.toString());
        Intent toPay = AppHarness.nextStarted(5000);
        ActivityController<PayTransferActivity> pay = open(toPay);
        assertTrue(AppHarness.texts(pay.get()).startsWith("[12.5]"));
        pay.get().findViewById(R.id.btnEnsure).performClick();
        Intent sent = payApp(pay);
        assertEquals("com.landicorp.android.unionpay", sent.getComponent().getPackageName());
        // The amount goes out in fen, zero padded to 12 digits: 12.5 yuan is 1250 fen, which gives
        // "000000001250". transName is the sale's type word.
        assertEquals("消费 000000001250", sent.getStringExtra("transName") + " " + sent.getStringExtra("amount"));
        assertTrue(pay.get().isFinishing());
        // With the server up, the sale is recorded under id "1". It is written as the first JSON
        // line of sales.txt in this server's data folder, with the trace number from PAID as
        // f_serial_id.
        assertEquals("1", MainActivity.sellGasId);
        JSONObject kept = new JSONObject(Files.readAllLines(new File(PosApp.data, "sales.txt").toPath()).get(0));
        assertEquals("1 000123 12.5", kept.get("id") + " " + kept.get("f_serial_id") + " " + kept.get("f_preamount"));
        // The screens run as separate controllers, so the pay screen's result code and intent are
        // handed to MainActivity by hand. MainActivity then loads javascript:paid() into the page.
        shadowOf(main).receiveResult(toPay, shadowOf(pay.get()).getResultCode(), shadowOf(pay.get()).getResultIntent());
        AppHarness.loopUntil(() -> "javascript:paid()".equals(PosApp.lastUrl()), 1000);

        // Second round: with the server stopped, the payment succeeds but the sale cannot be kept.
        // The screen therefore stays open and shows the btns2 row, which holds the refund button.
        server.stop();
        pay = open(toPay);
        pay.get().findViewById(R.id.btnEnsure).performClick();
        payApp(pay);
        assertEquals(View.VISIBLE, pay.get().findViewById(R.id.btns2).getVisibility());
        assertFalse(pay.get().isFinishing());
        pay.get().findViewById(R.id.btnRefund).performClick();
        Intent refund = payApp(pay);
        // The refund is a reversal whose oldTrace is the trace number of the payment it undoes.
        assertEquals("消费撤销 000123", refund.getStringExtra("transName") + " " + refund.getStringExtra("oldTrace"));
        assertTrue(pay.get().isFinishing());

        // Third round: the payment app answers RESULT_CANCELED with no intent. The screen toasts a
        // failure with an empty reason after the colon and stays open.
        pay = open(toPay);
        pay.get().findViewById(R.id.btnEnsure).performClick();
        sent = shadowOf(pay.get()).getNextStartedActivityForResult().intent;
        pay.pause();
        shadowOf(pay.get()).receiveResult(sent, Activity.RESULT_CANCELED, null);
        pay.resume();
        assertEquals("支付失败:", ShadowToast.getTextOfLatestToast());
        // Back is sent as a down and then an up event. The screen answers with a confirmation
        // dialog instead of finishing, and only its positive button closes the screen.
        pay.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pay.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("尚未支付，确认要返回吗？", shadowOf(ask).getMessage().toString());
        assertFalse(pay.get().isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.loopUntil(pay.get()::isFinishing, 1000);
    }

    @Test
    public void amountInFenPaddedTo12() {
        // Each pair is an amount in yuan and the expected 12-digit fen string. 0.015 yuan is 1.5
        // fen, which comes out as 1. 100 yuan is 10000 fen.
        for (String[] fee : new String[][] {{"0.015", "000000000001"}, {"100", "000000010000"}}) {
            // Builds the screen's intent directly with a "params" extra, skipping the page and the
            // server. Here f_preamount is a JSON number rather than a string.
            Intent toPay = new Intent(RuntimeEnvironment.getApplication(), PayTransferActivity.class)
                    .putExtra("params", "{\"data\":{\"f_preamount\":" + fee[0] + "},\"callback\":\"x()\"}");
            PayTransferActivity pay = open(toPay).get();
            pay.findViewById(R.id.btnEnsure).performClick();
            assertEquals(fee[1], shadowOf(pay).getNextStartedActivityForResult().intent.getStringExtra("amount"));
        }
    }
}
