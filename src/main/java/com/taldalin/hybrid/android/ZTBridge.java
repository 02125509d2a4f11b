/*
 * Static entry points for web-page calls, each taking a WebView it never reads. The printer
 * methods reopen the printer and check its state on every call, then report the result as a JSON
 * object with code 200 or 500 and a message. read, sell and issue pass requests to the shared
 * cardAgent that initReader builds, and they parse its string reply as JSON. The memory-card
 * methods open ZTNativeReader and run one operation. After a successful open they always close it
 * in finally. Data and keys are passed in as hex strings, and the read methods return their bytes
 * hex-dumped.
 */
package com.taldalin.hybrid.android;

import android.webkit.WebView;

import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.ICardReader;
import com.taldalin.hybrid.pos.reader.ZTNativeReader;
import com.taldalin.hybrid.pos.ZTPrinter;
import com.taldalin.hybrid.util.HexDump;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ZTBridge extends NativeBaseMethod {
	/**
	 * Assigned at the start of initReader, so if loading the reader class fails after that, the
	 * agent still exists but no reader has been set on it.
	 */
	public static CardAgent cardAgent;
	
	public static JSONObject printStatus(WebView webView) throws JSONException {
		JSONObject jo = new JSONObject();
		boolean isopen = ZTPrinter.openPrinter();
		if (isopen) {
			int status = ZTPrinter.getPrinterState();
			// Low voltage and overheating still count as usable, so both report code 200.
			if (status == ZTPrinter.OK || 
				status == ZTPrinter.LOWVOL ||
				status == ZTPrinter.OVERHEAT) {
				jo.put("code", 200);
				jo.put("msg", "打印机正常");
			} else if (status == ZTPrinter.NO_PAPER) {
				jo.put("code", 500);
				jo.put("msg", "打印机缺纸");
			} else {
				jo.put("code", 500);
				jo.put("msg", "打印机状态未知");
			}
		} else {
			jo.put("code", 500);
			jo.put("msg", "启动打印机失败");
		}
		return jo;
	}
	
	public static JSONObject print(WebView webView, String data) throws JSONException {
		JSONObject jo = new JSONObject();
		boolean isopen = ZTPrinter.openPrinter();
		if (isopen) {
			int status = ZTPrinter.getPrinterState();
			if (status == ZTPrinter.OK || 
				status == ZTPrinter.LOWVOL ||
				status == ZTPrinter.OVERHEAT) {
				int ret = ZTPrinter.print(data);
				// Only a negative return counts as failure; any other value reports code 200 with
				// the same message as printStatus.
				if (ret < 0) {
					jo.put("code", 500);
					jo.put("msg", "打印失败");
				} else {
					jo.put("code", 200);
					jo.put("msg", "打印机正常");
				}
			} else if (status == ZTPrinter.NO_PAPER) {
				jo.put("code", 500);
				jo.put("msg", "打印机缺纸");
			} else {
				jo.put("code", 500);
				jo.put("msg", "打印机状态未知");
			}
		} else {
			jo.put("code", 500);
			jo.put("msg", "启动打印机失败");
		}
		return jo;
	}
	
	public static void initReader(Properties properties) {
		try {
			cardAgent = new CardAgent();
			cardAgent.setCloudUrl(properties.getProperty("clouduri"));
			// The reader property must name an ICardReader class that has a public no-argument
			// constructor; any failure here is printed and swallowed.
			ICardReader cardReader = (ICardReader) Class.forName(properties.getProperty("reader")).getConstructor().newInstance();
			cardAgent.setReader(cardReader);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject read(WebView webView) throws JSONException {
		// The agent's reply must be JSON text, otherwise a JSONException reaches the caller.
		String rep = cardAgent.read();
		return new JSONObject(rep);
	}
	
	public static JSONObject sell(WebView webView, String data) throws JSONException {
		// Malformed request text throws here, before the agent is called.
		JSONObject jo = new JSONObject(data);
		String rep = cardAgent.sell(jo);
		return new JSONObject(rep);
	}
	
	public static JSONObject issue(WebView webView, String data) throws JSONException {
		JSONObject jo = new JSONObject(data);
		String rep = cardAgent.issue(jo);
		return new JSONObject(rep);
	}
	
	
	public static int checkCardType(WebView webView) {
		// Unlike the other card methods, this one does not open or close the reader around its
		// call.
		return ZTNativeReader.getCardType();
	}
	
	public static JSONObject read4442(WebView webView, int offset, int len) throws JSONException {
		JSONObject jo = new JSONObject();
		boolean opened = ZTNativeReader.openReader();
		if (!opened) {
			jo.put("code", 500);
			// Returns before the try, so closeReader is skipped because the reader never opened.
			return jo;
		}
		try {
			// Code 200 is set first and replaced on failure, because put overwrites an existing
			// key.
			jo.put("code", 200);
			// The buffer is exactly len bytes, so len 4 at offset 32 reads four bytes; a negative
			// len throws inside the try and yields code 500.
			byte buf[] = new byte[len];
			boolean ret = ZTNativeReader.read4442(offset, buf.length, buf);
			if (!ret) {
				jo.put("code", 500);
			} else {
				jo.put("data", HexDump.dumpHexString(buf));
			}
		} catch(Exception e) {
			jo.put("code", 500);
		} finally {
			ZTNativeReader.closeReader();
		}
		return jo;
	}
	
	public static boolean write4442(WebView webView, int offset, int len, String data, String key) {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			// The result is computed before finally closes the reader, so the close never changes
			// the returned value.
			return ZTNativeReader.write4442(offset, len, HexDump.hexStringToByteArray(data), HexDump.hexStringToByteArray(key));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
	
	public static boolean changePass4442(WebView webView, String oldKey, String newKey) {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			return ZTNativeReader.change4442Pwd(HexDump.hexStringToByteArray(oldKey), HexDump.hexStringToByteArray(newKey));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
	
	public static JSONObject read24C02(WebView webView, int offset, int len) throws JSONException {
		JSONObject jo = new JSONObject();
		boolean opened = ZTNativeReader.openReader();
		if (!opened) {
			jo.put("code", 500);
			return jo;
		}
		try {
			jo.put("code", 200);
			byte buf[] = new byte[len];
			boolean ret = ZTNativeReader.read24C02(offset, buf.length, buf);
			if (!ret) {
				jo.put("code", 500);
			} else {
				jo.put("data", HexDump.dumpHexString(buf));
			}
		} catch(Exception e) {
			jo.put("code", 500);
		} finally {
			ZTNativeReader.closeReader();
		}
		return jo;
	}
	
	public static boolean write24C02(WebView webView, int offset, int len, String data) throws JSONException {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			return ZTNativeReader.write24C02(offset, len, HexDump.hexStringToByteArray(data));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
	
	public static JSONObject read102(WebView webView, int offset, int len, String key) throws JSONException {
		JSONObject jo = new JSONObject();
		boolean opened = ZTNativeReader.openReader();
		if (!opened) {
			jo.put("code", 500);
			return jo;
		}
		try {
			jo.put("code", 200);
			byte buf[] = new byte[len];
			// An empty key is passed as null, any other key is hex-decoded, and a null key string
			// throws inside the try and gives code 500.
			boolean ret = ZTNativeReader.read102(offset, buf.length, buf, key.length() == 0? null : HexDump.hexStringToByteArray(key));
			if (!ret) {
				jo.put("code", 500);
			} else {
				jo.put("data", HexDump.dumpHexString(buf));
			}
		} catch(Exception e) {
			jo.put("code", 500);
		} finally {
			ZTNativeReader.closeReader();
		}
		return jo;
	}
	
	public static boolean write102(WebView webView, int offset, int len, String data, String key) {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			// Unlike read102, an empty key is not turned into null here; it is always hex-decoded.
			return ZTNativeReader.write102(offset, len, HexDump.hexStringToByteArray(data), HexDump.hexStringToByteArray(key));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
	
	public static boolean changePass102(WebView webView, String oldKey, String newKey) {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			return ZTNativeReader.change102Pwd(HexDump.hexStringToByteArray(oldKey), HexDump.hexStringToByteArray(newKey));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
	
	public static JSONObject read1608(WebView webView, int block, int offset, int len, String key) throws JSONException {
		JSONObject jo = new JSONObject();
		boolean opened = ZTNativeReader.openReader();
		if (!opened) {
			jo.put("code", 500);
			return jo;
		}
		try {
			jo.put("code", 200);
			byte buf[] = new byte[len];
			// Here the key is always hex-decoded, with no empty-key case.
			boolean ret = ZTNativeReader.read1608(block, offset, buf.length, buf, HexDump.hexStringToByteArray(key));
			if (!ret) {
				jo.put("code", 500);
			} else {
				jo.put("data", HexDump.dumpHexString(buf));
			}
		} catch(Exception e) {
			jo.put("code", 500);
		} finally {
			ZTNativeReader.closeReader();
		}
		return jo;
	}
	
	public static boolean write1608(WebView webView, int block, int offset, int len, String data, String key) {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			return ZTNativeReader.write1608(block, offset, len, HexDump.hexStringToByteArray(data), HexDump.hexStringToByteArray(key));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
	
	public static boolean change1608Pwd(WebView webView, int block, String oldKey, String newKey) {
		boolean opened = ZTNativeReader.openReader();
		if (!opened) return false;
		try {
			return ZTNativeReader.change1608Pwd(block, HexDump.hexStringToByteArray(oldKey), HexDump.hexStringToByteArray(newKey));
		} finally {
			ZTNativeReader.closeReader();
		}
	}
}
