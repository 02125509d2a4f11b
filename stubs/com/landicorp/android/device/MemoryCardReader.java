/*
 * Stand-in for the Landi terminal SDK's memory-card reader: the terminal's contact slot with the
 * memorycard.MemoryCard a test or run puts in `card` (null: none). It answers only while an app
 * holds the terminal (DeviceService.login), else every call gives ERR_NOT_LOGIN. searchCard: the
 * card's type (4442, 102, 2402) or -1; powerUp, powerDown, checkPassword, writeData,
 * changePassword: 0 done, -1 refused; readData: the number of bytes read into buf, or -1. The card
 * calls need the card powered up.
 */
package com.landicorp.android.device;

import memorycard.MemoryCard;

public class MemoryCardReader {
    public static final int ERR_NOT_LOGIN = -2;
    public static volatile MemoryCard card;
    private static MemoryCard powered;

    public static synchronized int searchCard() {
        MemoryCard c = card;
        return !DeviceService.held() ? ERR_NOT_LOGIN : c != null ? c.type : -1;
    }

    public static synchronized int powerUp() {
        MemoryCard c = card;
        if (!DeviceService.held()) {
            return ERR_NOT_LOGIN;
        }
        if (c == null) {
            return -1;
        }
        c.powerOn();
        powered = c;
        return 0;
    }

    public static synchronized int powerDown() {
        powered = null;
        return DeviceService.held() ? 0 : ERR_NOT_LOGIN;
    }

    public static synchronized int checkPassword(byte[] pwd) {
        return !DeviceService.held() ? ERR_NOT_LOGIN : ready() && powered.verify(pwd) ? 0 : -1;
    }

    public static synchronized int readData(int address, byte[] buf) {
        if (!DeviceService.held()) {
            return ERR_NOT_LOGIN;
        }
        byte[] data = ready() ? powered.read(address, buf.length) : null;
        if (data == null) {
            return -1;
        }
        System.arraycopy(data, 0, buf, 0, data.length);
        return data.length;
    }

    public static synchronized int writeData(int address, byte[] data) {
        return !DeviceService.held() ? ERR_NOT_LOGIN : ready() && powered.write(address, data) ? 0 : -1;
    }

    public static synchronized int changePassword(byte[] pwd) {
        return !DeviceService.held() ? ERR_NOT_LOGIN : ready() && powered.changePassword(pwd) ? 0 : -1;
    }

    private static boolean ready() {
        return powered != null && powered == card;
    }
}
