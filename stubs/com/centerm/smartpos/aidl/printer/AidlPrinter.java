/*
 * Stand-in for the Centerm smart POS SDK's printer (com.centerm.smartpos.aidl.printer.AidlPrinter):
 * the add calls queue items; startPrint "prints" them, one text line each, to standard output and
 * tells the listener: onFinish, or onError(-1) when nothing is queued. getPrinterState: 0 ready,
 * 1 printing. addText's format: "font" size, "align" 0 left, 1 center, 2 right, "bold".
 */
package com.centerm.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.PrinterListener;

import java.util.ArrayList;
import java.util.List;

public class AidlPrinter {
    private final List<String> queue = new ArrayList<>();
    private volatile int state;

    public synchronized void addText(Bundle format, String text) throws RemoteException {
        String[] aligns = {"LEFT", "CENTER", "RIGHT"};
        queue.add("TEXT size=" + format.getInt("font", 2) + (format.getBoolean("bold") ? " bold " : " ")
                + aligns[Math.max(0, Math.min(2, format.getInt("align")))] + ": " + text);
    }

    public synchronized void addBarCode(String text) throws RemoteException {
        queue.add("BARCODE " + text);
    }

    public synchronized void addQrCode(String text) throws RemoteException {
        queue.add("QRCODE " + text);
    }

    public synchronized void feedPaper(int value, boolean lines) throws RemoteException {
        queue.add("FEED " + value + (lines ? " LINE" : " DOT"));
    }

    public synchronized void addImage(Bitmap bmp) throws RemoteException {
        queue.add("IMAGE " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    public int getPrinterState() throws RemoteException {
        return state;
    }

    public synchronized void startPrint(PrinterListener listener) throws RemoteException {
        if (queue.isEmpty()) {
            listener.onError(-1);
            return;
        }
        state = 1;
        for (String line : queue) {
            System.out.println(line);
        }
        queue.clear();
        state = 0;
        listener.onFinish();
    }
}
