/*
 * Stand-in for the device service SDK's printer callback (com.zacloud.deviceservice.aidl.
 * PrinterListener), which the Centerm printer (AidlPrinter) reports the end of a print job to.
 */
package com.zacloud.deviceservice.aidl;

import android.os.RemoteException;

public interface PrinterListener {
    void onFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one is no Binder and has no asInterface.
     */
    abstract class Stub implements PrinterListener {
    }
}
