/*
 * Turns a JSON array of print items into a queued job on the shared ZTDevice.mPrinter and starts
 * it without waiting for completion. print opens the device, queues each item according to its
 * "type", and calls start with a listener that closes the printer once the device reports any
 * outcome. The static Convert* and feedPage* helpers map optional JSON fields to device codes and
 * fall back to defaults when a field is missing or unreadable. print returns 1 when start is
 * accepted, the printer status when start returns -1, -112 for an empty array, and -1 when the
 * open fails or an exception escapes the item loop.
 */
package com.taldalin.hybrid.pos.printer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.taldalin.hybrid.pos.device.ZTDevice;
import com.szzt.sdk.device.aidl.IPrinterListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZTPrinter implements AfPrinter {
    //返回值正常,正常
    public static int OK = 1;
    //返回值没纸
    public static int NO_PAPER = 0;
    //返回值电压低
    public static int LOWVOL = 4;
    //返回值过热
    public static int OVERHEAT = 3;

    /***
     * @Description 打开打印机
     * @return boolean
     */
    @SuppressLint("SuspiciousIndentation")
    @Override
    public boolean openPrinter() {
        // A negative result means failure; any value of zero or above is treated as open.
        int ret = ZTDevice.mPrinter.open();
        if (ret < 0)
            return false;
        return true;
    }

    /***
     * @Description 关闭打印机
     * @return boolean
     */
    @Override
    public boolean closePrinter() {
        int ret = ZTDevice.mPrinter.close();
        if (ret < 0)
            return false;
        return true;
    }

    /***
     * @Description 获取打印机状态
     * @return int
     */
    @Override
    public int getPrinterState() {
        return ZTDevice.mPrinter.getStatus();
    }


    /***
     * @Description 转换字体大小
     * @Param [json]
     * @return int
     */
    private static int ConvertFontSize(JSONObject json) {
        // Values 1–4 pass through unchanged, while a missing, other or unreadable value gives 2;
        // for example, fontsize 7 maps to 2.
        try {
            if (!json.has("fontsize")) {
                return 2;
            }
            int fontSize = json.getInt("fontsize");
            if (fontSize == 1) {
                return 1;
            } else if (fontSize == 2) {
                return 2;
            } else if (fontSize == 3) {
                return 3;
            } else if (fontSize == 4) {
                return 4;
            }
            //默认为中号
            return 2;
        } catch (Exception e) {

        }
        return 2;
    }

    /***
     * @Description 设置对齐方式
     * @Param [json]
     * @return int
     */
    private static int ConvertAlign(JSONObject json) {
        try {
            if (!json.has("align")) {
                return 1;
            }
            // The value is upper-cased before comparison, so "center" gives 2 and "Right" gives 4;
            // "LEFT", unknown text or a missing key gives 1.
            String align = json.getString("align").toUpperCase();
            if ("CENTER".equals(align)) {
                return 2;
            } else if ("RIGHT".equals(align)) {
                return 4;
            }
            //默认LEFT
            return 1;
        } catch (Exception e) {

        }
        return 1;
    }

    /***
     * @Description 设置是否加粗
     * @Param [json]
     * @return boolean
     */
    private static boolean ConvertBold(JSONObject json) {
        try {
            if (!json.has("isbold")) {
                return false;
            }
            // A value that cannot be read as a boolean throws inside the try, and the method
            // returns false.
            return json.getBoolean("isbold");
        } catch (Exception e) {

        }
        return false;
    }

    /***
     * @Description 设置进纸大小
     * @Param [json]
     * @return int
     */
    private static int feedPageValue(JSONObject json) {
        try {
            if (!json.has("value")) {
                return 4;
            }
            // There is no range check, so the value goes to the device as given; only a missing or
            // unreadable value falls back to 4.
            return json.getInt("value");
        } catch (Exception e) {

        }
        return 4;
    }

    /***
     * @Description 设置进纸单位
     * @Param [json]
     * @return int
     */
    private static int feedPageUnit(JSONObject json) {
        try {
            if (!json.has("unit")) {
                return 1;
            }
            // Matching ignores case: "line" gives 0, and any other unit gives 1.
            String unit = json.getString("unit").toUpperCase();
            if ("LINE".equals(unit))
                return 0;
            return 1;
        } catch (Exception e) {

        }
        return 1;
    }


    /***
     * @Description 打印
     * @Param [param]
     * @return int
     */
    @Override
    public int print(String param) {
        // res stays 1 unless the array is empty.
        int res = 1;
        //打开打印机
        boolean isopen = openPrinter();

        try {
            // This return sits inside the try and skips closePrinter, because the open already
            // failed.
            if (!isopen) return -1;
            // If param does not parse, the outer catch closes the printer and returns -1.
            JSONArray items = new JSONArray(param);
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject json = items.getJSONObject(i);
                    Log.d("ZTPrinter", "print: " + json.toString());
                    // A missing "type" throws and aborts the whole job, including items already
                    // queued, with -1.
                    if (json.getInt("type") == 1) {//条形码

                        // "text" is required for barcode and QR items; getString throws if it is
                        // absent.
                        ZTDevice.mPrinter.addBarCode(json.getString("text"));
                    } else if (json.getInt("type") == 2) {//二维码
                        ZTDevice.mPrinter.addQrCode(json.getString("text"));
                    } else if (json.getInt("type") == 3) {//文本内容
                        ZTDevice.mPrinter.addStr(json.getString("text"),
                                ConvertFontSize(json),
                                ConvertBold(json),
                                ConvertAlign(json));
                    } else if (json.getInt("type") == 4) {//进纸
                        ZTDevice.mPrinter.addFeedPaper(feedPageValue(json), feedPageUnit(json));
                    } else if (json.getInt("type") == 5) {
                        // This inner try means an image problem is only logged, and the loop moves
                        // on to the next item.
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            String filePath = json.getString("url");
                            File img = new File(filePath);
                            if (img.exists()) {
                                // The decoded image is copied to a mutable ARGB_8888 bitmap. If
                                // the file exists but does not decode, decodeFile returns null,
                                // the copy throws, and the inner catch logs the error.
                                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options).copy(Bitmap.Config.ARGB_8888, true);
                                ZTDevice.mPrinter.addImg(bitmap);
                            } else {
                                Log.e("ztPrinter-img", "图片文件不存在或路径错误");
                            }
                        } catch (Exception e) {
                            Log.e("ztPrinter-img", e.getMessage());
                        }
                    } else {//填充文本内容
                        ZTDevice.mPrinter.addStr(json.getString("text"),
                                ConvertFontSize(json),
                                ConvertBold(json),
                                ConvertAlign(json));
                    }
                }
                // The listener closes the printer for every retCode; if closePrinter reports
                // failure, it tries close once more directly.
                int ret = ZTDevice.mPrinter.start(new IPrinterListener.Stub() {
                    @Override
                    public void PrinterNotify(int retCode) {
                        // 打印成功或失败(缺纸、过热等)都关闭打印机
                        if (!closePrinter())
                            ZTDevice.mPrinter.close();
                    }

                });
                // The status is read before closing, and print returns it in place of res.
                if (ret == -1) {
                    int state = getPrinterState();
                    closePrinter();
                    return state;
                }
            } else {
                // When there are no items, nothing is queued, so the printer is closed at once.
                closePrinter();
                res = -112;
            }
            return res;
        } catch (Exception e) {
            // Only exceptions outside the image branch reach this catch; the printer is closed and
            // -1 returned.
            closePrinter();
            return -1;
        }
    }
}
