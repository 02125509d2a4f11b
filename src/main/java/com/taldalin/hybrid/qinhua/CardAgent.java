/*
 * Runs one card read or card issue against a bonded reader on a background thread, under a spinner
 * that cannot be cancelled. doInBackground connects by device name, checks whether the card is a
 * contact or RF type, and passes the reader to Card for the chosen action. Results and failures
 * both go through publishProgress. A Card updates cardNo and gasMoney and calls back into the web
 * page, while a null element shows the collected msg as a toast. The task holds its own
 * BluetoothActivity, whose construction also switches Bluetooth on.
 */
package com.taldalin.hybrid.qinhua;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import blesps.BluetoothUtils;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.util.CommUtil;

import java.util.Set;

import org.json.JSONObject;

public class CardAgent extends AsyncTask<Object, Object, Boolean> {
	private ProgressDialog pd;
	public Context context;
	public String deviceName;
	private String msg="";
	private int action;
	/**
	 * This is a separate instance: the reader connection lives in its mBluetoothUtils, and read
	 * results are written to its observables.
	 */
	private BluetoothActivity bt=new BluetoothActivity();
	
	public static final int READ_CARD=1;
	public static final int MAKE_CARD=2;
	public CardAgent(Context context,int action,String deviceName){
		this.context=context;
		this.action=action;
		this.deviceName=deviceName;
		bt.mBluetoothUtils = new BluetoothUtils();
		bt.mBluetoothUtils.initialize(this.context, handler);
	}
	
	/**
	 * Field initializers run before the constructor body, so this handler already exists when
	 * initialize receives it.
	 */
	private Handler handler = new Handler() {
	};
	
	@Override
	protected Boolean doInBackground(Object... params) {
		// A one-element array holding null. Passed as the varargs array, it makes objs[0] null in
		// onProgressUpdate, which is the signal to show msg.
		Object[] objs={null};
		int ret = this.connect(deviceName);
		// connect returns -1 when no bonded device matches or when Connect throws. A return of 0
		// or 1 from Connect counts as a usable link.
		if (ret != 0 && ret != 1) {
			msg = msg + "连接设备:"+deviceName+"失败\n";
			publishProgress(objs);
			return false;
		}
		// Set only after power-on succeeds, so the catch block powers the card off only when it
		// was powered on.
		boolean powered = false;
		try {
			ret = bt.mBluetoothUtils.IsCardTyRW();
			if (ret == 12) { //接触卡
				ret = bt.mBluetoothUtils.CardTyRW(0);
				if (ret != 0) {
					msg = msg + "选卡失败\n";
					publishProgress(objs);
					return false;
				}
				ret = bt.mBluetoothUtils.power_onRW();
				if (ret != 0) {
					msg = msg + "上电失败\n";
					publishProgress(objs);
					return false;
				}
				powered = true;
				byte[] rbuf = bt.mBluetoothUtils.rd_datRW(0, 0, 22);
				if(action==READ_CARD){
					Card c=new Card(bt);
					Object ca = c.read102(rbuf);
					publishProgress(ca);
				}else if(action==MAKE_CARD){
					Card c=new Card(bt);
					Object ca = c.makeCard(rbuf,params);
					publishProgress(ca);
				}
				// A failed power-off is only recorded in msg and does not change the true result.
				ret = bt.mBluetoothUtils.power_offRW();
				if (ret != 0) {msg = msg + "下电失败\n";}
			}else if (ret == 13) { //射频卡
				bt.mBluetoothUtils.onwrite("011819");
				if(action==READ_CARD){
					Card c=new Card(bt);
					Object ca = c.readRF();
					publishProgress(ca);
				}else if(action==MAKE_CARD){
					msg = msg + "暂不支持射频卡\n";
					publishProgress(objs);
					return false;
				}
			}else { //未知卡
				msg = msg + "未知卡\n";
				publishProgress(objs);
				return false;
			}
		} catch (Exception ex) {
			msg = msg + ex.getMessage();
			if (powered) { bt.mBluetoothUtils.power_offRW(); }
			publishProgress(objs);
			return false;
		} finally {
			// Runs on every exit from the try block, including the early returns.
			bt.mBluetoothUtils.checkGattConnected();
		}
		return true;
	}
	
	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在进行卡操作，请耐心等候。。。。。。");
        pd.setCancelable(false);
        pd.show();
	}
	
	@Override
	protected void onProgressUpdate(Object... objs) {
		System.out.println("--------objs----"+objs.length);
		super.onProgressUpdate(objs);
		if (objs[0] == null) {
			 Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			 return;
		}
		//立即输出卡号信息
		Card v=(Card)objs[0];
		System.out.println("card.cardNo------"+v.cardNo);
		System.out.println("card.surplusGM----"+v.surplusGM);
		bt.cardNo.set(v.cardNo);
		bt.gasMoney.set(v.surplusGM);
		// JSONObject.quote wraps the number in escaped double quotes, so cardNo 1234 yields
		// javascript:HostApp.__callback__("1234"); this runs on the UI thread.
		CommUtil.evaluateJavascript(HybridActivity.mWebView,String.format("javascript:HostApp.__callback__(%s);", JSONObject.quote(v.cardNo)));
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The dialog closes whatever the result.
		try { pd.dismiss(); } catch (Exception ex) {}
	}

	/**
	 * Matches the exact name among bonded devices, and the first match wins. A reason is appended
	 * to msg before each -1.
	 */
	private int connect(String dn) {
		BluetoothDevice dev = null;

		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> mDevices = mBtAdapter.getBondedDevices();

		for (BluetoothDevice devPair : mDevices) {
			if (dn.equals(devPair.getName())) {
				dev = devPair;
				break;
			}
		}
		if (dev == null) {
			msg = msg + "请确认蓝牙打开并与读卡器已经配对。\n";
			return -1;
		}
		try {
			int ret = bt.mBluetoothUtils.Connect(dev);
			return ret;
		} catch (Exception ex) {
			msg = msg + "连接蓝牙失败！\n";
		}
		return -1;
	}
}
