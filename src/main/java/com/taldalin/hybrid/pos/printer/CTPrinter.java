/*
 * Runs a print job through the CTDevice printer service and blocks until the service's listener
 * reports the outcome. The volatile result and data fields carry that outcome from the listener to
 * print, and openPrinter and closePrinter clear them around each job.
 */
package com.taldalin.hybrid.pos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.pos.device.CTDevice;
import com.zacloud.deviceservice.aidl.PrinterListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Centerm receipt printer over the printer CTDevice keeps. print queues the items (1 barcode,
 * 2 QR code, 3 text, 4 paper feed, 5 image file, others as text), starts the job and waits for
 * the printer's listener: 1 when printed, the printer's error code otherwise.
 */
public class CTPrinter implements AfPrinter {
    private static final String TAG = CTPrinter.class.getName();
    /**
     * Set true by the listener once the job ends; print polls it.
     */
    private volatile boolean result = false;
    /**
     * The listener sets this before result, so once print sees result true it also sees the
     * matching code.
     */
    private volatile int data = -1;

    @Override
    public boolean openPrinter() {
        result = false;
        data = -1;
        // Only checks that CTDevice holds a printer; nothing is opened here.
        return CTDevice.printer != null;
    }

    @Override
    public boolean closePrinter() {
        result = false;
        data = -1;
        return true;
    }

    @Override
    public int getPrinterState() {
        try {
            return CTDevice.printer.getPrinterState();
        } catch (RemoteException e) {
            // A failed remote call reads as -1.
            return -1;
        }
    }

    @Override
    public int print(String param) {
        if (!openPrinter()) {
            return -1;
        }
        try {
            JSONArray items = new JSONArray(param);
            if (items.length() == 0) {
                // An empty list is rejected before anything is queued, and the finally block still
                // clears the flags.
                return -112;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                int type = json.getInt("type");
                if (type == 1) {//条形码
                    CTDevice.printer.addBarCode(json.getString("text"));
                } else if (type == 2) {//二维码
                    CTDevice.printer.addQrCode(json.getString("text"));
                } else if (type == 4) {//进纸
                    // Without a value, four units are fed. The flag is true only for unit "line"
                    // in any case, so any other or missing unit is passed as false.
                    CTDevice.printer.feedPaper(json.optInt("value", 4), "line".equalsIgnoreCase(json.optString("unit")));
                } else if (type == 5) {//图片
                    Bitmap bitmap = BitmapFactory.decodeFile(json.getString("url"));
                    if (bitmap != null) {
                        CTDevice.printer.addImage(bitmap);
                    } else {
                        Log.e(TAG, "图片文件不存在或路径错误");
                    }
                } else {//文本内容
                    String align = json.optString("align").toUpperCase();
                    Bundle format = new Bundle();
                    format.putInt("font", json.optInt("fontsize", 2));
                    format.putInt("align", "CENTER".equals(align) ? 1 : "RIGHT".equals(align) ? 2 : 0);
                    format.putBoolean("bold", json.optBoolean("isbold"));
                    CTDevice.printer.addText(format, json.getString("text"));
                }
            }
            CTDevice.printer.startPrint(printerListener);
            // Polls every 100 ms with no time limit, so print blocks until onFinish or onError
            // runs.
            while (!result) {
                //等待打印机回调
                Thread.sleep(100);
            }
            // data is read before the finally block's closePrinter resets it to -1.
            return data;
        } catch (Exception e) {
            Log.e(TAG, "print: ", e);
            // Bad JSON, a missing text or url key, or a failed remote call all give -1.
            return -1;
        } finally {
            closePrinter();
        }
    }

    private final PrinterListener printerListener = new PrinterListener.Stub() {
        @Override
        public void onFinish() {
            data = 1;
            result = true;
        }

        @Override
        public void onError(int error) {
            // The printer's code becomes print's return value.
            data = error;
            result = true;
        }
    };
}
