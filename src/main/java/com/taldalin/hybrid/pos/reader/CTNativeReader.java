/*
 * Implements MemoryChipReader's vendor hooks as calls on the CTDevice.icCard service. Any
 * RemoteException is reported as failure: false, -1 or null depending on the hook.
 */
package com.taldalin.hybrid.pos.reader;

import android.os.RemoteException;

import com.taldalin.hybrid.pos.device.CTDevice;

/**
 * Centerm contact card reader for memory cards (4442, 102, 24C02), over the reader CTDevice keeps.
 * openDevice resets (powers) the card; the password verified stays valid until closeDevice.
 */
public class CTNativeReader extends MemoryChipReader {

    @Override
    public boolean openDevice() {
        try {
            // reset runs only when open succeeds, and a null answer from reset counts as failure.
            return CTDevice.icCard.open() && CTDevice.icCard.reset() != null;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public boolean closeDevice() {
        try {
            return CTDevice.icCard.close();
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    protected int cardType() {
        try {
            // Opens and closes the reader around the type query, so it works without openDevice
            // but leaves the reader closed; openDevice must run again before reading or writing.
            CTDevice.icCard.open();
            int type = CTDevice.icCard.readCardType();
            CTDevice.icCard.close();
            return type;
        } catch (RemoteException e) {
            return -1;
        }
    }

    @Override
    protected boolean check(byte[] pwd) {
        try {
            // verify, write and changePwd all report success as 0.
            return CTDevice.icCard.verify(pwd) == 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    protected byte[] readAll(int length) {
        try {
            return CTDevice.icCard.read(0, length);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    protected boolean writeAt(int offset, byte[] data) {
        try {
            return CTDevice.icCard.write(offset, data) == 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    protected boolean setPassword(byte[] newPwd) {
        try {
            return CTDevice.icCard.changePwd(newPwd) == 0;
        } catch (RemoteException e) {
            return false;
        }
    }
}
