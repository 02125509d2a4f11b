/*
 * Backs a bound view that reads and issues cards through a paired Bluetooth reader, and that looks
 * up a card's sales history on a server. Constructing it switches Bluetooth on and fills devices
 * with bonded reader names. The card commands take a device name from their last argument and hand
 * the work to a CardAgent task. SearchByICCardNo fetches the record for the current cardNo over
 * HTTP and fills bz, repairDate and the sellgases table. The observables are public so the binding
 * layer can read and update them.
 */
package com.taldalin.hybrid.qinhua;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.StrictMode;
import android.view.View;

import blesps.BluetoothUtils;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothActivity {
	public StringObservable cardNo=new StringObservable("");
	public StringObservable cardPurpose=new StringObservable("");
	public StringObservable gasMoney=new StringObservable("");
	public StringObservable syGasMoney=new StringObservable("");
	public StringObservable zyGasMoney=new StringObservable("");
	public StringObservable zgGasMoney=new StringObservable("");
	public StringObservable gqCount=new StringObservable("123456");
	public StringObservable wyq=new StringObservable("RMT_Reader");
	public StringObservable firstClose=new StringObservable("");
	public StringObservable secondClose=new StringObservable("");
	public BooleanObservable isHK=new BooleanObservable(false);
	public BooleanObservable isSB=new BooleanObservable(false);
	
	public StringObservable ybDate=new StringObservable("");
	public StringObservable ybTime=new StringObservable("");
	public StringObservable kfTime=new StringObservable("");
	public StringObservable gfTime=new StringObservable("");
	public StringObservable mcGas=new StringObservable("");
	public StringObservable bz=new StringObservable("");
	public StringObservable repairDate=new StringObservable("");
	
	/**
	 * Sales table shown in the view; after a successful search, index 0 holds the totals row and
	 * the records follow in server order.
	 */
	public ArrayListObservable<SellgasRowModel> sellgases = new ArrayListObservable<SellgasRowModel>(SellgasRowModel.class);
	
	/**
	 * Names of bonded devices. Names starting with "RMT" (any case) come first, in bonded order;
	 * devices without a name are left out.
	 */
	public JSONArray devices=new JSONArray();
	public BluetoothUtils mBluetoothUtils = null;
	public Context context=null;
	
	/**
	 * Raw sellgases array from the last search response.
	 */
	private JSONArray sellgasList=new JSONArray();
	private int what=-1;
	private String strResult="";
	
	/**
	 * Creating an instance has side effects: a relaxed thread policy for the current thread,
	 * Bluetooth switched on and devices rebuilt. A JSONException from the name scan is only
	 * printed, which can leave devices partly filled.
	 */
	public BluetoothActivity(){
		//解决android.os.NetworkOnMainThreadException 问题
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		//启动蓝牙
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.enable();
        
        //获得设备名称
        try {
			getDeviceNames();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getDeviceNames() throws JSONException{
		System.out.println("获取设备-----------");
		// Starts a fresh array so repeated calls do not append duplicates.
		devices=new JSONArray();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
        	mBluetoothAdapter.enable();
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Non-RMT names are held here and appended after the loop, which keeps RMT readers at the
        // front.
        JSONArray others=new JSONArray();
        for (BluetoothDevice aDevice : pairedDevices) {
        	String name=aDevice.getName();
        	if (name == null) continue;
            if(name.toUpperCase().startsWith("RMT")){
            	devices.put(name);
    		}else{
    			others.put(name);
	   		}
        }
        for (int i=0;i<others.length();i++) {
        	devices.put(others.get(i));
        }
	}

	public Command CmdReadCard = new Command() {
	    public void Invoke(View view, Object... arg1) {
	    	System.out.println("arg1.length----------"+arg1.length);
	    	// The last argument must be a JSONObject with a deviceName key. arg1[0] is handed to
	    	// the task, but a read-card run does not use its parameters.
	    	JSONObject object=(JSONObject)arg1[arg1.length-1];
	    	sellgases.clear();
	    	CardAgent ca=null;
	    	try {
	    		System.out.println("object.get(deviceName)---------"+object.get("deviceName"));
				ca=new CardAgent(context,CardAgent.READ_CARD,object.getString("deviceName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	ca.execute(arg1[0]);
	    }
    };
    
    public Command CmdMakeCard = new Command() {
	    public void Invoke(View view, Object... arg1) {
	    	try {
	    		JSONObject object=(JSONObject)arg1[arg1.length-1];
		    	String cardType=object.getString("cardType");
		    	// Each recognised cardType maps to a fixed three-string parameter set, which the
		    	// task forwards to Card.makeCard. The names are compared exactly, so their
		    	// spelling must match.
		    	Object[] ss=null;
		    	if(cardType.equals("秦港")){
		    		ss=new Object[]{"55","4840","02"};
		    	}
		    	if(cardType.equals("赛福")){
		    		ss=new Object[]{"57","5101","06"};
		    	}
		    	if(cardType.equals("民业无线")){
		    		ss=new Object[]{"57","5101","08"};
		    	}
		    	if(cardType.equals("工业无线")){
		    		ss=new Object[]{"57","6080","09"};
		    	}
		    	CardAgent ca=new CardAgent(context,CardAgent.MAKE_CARD,object.getString("deviceName"));
				ca.execute(ss);
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
    };
    
    public Command SearchByICCardNo=new Command(){
    	public void Invoke(View view, Object... arg1) {
    		String secret = null;
			try {
				// URLEncoder encodes spaces as '+', which a URL path does not read as a space, so
				// they are rewritten to %20. For example, "12 34" becomes "12+34" and then
				// "12%2034".
				secret = URLEncoder.encode(cardNo.get(), "UTF8").replace("+", "%20");
				String url=Vault.IIS_URL+"newgas/"+secret;
                HttpGet getMethod = new HttpGet(url);
                HttpClient httpClient = Util.getTimeoutHttpClient();
                HttpResponse response = httpClient.execute(getMethod);

                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    strResult = EntityUtils.toString(response.getEntity(), "UTF8");
                    JSONObject jobject = new JSONObject(strResult);
                    System.out.println("查询信息完成----"+jobject.toString());
                    // A body without CARD_ID means no matching card, and the bound fields then
                    // keep their previous values.
                    if(jobject.has("CARD_ID")){
                    	bz.set(jobject.get("BZ").toString());
                    	// A JSON null becomes the text "null" through toString, so that case is
                    	// treated like a missing key and clears the field.
                    	if(jobject.has("REPAIR_DATE") && !"null".equals(jobject.get("REPAIR_DATE").toString())){
                    		repairDate.set(jobject.get("REPAIR_DATE").toString());
                    	}else{
                    		repairDate.set("");
                    	}
                    	sellgases.clear();
                    	// The totals row uses the date column for its label. It is inserted at
                    	// index 0 after the loop, once both sums are known.
                    	SellgasRowModel totalRow=new SellgasRowModel();
                    	totalRow.OPERATE_DATE.set("合计");
                    	double gas=0,money=0;
                    	sellgasList=(JSONArray)jobject.get("sellgases");
                    	for(int j=0;j<sellgasList.length();j++){
		    				JSONObject jb = sellgasList.getJSONObject(j);
		    				SellgasRowModel srm=new SellgasRowModel();
		    				srm.CARD_ID.set(jb.getString("CARD_ID"));
		    				srm.OPERATE_DATE.set(jb.getString("OPERATE_DATE"));
		    				srm.SELLGAS_GAS.set(jb.get("SELLGAS_GAS").toString());
		    				srm.MONEY.set(jb.get("MONEY").toString());
		    				sellgases.add(srm);
		    				// The sums use the numeric values, while the cells keep the server's
		    				// text form.
		    				gas=gas+jb.getDouble("SELLGAS_GAS");
		    				money=money+jb.getDouble("MONEY");
		    			}
                    	// The sums are rounded to two decimals for display, e.g. 10.5 + 20 gives
                    	// "30.50".
                    	totalRow.SELLGAS_GAS.set(String.format("%.2f", gas));
                    	totalRow.MONEY.set(String.format("%.2f", money));
                    	sellgases.add(0, totalRow);
                    	what=0;
    	    		}else{
    	    			System.out.println("无此用户信息。");
    	    		}
                }else{
                	System.out.println("无此用户信息。");
                }
            } catch (Exception e) {
            	// Network errors, non-JSON bodies and missing keys all end here and only print a
            	// message.
            	System.out.println("请检查网络或者与管理员联系。");
            }
    	}
    };
}
