/*
 * Runs a print job on the Landi terminal printer through the static Printer API. print opens the
 * printer, queues each item and starts the job. Once opening has succeeded, the finally block
 * always closes the printer.
 */
package com.taldalin.hybrid.pos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.landicorp.android.device.Printer;
import com.taldalin.hybrid.pos.device.LDDevice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Landi receipt printer. The terminal's printer answers only while LDDevice holds the terminal
 * (login, taken again on open). print opens a job, queues the items (1 barcode, 2 QR code, 3 text,
 * 4 paper feed, 5 image file, others as text) and starts it: 1 when printed, the printer's error
 * code otherwise.
 */
public class LDPrinter implements AfPrinter {
    private static final String TAG = LDPrinter.class.getName();

    @Override
    public boolean openPrinter() {
        // Printer.open is attempted only after LDDevice.login succeeds.
        return LDDevice.login() && Printer.open() == 0;
    }

    @Override
    public boolean closePrinter() {
        return Printer.close() == 0;
    }

    @Override
    public int getPrinterState() {
        return Printer.getStatus();
    }

    @Override
    public int print(String param) {
        if (!openPrinter()) {
            // When opening fails, the printer's status code is returned instead of a fixed error,
            // and closePrinter is not called.
            return getPrinterState();
        }
        try {
            JSONArray items = new JSONArray(param);
            if (items.length() == 0) {
                // The printer opened above is still closed by the finally block.
                return -112;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                int type = json.getInt("type");
                if (type == 1) {//条形码
                    Printer.addBarCode(json.getString("text"));
                } else if (type == 2) {//二维码
                    Printer.addQrCode(json.getString("text"));
                } else if (type == 4) {//进纸
                    // A missing value feeds 4; the mode is 0 for unit "line" in any case and 1 for
                    // anything else.
                    Printer.feedPaper(json.optInt("value", 4), "line".equalsIgnoreCase(json.optString("unit")) ? 0 : 1);
                } else if (type == 5) {//图片
                    Bitmap bitmap = BitmapFactory.decodeFile(json.getString("url"));
                    if (bitmap != null) {
                        Printer.addImage(bitmap);
                    } else {
                        Log.e(TAG, "图片文件不存在或路径错误");
                    }
                } else {//文本内容
                    String align = json.optString("align").toUpperCase();
                    // Arguments are the text, fontsize (default 2), bold, then alignment 1 for
                    // center, 2 for right, 0 otherwise; type 3 and unknown types land here.
                    Printer.addText(json.getString("text"), json.optInt("fontsize", 2), json.optBoolean("isbold"),
                            "CENTER".equals(align) ? 1 : "RIGHT".equals(align) ? 2 : 0);
                }
            }
            int ret = Printer.start();
            // A 0 from Printer.start becomes 1 so callers see a positive success; other codes pass
            // through.
            return ret == 0 ? 1 : ret;
        } catch (Exception e) {
            Log.e(TAG, "print: ", e);
            // Bad JSON or a missing key gives -1.
            return -1;
        } finally {
            closePrinter();
        }
    }
}
