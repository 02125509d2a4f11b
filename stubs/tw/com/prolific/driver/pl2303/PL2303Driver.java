/*
 * Stand-in for Prolific's PL2303 USB-serial driver (tw.com.prolific.driver.pl2303.PL2303Driver):
 * finds a PL2303 adapter (vendor 0x067B, product 0x2303) among the USB devices the system's
 * UsbManager lists, asks for permission to use it, and opens it as a serial port at a baud rate.
 * On the line sits the EsLink memory-card reader, emulated here with the memorycard.MemoryCard a
 * test or run puts in `card` (null: none). It answers each frame written (a command letter, a
 * 2-byte address, a 2-byte length, then data) with a status byte (0 done, 1 refused) and data:
 * T the card's type (2 bytes: 4442, 102, 2402), O power the card on, C power it off, V verify the
 * data as password, R read length bytes at address, W write the data at address, P change the
 * password to the data. The card commands need the card powered on.
 */
package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import memorycard.MemoryCard;

/**
 * Never opens a USB connection to the adapter, unlike the real Prolific driver, which moves the
 * bytes over USB. Instead, write hands each frame to answer and keeps the status byte and data in
 * reply for read. Card power is held in the static field powered, so every driver instance shares
 * it.
 */
public class PL2303Driver {

    public enum BaudRate {
        B9600
    }

    private final UsbManager manager;
    private final Context context;
    private final String permissionAction;
    private UsbDevice device;
    private BaudRate baudRate;
    public static volatile MemoryCard card;
    private static MemoryCard powered;
    private byte[] reply = new byte[0];

    public PL2303Driver(UsbManager manager, Context context, String permissionAction) {
        this.manager = manager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean PL2303USBFeatureSupported() {
        return manager != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    // Finds the adapter; permission to open it is asked for when not yet granted.
    public boolean enumerate() {
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == 0x067B && d.getProductId() == 0x2303) {
                device = d;
                if (!manager.hasPermission(d)) {
                    manager.requestPermission(d, PendingIntent.getBroadcast(context, 0,
                            new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
                }
                return true;
            }
        }
        return false;
    }

    // 0 when the port is open at that rate; -1 without an adapter or permission to use it.
    public int InitByBaudRate(BaudRate rate, int timeout) {
        if (device == null || !manager.hasPermission(device)) {
            return -1;
        }
        baudRate = rate;
        return 0;
    }

    public void end() {
        device = null;
        baudRate = null;
    }

    // Sends buf down the line: the number of bytes sent, -1 when the port is not open.
    public synchronized int write(byte[] buf) {
        if (baudRate == null) {
            return -1;
        }
        byte[] out = answer(buf);
        // Each write replaces the pending reply, so bytes not yet read from an earlier frame are
        // lost.
        reply = new byte[out == null ? 1 : out.length + 1];
        reply[0] = (byte) (out == null ? 1 : 0);
        if (out != null) {
            System.arraycopy(out, 0, reply, 1, out.length);
        }
        return buf.length;
    }

    // Reads what came back into buf: the number of bytes read (0: nothing), -1 when the port is not open.
    public synchronized int read(byte[] buf) {
        if (baudRate == null) {
            return -1;
        }
        int n = Math.min(buf.length, reply.length);
        System.arraycopy(reply, 0, buf, 0, n);
        reply = Arrays.copyOfRange(reply, n, reply.length);
        return n;
    }

    // the reader on the line: the reply's data, null when it refuses
    private static synchronized byte[] answer(byte[] f) {
        if (f.length < 5) {
            return null;
        }
        int address = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
        int len = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
        byte[] data = Arrays.copyOfRange(f, 5, f.length);
        MemoryCard c = card;
        boolean ready = powered != null && powered == c;
        byte[] none = new byte[0];
        switch (f[0]) {
            case 'T':
                return c == null ? null : new byte[]{(byte) (c.type >> 8), (byte) c.type};
            case 'O':
                if (c == null) {
                    return null;
                }
                c.powerOn();
                powered = c;
                return none;
            case 'C':
                powered = null;
                return none;
            case 'V':
                return ready && c.verify(data) ? none : null;
            case 'R':
                return ready ? c.read(address, len) : null;
            case 'W':
                return ready && c.write(address, data) ? none : null;
            case 'P':
                return ready && c.changePassword(data) ? none : null;
            default:
                return null;
        }
    }
}
