/*
 * Stand-in for the Centerm smart POS SDK's device manager (com.centerm.smartpos.aidl.sys.
 * AidlDeviceManager): the terminal's device service, handing out its devices by type:
 * DEVICE_TYPE_ICCARD the contact card reader, DEVICE_TYPE_PRINTERDEV the printer, null for others.
 */
package com.centerm.smartpos.aidl.sys;

import android.os.RemoteException;

import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.centerm.smartpos.aidl.printer.AidlPrinter;

public class AidlDeviceManager {
    public static final int DEVICE_TYPE_ICCARD = 1;
    public static final int DEVICE_TYPE_PRINTERDEV = 2;
    private static final AidlDeviceManager INSTANCE = new AidlDeviceManager();
    private final AidlICCard icCard = new AidlICCard();
    private final AidlPrinter printer = new AidlPrinter();

    public static AidlDeviceManager getInstance() {
        return INSTANCE;
    }

    public Object getDevice(int type) throws RemoteException {
        return type == DEVICE_TYPE_ICCARD ? icCard : type == DEVICE_TYPE_PRINTERDEV ? printer : null;
    }
}
