/*
 * Each hook sends one frame through send and reads one reply; done turns that reply into true or
 * false for commands that return no data. The command letters are O open, C close, T type, V
 * verify, R read, W write and P new password.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.pos.device.EsLinkDevice;

import java.util.Arrays;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/**
 * Card reader for memory cards (4442, 102, 24C02) on the PL2303 serial line that EsLinkDevice
 * opens. Each command is one frame: the command letter, a 2-byte address, a 2-byte length, then
 * data; the reader answers a status byte (0 done) and data. openDevice powers the card on; the
 * password verified stays valid until closeDevice.
 */
public class EsLinkReader extends MemoryChipReader {

    // the reply's data, null when the line is closed or the reader refuses
    private static byte[] send(char cmd, int address, int len, byte[] data) {
        // The driver is shared through EsLinkDevice, and no frame is built while it is absent.
        PL2303Driver driver = EsLinkDevice.driver;
        if (driver == null) {
            return null;
        }
        // Address and length go out big-endian in 16 bits each: address 0 with length 256 gives
        // 0x00 0x00 0x01 0x00.
        byte[] frame = new byte[5 + data.length];
        frame[0] = (byte) cmd;
        frame[1] = (byte) (address >> 8);
        frame[2] = (byte) address;
        frame[3] = (byte) (len >> 8);
        frame[4] = (byte) len;
        System.arraycopy(data, 0, frame, 5, data.length);
        if (driver.write(frame) < 0) {
            return null;
        }
        // Room for the status byte plus len data bytes. Only one read is made, so a reply that
        // arrives in pieces comes back short.
        byte[] buf = new byte[1 + len];
        int n = driver.read(buf);
        // A zero status with nothing after it yields an empty array, which done still counts as
        // success.
        return n > 0 && buf[0] == 0 ? Arrays.copyOfRange(buf, 1, n) : null;
    }

    private static boolean done(char cmd, byte[] data) {
        return send(cmd, 0, 0, data) != null;
    }

    @Override
    public boolean openDevice() {
        return done('O', new byte[0]);
    }

    @Override
    public boolean closeDevice() {
        return done('C', new byte[0]);
    }

    @Override
    protected int cardType() {
        byte[] t = send('T', 0, 2, new byte[0]);
        // The two reply bytes form a big-endian number: 0x11 0x5A gives 4442.
        return t == null || t.length < 2 ? -1 : ((t[0] & 0xFF) << 8) | (t[1] & 0xFF);
    }

    @Override
    protected boolean check(byte[] pwd) {
        return done('V', pwd);
    }

    @Override
    protected byte[] readAll(int length) {
        byte[] data = send('R', 0, length, new byte[0]);
        // A short reply is refused rather than partly used.
        return data != null && data.length == length ? data : null;
    }

    @Override
    protected boolean writeAt(int offset, byte[] data) {
        // The frame carries offset as its address and data.length as its length.
        return send('W', offset, data.length, data) != null;
    }

    @Override
    protected boolean setPassword(byte[] newPwd) {
        return done('P', newPwd);
    }
}
