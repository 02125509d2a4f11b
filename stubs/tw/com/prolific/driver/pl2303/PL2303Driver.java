/*
 * Stand-in for Prolific's PL2303 USB-serial driver (tw.com.prolific.driver.pl2303.PL2303Driver):
 * finds a PL2303 adapter (vendor 0x067B, product 0x2303) among the USB devices the system's
 * UsbManager lists, asks for permission to use it, and opens it as a serial port at a baud rate.
 */
package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class PL2303Driver {

    public enum BaudRate {
        B9600
    }

    private final UsbManager manager;
    private final Context context;
    private final String permissionAction;
    private UsbDevice device;
    private BaudRate baudRate;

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
}
