/*
 * Stand-in for the SZZT POS terminal SDK's com.szzt.sdk.device.printer.Printer: the terminal's
 * receipt printer. The add* calls queue items; start "prints" each as one text line to standard
 * output and, when the system property szzt.printer.out names a file, appends it there (UTF-8).
 * getStatus: 1 ready, -1 not open.
 */
package com.szzt.sdk.device.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.szzt.sdk.device.Device;
import com.szzt.sdk.device.aidl.IPrinterListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Printer extends Device {
    private final List<String> queue = new ArrayList<>();
    private boolean opened;

    public Printer() {
        super(2);
    }

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        if (!opened) {
            return -1;
        }
        opened = false;
        queue.clear();
        return 0;
    }

    public int getStatus() {
        return opened ? 1 : -1;
    }

    public int addBarCode(String text) {
        return add("BARCODE " + text);
    }

    public int addQrCode(String text) {
        return add("QRCODE " + text);
    }

    // size 0-4, align 1 left, 2 center, 4 right
    public int addStr(String text, int size, boolean bold, int align) {
        String a = align == 2 ? "CENTER" : align == 4 ? "RIGHT" : "LEFT";
        return add("TEXT size=" + size + (bold ? " bold " : " ") + a + ": " + text);
    }

    // unit 0 lines, otherwise dots
    public int addFeedPaper(int value, int unit) {
        return add("FEED " + value + (unit == 0 ? " LINE" : " DOT"));
    }

    public int addImg(Bitmap bmp) {
        // Only the bitmap's width and height reach the output, and its pixels are never printed,
        // unlike on the terminal's printer.
        return add("IMAGE " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    private int add(String line) {
        if (!opened) {
            return -1;
        }
        queue.add(line);
        return 0;
    }

    public int start(IPrinterListener listener) {
        if (!opened) {
            return -1;
        }
        String out = System.getProperty("szzt.printer.out");
        StringBuilder job = new StringBuilder();
        for (String line : queue) {
            job.append(line).append('\n');
        }
        queue.clear();
        System.out.print(job);
        if (out != null) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
                w.write(job.toString());
            } catch (IOException e) {
                return -1;
            }
        }
        try {
            listener.PrinterNotify(0);
        } catch (RemoteException e) {
            return -1;
        }
        return 0;
    }
}
