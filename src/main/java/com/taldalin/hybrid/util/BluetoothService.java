/*
 * Manages one SPP link at a time, acting either as server through start or as client through
 * connect. All shared state is touched only inside synchronized methods. The blocking accept and
 * connect calls run on their own threads and hand the socket to connected, which keeps it only if
 * the state has not moved on. Each state change is posted to the handler, so the handler's thread
 * sees the transitions in order.
 */
package com.taldalin.hybrid.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth SPP link to a printer. start listens for an incoming link, connect opens one
 * to a device on a thread of its own; each state change is sent to the handler as
 * MESSAGE_STATE_CHANGE with the new state in arg1.
 */
@SuppressLint("MissingPermission")
public class BluetoothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int MESSAGE_STATE_CHANGE = 1;

    /**
     * The same service UUID is used for listening and for connecting, so both ends must agree on
     * it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;
    private OutputStream mOut;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state, and arg2 is always -1.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    // 监听连接请求
    public synchronized void start() {
        // Closing first also ends any earlier accept thread, because its accept then throws and
        // the thread exits.
        closeAll();
        try {
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("BluetoothService", SPP_UUID);
        } catch (IOException e) {
            setState(STATE_NONE);
            return;
        }
        // The thread captures this socket rather than the field, so a later start cannot make it
        // accept on a newer socket.
        final BluetoothServerSocket server = mServerSocket;
        setState(STATE_LISTEN);
        new Thread(() -> {
            try {
                // If connect ran in the meantime, the state is no longer LISTEN, and connected
                // closes the accepted socket.
                connected(server.accept(), STATE_LISTEN);
            } catch (IOException e) {
                // closed by stop, connect or a finished connection
            }
        }).start();
    }

    // 连接设备
    public synchronized void connect(final BluetoothDevice device) {
        // The listening socket is kept open, so a failed connect can fall back to LISTEN.
        closeSocket();
        setState(STATE_CONNECTING);
        new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                // Discovery is cancelled first because a running scan slows connection attempts.
                mAdapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                connected(socket, STATE_CONNECTING);
            } catch (IOException e) {
                close(socket);
                synchronized (BluetoothService.this) {
                    // The state is reset only if nothing else changed it, so a stop or a newer
                    // connect issued during the attempt is not overwritten.
                    if (mState == STATE_CONNECTING) {
                        setState(mServerSocket != null ? STATE_LISTEN : STATE_NONE);
                    }
                }
            }
        }).start();
    }

    // Keeps the socket only while the service is still in the state that opened it.
    private synchronized void connected(BluetoothSocket socket, int fromState) throws IOException {
        if (mState != fromState) {
            close(socket);
            return;
        }
        // Once connected, the server socket is closed, so after a disconnect start must be called
        // again to listen.
        closeServer();
        mSocket = socket;
        mOut = socket.getOutputStream();
        setState(STATE_CONNECTED);
    }

    // 发送数据；发送失败即视为连接断开
    public synchronized void write(byte[] data) {
        if (mState != STATE_CONNECTED) {
            return;
        }
        try {
            mOut.write(data);
            mOut.flush();
        } catch (IOException e) {
            // A failed write closes the link and drops to NONE rather than LISTEN, because the
            // server socket was already closed when the link opened.
            closeSocket();
            setState(STATE_NONE);
        }
    }

    public synchronized void stop() {
        closeAll();
        setState(STATE_NONE);
    }

    private void closeAll() {
        closeServer();
        closeSocket();
    }

    private void closeServer() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                // already closed
            }
            mServerSocket = null;
        }
    }

    private void closeSocket() {
        close(mSocket);
        mSocket = null;
        mOut = null;
    }

    private static void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
