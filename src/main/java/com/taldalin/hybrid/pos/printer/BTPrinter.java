package com.taldalin.hybrid.pos.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.util.BluetoothService;
import com.taldalin.hybrid.util.command.PrintPicture;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import zj.com.customize.sdk.Other;

@SuppressLint("NewAPI")
public class BTPrinter implements AfPrinter {
    public String bluePrefix;
    private BluetoothAdapter mBtAdapter;
    private BluetoothService mService;
    private ArrayList<BluetoothDevice> deviceArrayList = new ArrayList<>();
    @SuppressLint("HandlerLeak")
    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message
                                          msg) {

        }
    };
    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            String name = bluetoothDevice.getName();
            Log.d("BTPrint", "onLeScan: name = " + name + ", address = " + bluetoothDevice.getAddress());
            if (name != null && name.contains("") && !name.contains(" ")
                    && !deviceArrayList.contains(bluetoothDevice)) {
                deviceArrayList.add(bluetoothDevice);
            }
        }
    };

    public static byte translate(int source) {
        byte rt = 0x00;
        switch (source) {
            case 0:
                rt = 0x00;
                break;
            case 1:
                rt = 0x01;
                break;
            case 2:
                rt = 0x02;
                break;
            case 3:
                rt = 0x03;
                break;
            case 4:
                rt = 0x04;
                break;
            case 5:
                rt = 0x05;
                break;
            case 6:
                rt = 0x06;
                break;
            case 7:
                rt = 0x07;
                break;
            default:
                rt = (byte) source;
        }
        return rt;
    }

    public BTPrinter() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mService = new BluetoothService(PreludeActivity.context, mHandler);


    }


    @Override
    public boolean openPrinter() {
        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }
        // 最多等 10 秒; 用户拒绝或开启失败时蓝牙一直是关的
        for (int i = 0; i < 10; i++) {
            if (mBtAdapter.isEnabled()) {
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mBtAdapter.isEnabled();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return mBtAdapter != null ? mBtAdapter.getBondedDevices() : null;
    }

    public void connect(BluetoothDevice device) {
        mService.connect(device);
    }

    @Override
    public int getPrinterState() {
        int state = 0;
        try {
            state = mService.getState();
        } catch (Exception e) {


        }

        return state;
    }

    @Override
    public int print(String param) {

        int res = 1;

        //开启蓝牙
        if (!openPrinter()) {
            return -12;
        }


        Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();

        try {
            // 状态 3 为已连接，2 为连接中
            if (getPrinterState() != 3) {
                mService.start();

                //依次连接已配对设备
                for (BluetoothDevice device : devices) {
                    Log.d("BTPrint", "print: " + device.getName() + device.getAddress());

                    while (true) {
                        int state = getPrinterState();
                        if (state != 2) {
                            // 已连上前一台设备时不再连接后面的设备
                            if (state != 3) connect(device);
                            break;
                        } else {
                            Thread.sleep(200);
                        }
                    }
                }
            }
            while (true) {
                int connectState = getPrinterState();
                if (connectState == 2) {
                    Thread.sleep(200);
                } else {
                    break;
                }
            }
            if (getPrinterState() != 3) {
                return -12;
            }
            //发送打印数据

            JSONArray arry = new JSONArray(param);
            if (arry.length() > 0) {
                byte[] atmp = {};
                for (int i = 0; i < arry.length(); i++) {
                    if (getPrinterState() != 3) {
                        return -12;
                    }
                    JSONObject json = arry.getJSONObject(i);
                    mService.write(new byte[]{(byte) 0x1B, (byte) 0x4D, BTPrinter.translate(2)});

                    if (json.getInt("type") == 1) {
                        mService.write(json.getString("text").getBytes(""));
                        mService.write(new byte[]{});

                    } else if (json.getInt("type") == 2) {
                        byte[] QRCodeBytes = BTPrinter.getBarCommand(json.getString("text"), 1, 1, 8);
                        mService.write(QRCodeBytes);
                        mService.write(new byte[]{});

                    } else if (json.getInt("type") == 3) {
                        String mssssg = json.getString("text") + "\n";
                        mService.write(mssssg.getBytes(""));
                    } else if (json.getInt("type") == 4) {
                        String uint = json.getString("unit");
                        if (uint.equals("pixel")) {
                            char p_l = (char) json.getInt("value");
                            mService.write(new byte[]{(byte) 0x1B, (byte) 0x4a, translate(p_l)});
                        } else if (uint.equals("line")) {
                            char p_l_2 = (char) json.getInt("value");
                            mService.write(new byte[]{(byte) 0x1B, (byte) 0x64, translate(p_l_2)});
                        }
                    } else if (json.getInt("type") == 5) {

                        if (json.has("align")) {
                            String align = json.getString("align");
                            if (align.equals("center")) {
                                mService.write(new byte[]{});
                            } else if (align.equals("left")) {
                                mService.write(new byte[]{});
                            } else if (align.equals("right")) {
                                mService.write(new byte[]{});
                            }
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        String filePath = json.getString("url");
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options).copy(Bitmap.Config.ARGB_8888, true);
                        Other.createAppIconText(bitmap, "", 25f, true, 200);
                        mService.write(PrintPicture.POS_PrintBMP(bitmap, 384, 0));
                    }
                }
                mService.write(atmp);

            }
            Thread.sleep(200);
            return res;
        } catch (Exception e) {

            return -11;
        }
    }

    @Override
    public boolean closePrinter() {

        if (mService != null) mService.stop();
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        return true;
    }

    public static byte[] getBarCommand(String barcodeContent, int version, int EC, int zoomY) {
        if (version < 0 | version > 19 | EC < 0 | EC > 3 | zoomY < 1 | zoomY > 8) {
            return null;
        }
        byte[] temp = null;
        try {
            temp = barcodeContent.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        byte[] command = new byte[7 + temp.length];
        command[0] = 0x1b;
        command[1] = 0x5a;
        command[2] = (byte) version;
        command[3] = (byte) EC;
        command[4] = (byte) zoomY;
        command[5] = (byte) (temp.length & 0xff);
        command[6] = (byte) ((temp.length & 0xff00) >> 8);

        System.arraycopy(temp, 0, command, 7, temp.length);
        return command;
    }

}
