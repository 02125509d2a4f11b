package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.pos.device.EsLinkDevice;
import com.taldalin.hybrid.util.HexDump;

import java.util.Arrays;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/**
 * Card reader for memory cards (4442, 102, 24C02) on the PL2303 serial line that EsLinkDevice
 * opens. Each command is one frame: the command letter, a 2-byte address, a 2-byte length, then
 * data; the reader answers a status byte (0 done) and data. openDevice powers the card on; the
 * password verified stays valid until closeDevice.
 */
public class EsLinkReader implements ICardReader {

    // the reply's data, null when the line is closed or the reader refuses
    private static byte[] send(char cmd, int address, int len, byte[] data) {
        PL2303Driver driver = EsLinkDevice.driver;
        if (driver == null) {
            return null;
        }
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
        byte[] buf = new byte[1 + len];
        int n = driver.read(buf);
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

    //-1表示异常或无卡，否则返回卡类型(Chip)
    public static int getCardType() {
        byte[] t = send('T', 0, 2, new byte[0]);
        int type = t == null || t.length < 2 ? -1 : ((t[0] & 0xFF) << 8) | (t[1] & 0xFF);
        return type == 4442 ? Chip.CHIP_4442 : type == 102 ? Chip.CHIP_102 : type == 2402 ? Chip.CHIP_24C02 : -1;
    }

    @Override
    public Chip getNvlChip() {
        int type = getCardType();
        return type < 0 ? null : new Chip(type);
    }

    /**
     * With a secret, a 102 card tries each 4-hex-digit group in turn and keeps the first that
     * verifies in chip.secret (none verifying gives false); then the whole card is read.
     */
    @Override
    public boolean read(Chip chip) {
        if (chip.chipName == Chip.CHIP_102 && chip.secret != null) {
            String verified = null;
            for (int i = 0; i + 4 <= chip.secret.length() && verified == null; i += 4) {
                String pwd = chip.secret.substring(i, i + 4);
                if (done('V', HexDump.hexStringToByteArray(pwd))) {
                    verified = pwd;
                }
            }
            if (verified == null) {
                return false;
            }
            chip.secret = verified;
        }
        byte[] data = send('R', 0, chip.buf.length, new byte[0]);
        if (data == null || data.length != chip.buf.length) {
            return false;
        }
        System.arraycopy(data, 0, chip.buf, 0, data.length);
        return true;
    }

    @Override
    public boolean write(Chip chip, int keyType, int offset, int length, byte[] data, byte[] pwd) {
        if (pwd != null && !verifyPwd(chip, keyType, pwd)) {
            return false;
        }
        return send('W', offset, length, Arrays.copyOf(data, length)) != null;
    }

    // 密码按组依次校验：102卡2字节一组，4442卡3字节一组；24C02无密码
    @Override
    public boolean verifyPwd(Chip chip, int keyType, byte[] pwd) {
        if (chip.chipName == Chip.CHIP_24C02) {
            return true;
        }
        int n = chip.chipName == Chip.CHIP_102 ? 2 : 3;
        for (int i = 0; i + n <= pwd.length; i += n) {
            if (done('V', Arrays.copyOfRange(pwd, i, i + n))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean changePwd(Chip chip, int keyType, byte[] oldPwd, byte[] newPwd) {
        if (chip.chipName == Chip.CHIP_24C02) {
            return true;
        }
        if (oldPwd != null && !verifyPwd(chip, keyType, oldPwd)) {
            return false;
        }
        return done('P', newPwd);
    }
}
