/*
 * Stand-in for the SZZT POS terminal SDK's com.szzt.sdk.device.aidl.IPrinterListener: the callback
 * Printer.start reports the end of a print job to (retCode 0 = printed).
 */
package com.szzt.sdk.device.aidl;

import android.os.RemoteException;

public interface IPrinterListener {
    void PrinterNotify(int retCode) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one is no Binder and has no asInterface.
     */
    abstract class Stub implements IPrinterListener {
    }
}
