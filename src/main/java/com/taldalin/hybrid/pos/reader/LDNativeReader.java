package com.taldalin.hybrid.pos.reader;

import com.landicorp.android.device.MemoryCardReader;

/**
 * Landi contact card reader for memory cards (4442, 102, 24C02). The terminal's reader answers
 * only while LDDevice holds the terminal (login). openDevice powers the card up; the password
 * verified stays valid until closeDevice.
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
        return MemoryCardReader.searchCard();
    }

    @Override
    protected boolean check(byte[] pwd) {
        return MemoryCardReader.checkPassword(pwd) == 0;
    }

    @Override
    protected byte[] readAll(int length) {
        byte[] buf = new byte[length];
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
