/*
 * Stand-in for the Centerm smart POS SDK's contact card reader
 * (com.centerm.smartpos.aidl.iccard.AidlICCard), here for memory cards: the reader holds the
 * memorycard.MemoryCard a test or run puts in `card` (null: no card). open/close the reader;
 * reset powers the card and gives its answer to reset (its first 4 bytes), null without a card;
 * readCardType the card's type (4442, 102, 2402), -1 without a card or an open reader; verify,
 * write and changePwd 0 done, -1 refused; read the bytes, null when refused. The card calls need
 * the reader open and that card reset.
 */
package com.centerm.smartpos.aidl.iccard;

import android.os.RemoteException;

import memorycard.MemoryCard;

public class AidlICCard {
    public static volatile MemoryCard card;
    private boolean opened;
    private MemoryCard powered;

    public synchronized boolean open() throws RemoteException {
        opened = true;
        return true;
    }

    public synchronized boolean close() throws RemoteException {
        boolean was = opened;
        opened = false;
        powered = null;
        return was;
    }

    public synchronized byte[] reset() throws RemoteException {
        MemoryCard c = card;
        if (!opened || c == null) {
            return null;
        }
        c.powerOn();
        powered = c;
        return c.read(0, 4);
    }

    public synchronized int readCardType() throws RemoteException {
        MemoryCard c = card;
        return opened && c != null ? c.type : -1;
    }

    public synchronized int verify(byte[] pwd) throws RemoteException {
        return ready() && powered.verify(pwd) ? 0 : -1;
    }

    public synchronized byte[] read(int address, int len) throws RemoteException {
        return ready() ? powered.read(address, len) : null;
    }

    public synchronized int write(int address, byte[] data) throws RemoteException {
        return ready() && powered.write(address, data) ? 0 : -1;
    }

    public synchronized int changePwd(byte[] pwd) throws RemoteException {
        return ready() && powered.changePassword(pwd) ? 0 : -1;
    }

    // the card reset since the reader opened is still in it
    private boolean ready() {
        return opened && powered != null && powered == card;
    }
}
