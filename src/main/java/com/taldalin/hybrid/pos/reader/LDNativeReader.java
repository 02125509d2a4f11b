/*
 * Maps MemoryChipReader's hooks onto static MemoryCardReader calls, where a return of 0 means
 * success.
 */
package com.taldalin.hybrid.pos.reader;

import com.landicorp.android.device.MemoryCardReader;
import com.taldalin.hybrid.pos.device.LDDevice;

/**
 * Landi contact card reader for memory cards (4442, 102, 24C02). The terminal's reader answers
 * only while LDDevice holds the terminal: looking for a card logs in again, e.g. after a payment.
 * openDevice powers the card up; the password verified stays valid until closeDevice.
 */
public class LDNativeReader extends MemoryChipReader {

    @Override
    public boolean openDevice() {
        return MemoryCardReader.powerUp() == 0;
    }

    @Override
    public boolean closeDevice() {
        return MemoryCardReader.powerDown() == 0;
    }

    @Override
    protected int cardType() {
        // A failed login gives -1 without searching for a card.
        return LDDevice.login() ? MemoryCardReader.searchCard() : -1;
    }

    @Override
    protected boolean check(byte[] pwd) {
        return MemoryCardReader.checkPassword(pwd) == 0;
    }

    @Override
    protected byte[] readAll(int length) {
        byte[] buf = new byte[length];
        // readData fills buf from offset 0 and must report exactly length bytes, otherwise null is
        // returned.
        return MemoryCardReader.readData(0, buf) == length ? buf : null;
    }

    @Override
    protected boolean writeAt(int offset, byte[] data) {
        return MemoryCardReader.writeData(offset, data) == 0;
    }

    @Override
    protected boolean setPassword(byte[] newPwd) {
        return MemoryCardReader.changePassword(newPwd) == 0;
    }
}
