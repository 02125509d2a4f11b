/*
 * Builds a print job on the shared VerifoneDevice.printer from a JSON array of items, starts it,
 * and then blocks the calling thread until the device reports back. The listener's onFinish and
 * onError callbacks set the volatile finished flag and result code, and print polls them every 100
 * ms. openPrinter and closePrinter only reset that shared state, so print calls openPrinter first;
 * otherwise it would read a completion left over from the previous job. print returns 1 on finish,
 * the device error code on error, or -2 if parsing or any device call throws.
 */
package com.taldalin.hybrid.pos.printer;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.pos.device.VerifoneDevice;
import com.zacloud.deviceservice.aidl.PrinterListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifonePrint implements AfPrinter {
    private final String TAG = getClass().getName();
    /**
     * Written on the callback thread and read by the polling thread, hence volatile; -1 means no
     * result has arrived yet.
     */
    private volatile boolean finished = false;
    private volatile int resultCode = -1;

    @Override
    public boolean openPrinter() {
        finished = false;
        resultCode = -1;
        return true;
    }

    @Override
    public boolean closePrinter() {
        finished = false;
        resultCode = -1;
        return true;
    }

    @Override
    public int getPrinterState() {
        // Always reports 0; the device is not queried.
        return 0;
    }

    @Override
    public int print(String param) {
        // 清掉上一次打印的回调结果
        openPrinter();
        try {
            // param must be a JSON array of objects, each with an int "type"; if "type" is
            // missing, getInt throws and print returns -2.
            JSONArray items = new JSONArray(param);
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject json = items.getJSONObject(i);
                    // Barcode and QR items use a fixed offset of 100 and expected height of 200;
                    // missing "text" becomes an empty string.
                    if (json.getInt("type") == 1) {//条形码
                        Bundle bundle = new Bundle();
                        bundle.putInt("offset", 100);
                        bundle.putInt("expectedHeight", 200);
                        VerifoneDevice.printer.addBarCode(bundle, json.optString("text", ""));
                    } else if (json.getInt("type") == 2) {//二维码
                        Bundle bundle = new Bundle();
                        bundle.putInt("offset", 100);
                        bundle.putInt("expectedHeight", 200);
                        VerifoneDevice.printer.addQrCode(bundle, json.optString("text", ""));
                    } else if (json.getInt("type") == 3) {//文本内容
                        Bundle bundle = new Bundle();
                        // "fontsize" is required here; if it is absent, getInt throws and the
                        // whole job ends with -2.
                        bundle.putInt("font", json.getInt("fontsize"));
                        bundle.putInt("align", 0);
                        bundle.putBoolean("newline", true);
                        VerifoneDevice.printer.addText(bundle, json.optString("text", ""));
                    } else if (json.getInt("type") == 4) {//打印机浓度
                        // The item's own fields are ignored. Any type other than 1–4 is skipped
                        // without notice.
                        VerifoneDevice.printer.setGray(1);//固定打印浓度为1
                    }
                }
            }
            // Called even when the array is empty and nothing was added.
            VerifoneDevice.printer.startPrint(printerListener);
            // The loop exits only when a callback sets finished; an interrupt during sleep throws
            // and makes print return -2.
            while (!finished) {
                //一直等待回调回来
                Thread.sleep(100);
            }
            return resultCode;
        } catch (Exception e) {
            Log.d(TAG, "print: ", e);
        }
        return -2;
    }

    /**
     * Each callback writes resultCode before finished, so once the poller sees finished it reads
     * that job's code.
     */
    PrinterListener printerListener = new PrinterListener.Stub() {
        @Override
        public void onFinish() throws RemoteException {
            Log.i(TAG, "======print onFinish:");
            resultCode = 1;
            finished = true;
        }

        @Override
        public void onError(int error) throws RemoteException {
            Log.i(TAG, "======print error:" + error);
            resultCode = error;
            finished = true;
        }
    };
}
