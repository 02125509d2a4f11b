/*
 * Stand-in for the Landi terminal SDK's printer: open starts a job, the add calls queue its items,
 * start "prints" them, one text line each, to standard output, close drops what is left. It answers
 * only while an app holds the terminal (DeviceService.login), else ERR_NOT_LOGIN. Results: 0 done,
 * -1 refused (no open job, or start with nothing queued); getStatus 0 ready, -1 no open job.
 * addText: size 1-4, align 0 left, 1 center, 2 right.
 */
package com.landicorp.android.device;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    public static final int ERR_NOT_LOGIN = -2;
    private static final List<String> queue = new ArrayList<>();
    private static boolean opened;

    public static synchronized int open() {
        if (!DeviceService.held()) {
            return ERR_NOT_LOGIN;
        }
        queue.clear();
        opened = true;
        return 0;
    }

    public static synchronized int close() {
        if (!DeviceService.held()) {
            return ERR_NOT_LOGIN;
        }
        boolean was = opened;
        queue.clear();
        opened = false;
        return was ? 0 : -1;
    }

    public static synchronized int getStatus() {
        return !DeviceService.held() ? ERR_NOT_LOGIN : opened ? 0 : -1;
    }

    public static int addText(String text, int size, boolean bold, int align) {
        String[] aligns = {"LEFT", "CENTER", "RIGHT"};
        return add("TEXT size=" + size + (bold ? " bold " : " ") + aligns[Math.max(0, Math.min(2, align))] + ": " + text);
    }

    public static int addBarCode(String text) {
        return add("BARCODE " + text);
    }

    public static int addQrCode(String text) {
        return add("QRCODE " + text);
    }

    // unit 0 lines, otherwise dots
    public static int feedPaper(int value, int unit) {
        return add("FEED " + value + (unit == 0 ? " LINE" : " DOT"));
    }

    public static int addImage(Bitmap bmp) {
        return add("IMAGE " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    private static synchronized int add(String line) {
        int status = getStatus();
        if (status == 0) {
            queue.add(line);
        }
        return status;
    }

    public static synchronized int start() {
        int status = getStatus();
        if (status != 0 || queue.isEmpty()) {
            return status != 0 ? status : -1;
        }
        for (String line : queue) {
            System.out.println(line);
        }
        queue.clear();
        return 0;
    }
}
