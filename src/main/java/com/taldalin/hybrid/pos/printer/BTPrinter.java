/*
 * Prints receipts on a bonded Bluetooth printer through BluetoothService by writing raw command
 * bytes. print first makes sure the adapter is on via openPrinter. If the service is not already
 * connected, it starts the service and tries the bonded devices in turn, polling getPrinterState
 * every 200 ms while an attempt is in progress. Once connected, it turns each JSON item into bytes
 * and writes them, checking the connection before every item. Results are 1 on success, -12 when
 * Bluetooth or the connection is unavailable, and -11 when anything throws; the connection stays
 * up after print until closePrinter stops the service.
 */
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

@SuppressLint("NewApi")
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

    /**
     * Returns the low byte of source: 0 to 7 map to themselves and any other value takes Java's
     * narrowing cast, so 2 gives 0x02 and 300 gives 44 (300 minus 256).
     */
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
        // Asks the adapter to switch on and does not wait here; the loop below polls for the
        // outcome.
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
        // The state is read again after the loop, so a switch-on during the last sleep still
        // counts.
        return mBtAdapter.isEnabled();
    }

    /**
     * Gives null when no adapter was found.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        return mBtAdapter != null ? mBtAdapter.getBondedDevices() : null;
    }

    /**
     * print learns the outcome only by polling getPrinterState.
     */
    public void connect(BluetoothDevice device) {
        mService.connect(device);
    }

    @Override
    public int getPrinterState() {
        // Any exception from the service is swallowed and reported as STATE_NONE, which print
        // treats as not connected.
        int state = BluetoothService.STATE_NONE;
        try {
            state = mService.getState();
        } catch (Exception e) {


        }

        return state;
    }

    @Override
    public int print(String param) {


        //开启蓝牙
        if (!openPrinter()) {
            return -12;
        }


        // Bonded devices are tried in the set's iteration order, and the first one to connect is
        // kept.
        Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();

        try {
            // 状态 3 为已连接，2 为连接中
            if (getPrinterState() != BluetoothService.STATE_CONNECTED) {
                // Reached only when not connected, so a connection left open by an earlier print
                // is reused without restarting the service.
                mService.start();

                //依次连接已配对设备
                for (BluetoothDevice device : devices) {
                    Log.d("BTPrint", "print: " + device.getName() + device.getAddress());

                    // Waits out an attempt on a previous device before deciding on this one; once
                    // a device is connected, the later devices get no connect call.
                    while (true) {
                        int state = getPrinterState();
                        if (state != BluetoothService.STATE_CONNECTING) {
                            // 已连上前一台设备时不再连接后面的设备
                            if (state != BluetoothService.STATE_CONNECTED) connect(device);
                            break;
                        } else {
                            Thread.sleep(200);
                        }
                    }
                }
            }
            // Waits for the last attempt to finish, so the check below sees its final outcome.
            while (true) {
                int connectState = getPrinterState();
                if (connectState == BluetoothService.STATE_CONNECTING) {
                    Thread.sleep(200);
                } else {
                    break;
                }
            }
            if (getPrinterState() != BluetoothService.STATE_CONNECTED) {
                return -12;
            }
            //发送打印数据

            JSONArray items = new JSONArray(param);
            if (items.length() > 0) {
                byte[] atmp = {};
                for (int i = 0; i < items.length(); i++) {
                    // Checked before each item, so a drop partway through returns -12 with the
                    // earlier items already sent.
                    if (getPrinterState() != BluetoothService.STATE_CONNECTED) {
                        return -12;
                    }
                    JSONObject json = items.getJSONObject(i);
                    // Every item is preceded by this three-byte command whatever its type, and an
                    // item of unknown type gets only this.
                    mService.write(new byte[]{(byte) 0x1B, (byte) 0x4D, BTPrinter.translate(2)});

                    if (json.getInt("type") == 1) {
                        mService.write(json.getString("text").getBytes(""));
                        mService.write(new byte[]{});

                    } else if (json.getInt("type") == 2) {
                        // Version 1, EC 1 and zoomY 8 lie inside the ranges getBarCommand accepts.
                        byte[] qrCodeBytes = BTPrinter.getBarCommand(json.getString("text"), 1, 1, 8);
                        mService.write(qrCodeBytes);
                        mService.write(new byte[]{});

                    } else if (json.getInt("type") == 3) {
                        String line = json.getString("text") + "\n";
                        mService.write(line.getBytes(""));
                    } else if (json.getInt("type") == 4) {
                        String unit = json.getString("unit");
                        if (unit.equals("pixel")) {
                            // The value is cast to char and then narrowed by translate, so only
                            // its low byte is sent: 300 becomes 44.
                            char feedDots = (char) json.getInt("value");
                            mService.write(new byte[]{(byte) 0x1B, (byte) 0x4a, translate(feedDots)});
                        } else if (unit.equals("line")) {
                            char feedLines = (char) json.getInt("value");
                            mService.write(new byte[]{(byte) 0x1B, (byte) 0x64, translate(feedLines)});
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
                        // A file that cannot be decoded makes decodeFile return null, so the copy
                        // call throws and the job ends with -11.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        String filePath = json.getString("url");
                        // A mutable ARGB_8888 copy is what goes on to Other.createAppIconText and
                        // then to POS_PrintBMP with width 384.
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options).copy(Bitmap.Config.ARGB_8888, true);
                        Other.createAppIconText(bitmap, "", 25f, true, 200);
                        mService.write(PrintPicture.POS_PrintBMP(bitmap, 384, 0));
                    }
                }
                mService.write(atmp);

            }
            // Waits 200 ms after the last write before reporting success.
            Thread.sleep(200);
            return 1;
        } catch (Exception e) {

            // Any exception, an interrupted sleep included, maps to -11.
            return -11;
        }
    }

    @Override
    public boolean closePrinter() {

        // Stopping the service means the next print has to connect again; it always returns true.
        if (mService != null) mService.stop();
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        return true;
    }

    /**
     * Builds the command as two header bytes, version, EC, zoomY, a two-byte little-endian data
     * length, then the data, and gives null for version outside 0 to 19, EC outside 0 to 3 or
     * zoomY outside 1 to 8. For 300 content bytes the array is 307 long with length bytes 0x2C and
     * 0x01; lengths above 65535 keep only their low 16 bits.
     */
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
