package com.taldalin.hybrid.pos.reader;

import com.landicorp.android.device.MemoryCardReader;
import com.taldalin.hybrid.util.HexDump;

import java.util.Arrays;

/**
 * Landi contact card reader for memory cards (4442, 102, 24C02). The terminal's reader answers
 * only while LDDevice holds the terminal (login). openDevice powers the card up; the password
 * verified stays valid until closeDevice.
 */
public class LDNativeReader implements ICardReader {

    @Override
    public boolean openDevice() {
        return MemoryCardReader.powerUp() == 0;
    }

    @Override
    public boolean closeDevice() {
        return MemoryCardReader.powerDown() == 0;
    }

    //-1表示异常或无卡，否则返回卡类型(Chip)
    public static int getCardType() {
        int type = MemoryCardReader.searchCard();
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
                if (MemoryCardReader.checkPassword(HexDump.hexStringToByteArray(pwd)) == 0) {
                    verified = pwd;
                }
            }
            if (verified == null) {
                return false;
            }
            chip.secret = verified;
        }
        return MemoryCardReader.readData(0, chip.buf) == chip.buf.length;
    }

    @Override
    public boolean write(Chip chip, int keyType, int offset, int length, byte[] data, byte[] pwd) {
        if (pwd != null && !verifyPwd(chip, keyType, pwd)) {
            return false;
        }
        return MemoryCardReader.writeData(offset, Arrays.copyOf(data, length)) == 0;
    }

    // 密码按组依次校验：102卡2字节一组，4442卡3字节一组；24C02无密码
    @Override
    public boolean verifyPwd(Chip chip, int keyType, byte[] pwd) {
        if (chip.chipName == Chip.CHIP_24C02) {
            return true;
        }
        int n = chip.chipName == Chip.CHIP_102 ? 2 : 3;
        for (int i = 0; i + n <= pwd.length; i += n) {
            if (MemoryCardReader.checkPassword(Arrays.copyOfRange(pwd, i, i + n)) == 0) {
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
        return MemoryCardReader.changePassword(newPwd) == 0;
    }
}
