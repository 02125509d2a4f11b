/*
 * Brings up the terminal's card reader and printer when the activity is created, then builds the
 * card agent from the hybrid configuration. onCreate starts the device manager before it relaxes
 * the thread policy and configures ZTBridge. The reader and printer arrive later, through the
 * listener's connect event, and are stored in static fields. The Context is also static, so other
 * classes reach these devices without a reference to the activity.
 */
package com.taldalin.hybrid.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import com.taldalin.hybrid.android.ZTBridge;
import com.taldalin.hybrid.util.CommUtil;
import com.szzt.sdk.device.Device;
import com.szzt.sdk.device.DeviceManager;
import com.szzt.sdk.device.card.SmartCardReader;
import com.szzt.sdk.device.printer.Printer;

import java.util.Properties;

import org.json.JSONObject;

public class ZTActivity extends HybridActivity {
	private DeviceManager mDeviceManager;
	public static SmartCardReader nativeReader;
	public static Printer mPrinter;
	public static Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance of this activity overwrites the static context.
		context = this;
		initDevice();
		enableUIThread();
		// 按配置初始化卡云地址和读卡器
		JSONObject config = CommUtil.getHybridContext(this);
		Properties properties = new Properties();
		// optString gives an empty string for a missing key, so a missing setting never becomes
		// null; ZTBridge.initReader reads these two property names.
		properties.setProperty("clouduri", config.optString("cloud_url"));
		properties.setProperty("reader", config.optString("reader"));
		ZTBridge.initReader(properties);
	}
	
	private void enableUIThread() {
		// Only above GINGERBREAD is the policy replaced; permitAll turns off every thread-policy
		// check for the thread running onCreate, the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
	}

	/**
	 * Called asynchronously after start, so nativeReader and mPrinter stay null until event 0
	 * arrives.
	 */
	DeviceManager.DeviceManagerListener deviceManagerListener = new DeviceManager.DeviceManagerListener() {
		// 连接状态信息回调
		public int serviceEventNotify(int event) {
			// 0: service connected, 1: service disconnected
			if (event == 0) {
				// device type 3: smart card reader, 2: printer
				nativeReader = (SmartCardReader) mDeviceManager.getDeviceByType(3)[0];
				mPrinter = (Printer) mDeviceManager.getDeviceByType(2)[0];
				// A missing reader or printer gives the failure toast but leaves the other device
				// assigned.
				if (mPrinter == null || nativeReader == null) {
					Toast.makeText(ZTActivity.this, "设备连接失败 ", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ZTActivity.this, "设备已连接", Toast.LENGTH_SHORT).show();
				}

			} else if (event == 1) {
				Toast.makeText(ZTActivity.this, "设备断开连接", Toast.LENGTH_SHORT).show();
			}
			return 0;
		}

		@Override
		public int deviceEventNotify(Device device, int event) {
			return 0;
		}
	};

	/**
	 * 初始化设备
	 */
	private void initDevice() {
		// The instance is created and started with the listener defined above; the
		// getSystemManager result is discarded.
		mDeviceManager = DeviceManager.createInstance(this);
		mDeviceManager.start(deviceManagerListener);
		mDeviceManager.getSystemManager();
	}
}
