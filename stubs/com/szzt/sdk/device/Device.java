/*
 * Stand-in for the SZZT POS terminal SDK's com.szzt.sdk.device.Device: one device of the terminal,
 * of the type DeviceManager.getDeviceByType looks it up by (0 the system, 2 the printer, 3 the smart
 * card reader).
 */
package com.szzt.sdk.device;

public class Device {
    final int type;

    protected Device(int type) {
        this.type = type;
    }
}
