/*
 * Subclasses supply the vendor hooks, and this class turns them into the ICardReader operations.
 * It maps vendor type codes to Chip kinds and splits passwords into groups that are verified one
 * at a time. keyType is accepted by write, verifyPwd and changePwd but none of them uses it.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.util.HexDump;

import java.util.Arrays;

/**
 * Memory card (4442, 102, 24C02) logic shared by the maker readers, over their vendor calls.
 * The password verified stays valid until closeDevice.
 */
public abstract class MemoryChipReader implements ICardReader {

    // 厂家卡类型：4442、102、2402，-1表示异常或无卡
    protected abstract int cardType();

    // 校验一组密码，通过为true
    protected abstract boolean check(byte[] pwd);

    // 从0读length字节，失败为null
    protected abstract byte[] readAll(int length);

    /**
     * Writes data starting at offset; true when the vendor reports success.
     */
    protected abstract boolean writeAt(int offset, byte[] data);

    /**
     * Replaces the card password; true when the vendor reports success.
     */
    protected abstract boolean setPassword(byte[] newPwd);

    @Override
    public Chip getNvlChip() {
        // Unknown codes and -1 give null, meaning no supported card.
        int type = cardType();
        return type == 4442 ? new Chip(Chip.CHIP_4442) : type == 102 ? new Chip(Chip.CHIP_102)
                : type == 2402 ? new Chip(Chip.CHIP_24C02) : null;
    }

    /**
     * With a secret, a 102 card tries each 4-hex-digit group in turn and keeps the first that
     * verifies in chip.secret (none verifying gives false); then the whole card is read.
     */
    @Override
    public boolean read(Chip chip) {
        if (chip.chipName == Chip.CHIP_102 && chip.secret != null) {
            String verified = null;
            // For example, secret "FFFF1234" tries "FFFF" then "1234"; trailing characters short
            // of four are ignored. A 4442 card's secret is not checked here.
            for (int i = 0; i + 4 <= chip.secret.length() && verified == null; i += 4) {
                String pwd = chip.secret.substring(i, i + 4);
                if (check(HexDump.hexStringToByteArray(pwd))) {
                    verified = pwd;
                }
            }
            if (verified == null) {
                return false;
            }
            chip.secret = verified;
        }
        // Reads chip.buf.length bytes from offset 0 into the front of chip.buf.
        byte[] data = readAll(chip.buf.length);
        if (data == null) {
            return false;
        }
        System.arraycopy(data, 0, chip.buf, 0, data.length);
        return true;
    }

    @Override
    public boolean write(Chip chip, int keyType, int offset, int length, byte[] data, byte[] pwd) {
        // Verification runs only when pwd is given; a null pwd writes straight away.
        if (pwd != null && !verifyPwd(chip, keyType, pwd)) {
            return false;
        }
        // Exactly length bytes are written: data is cut to length, or padded with zero bytes when
        // shorter.
        return writeAt(offset, Arrays.copyOf(data, length));
    }

    // 密码按组依次校验：102卡2字节一组，4442卡3字节一组；24C02无密码
    @Override
    public boolean verifyPwd(Chip chip, int keyType, byte[] pwd) {
        if (chip.chipName == Chip.CHIP_24C02) {
            return true;
        }
        // Every chip except 102 uses 3-byte groups. For example, 6 bytes on a 4442 give two tries;
        // leftover bytes are skipped and an empty pwd gives false.
        int n = chip.chipName == Chip.CHIP_102 ? 2 : 3;
        for (int i = 0; i + n <= pwd.length; i += n) {
            if (check(Arrays.copyOfRange(pwd, i, i + n))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean changePwd(Chip chip, int keyType, byte[] oldPwd, byte[] newPwd) {
        if (chip.chipName == Chip.CHIP_24C02) {
            // 24C02 has no password, so nothing is written and true is returned.
            return true;
        }
        if (oldPwd != null && !verifyPwd(chip, keyType, oldPwd)) {
            return false;
        }
        return setPassword(newPwd);
    }
}
