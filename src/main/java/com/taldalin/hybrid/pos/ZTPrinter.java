/*
 * Builds and runs a print job on ZTActivity.mPrinter from a JSON array string, where each
 * element's "type" picks a barcode, QR code, text line, paper feed or a fixed bundled image, and
 * any other type prints as text. Private helpers turn optional JSON fields into device codes and
 * fall back to defaults when a field is missing or unreadable. print queues every element and then
 * starts the job. After start it closes the printer, but it never opens it.
 */
package com.taldalin.hybrid.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.activity.ZTActivity;
import com.szzt.sdk.device.aidl.IPrinterListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZTPrinter {

	public static int OK = 1;	
	public static int NO_PAPER = 0;	
	public static int OVERHEAT = 3;
	public static int LOWVOL = 4;
	
	//开启
	public static boolean openPrinter(){
		
		// A negative code means failure, and zero or any positive code counts as success.
		int ret = ZTActivity.mPrinter.open();
		if (ret < 0) {
			return false;
		}else {
			return true;
		}
    }
	
	//关闭
	public static boolean closePrinter(){
		int ret = ZTActivity.mPrinter.close();
		if (ret < 0) {
			return false;
		}else {
			return true;
		}
    }
	
	//获取打印机状态
	public static int getPrinterState(){
		return ZTActivity.mPrinter.getStatus();
	}
	
	//fontsize转换
	private static int ConvertFontSize(JSONObject json) {
		// Values 0–4 pass through unchanged. A missing field, an out-of-range value such as 7, or
		// a non-integer value gives 2.
		try {
			if (!json.has("fontsize")) {
				return 2;
			}
			int fontSize = json.getInt("fontsize");
			if (fontSize == 0) {
				return 0;
			} else if (fontSize == 1) {
				return 1;
			} else if (fontSize == 2) {
				return 2;
			} else if (fontSize == 3) {
				return 3;
			} else if (fontSize == 4) {
				return 4;
			} else {
				return 2;
			}
		} catch (Exception e) {
			return 2;
		}
	}

	private static int ConvertAlign(JSONObject json) {
		try {
			if (!json.has("align")) {
				return 1;
			}
			// Matching ignores case, so "center" gives 2 and "Right" gives 4. Anything else,
			// including "LEFT", gives 1.
			String align = json.getString("align").toUpperCase();
			if ("CENTER".equals(align)) {
				return 2;
			} else if ("RIGHT".equals(align)) {
				return 4;
			} else {
				return 1;
			}
		} catch (Exception e) {
			return 1;
		}
	}

	private static boolean ConvertBold(JSONObject json) {
		try {
			if (!json.has("isbold")) {
				return false;
			}
			// A value that cannot be read as a boolean falls to the catch and prints non-bold.
			return json.getBoolean("isbold");
		} catch (Exception e) {
			return false;
		}
	}

	private static int feedPageValue(JSONObject json) {
		try {
			if (!json.has("value")) {
				return 4;
			}
			return json.getInt("value");
		} catch (Exception e) {
			return 4;
		}
	}

	private static int feedPageUnit(JSONObject json) {
		try {
			if (!json.has("unit")) {
				return 1;
			}
			// "line" in any case selects unit 0, and any other string selects 1.
			String unit = json.getString("unit").toUpperCase();
			if ("LINE".equals(unit)) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
			return 1;
		}
	}
	
	//开始打印
	public static int print(String param){
		
		// The result is -3 for an empty array and -2 for any parse or device exception. Otherwise
		// it is whatever start returns.
		int res = -1;
		try {
			JSONArray items = new JSONArray(param);
			if (items.length() > 0) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject json = items.getJSONObject(i);
					// Every element needs an integer "type". Without one, getInt throws and the
					// job ends with -2 before start is called.
					if (json.getInt("type") == 1) {
						ZTActivity.mPrinter.addBarCode(json.getString("text"));
					} else if (json.getInt("type") == 2) {
						ZTActivity.mPrinter.addQrCode(json.getString("text"));
					} else if (json.getInt("type") == 3) {
						ZTActivity.mPrinter.addStr(json.getString("text"),
								ConvertFontSize(json), ConvertBold(json),
								ConvertAlign(json));
					} else if (json.getInt("type") == 4) {
						ZTActivity.mPrinter.addFeedPaper(feedPageValue(json),feedPageUnit(json));
					} else if (json.getInt("type") == 5) {
						// The "text" field is not read here; type 5 always prints the same bundled
						// drawable.
						Bitmap bmp = BitmapFactory.decodeResource(ZTActivity.context.getResources(), R.drawable.jcmq_gzh);
						ZTActivity.mPrinter.addImg(bmp);
					} else {
						// Unknown types, e.g. 9, print as text with the same font, bold and
						// alignment rules as type 3.
						ZTActivity.mPrinter.addStr(json.getString("text"),
								ConvertFontSize(json), ConvertBold(json),
								ConvertAlign(json));
					}

				}
				// The listener ignores notifications, so res reflects only start's immediate
				// return.
				res = ZTActivity.mPrinter.start(new IPrinterListener.Stub() {
							@Override
							public void PrinterNotify(int retCode)
									throws RemoteException {
							}
						});
				// If closePrinter reports failure, close is called once more and its result is
				// discarded.
				if (!closePrinter()) {
					ZTActivity.mPrinter.close();
				}
			} else {
				res = -3;
			}
		} catch (Exception e) {
			res = -2;
		}
		return res;
	}
}
