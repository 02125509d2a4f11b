package com.taldalin.hybrid.pos.reader;

import android.os.RemoteException;

import com.taldalin.hybrid.pos.device.CTDevice;
import com.taldalin.hybrid.util.HexDump;

import java.util.Arrays;

/**
 * Centerm contact card reader for memory cards (4442, 102, 24C02), over the reader CTDevice keeps.
 * openDevice resets (powers) the card; the password verified stays valid until closeDevice.
 */
public class CTNativeReader implements ICardReader {

    @Override
    public boolean openDevice() {
        try {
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

    //-1表示异常或无卡，否则返回卡类型(Chip)
    public static int getCardType() {
        try {
            CTDevice.icCard.open();
            int type = CTDevice.icCard.readCardType();
            CTDevice.icCard.close();
            return type == 4442 ? Chip.CHIP_4442 : type == 102 ? Chip.CHIP_102 : type == 2402 ? Chip.CHIP_24C02 : -1;
        } catch (RemoteException e) {
            return -1;
        }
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
        try {
            if (chip.chipName == Chip.CHIP_102 && chip.secret != null) {
                String verified = null;
                for (int i = 0; i + 4 <= chip.secret.length() && verified == null; i += 4) {
                    String pwd = chip.secret.substring(i, i + 4);
                    if (CTDevice.icCard.verify(HexDump.hexStringToByteArray(pwd)) == 0) {
                        verified = pwd;
                    }
                }
                if (verified == null) {
                    return false;
                }
                chip.secret = verified;
            }
            byte[] data = CTDevice.icCard.read(0, chip.buf.length);
            if (data == null) {
                return false;
            }
            System.arraycopy(data, 0, chip.buf, 0, data.length);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public boolean write(Chip chip, int keyType, int offset, int length, byte[] data, byte[] pwd) {
        if (pwd != null && !verifyPwd(chip, keyType, pwd)) {
            return false;
        }
        try {
            return CTDevice.icCard.write(offset, Arrays.copyOf(data, length)) == 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    // 密码按组依次校验：102卡2字节一组，4442卡3字节一组；24C02无密码
    @Override
    public boolean verifyPwd(Chip chip, int keyType, byte[] pwd) {
        if (chip.chipName == Chip.CHIP_24C02) {
            return true;
        }
        int n = chip.chipName == Chip.CHIP_102 ? 2 : 3;
        try {
            for (int i = 0; i + n <= pwd.length; i += n) {
                if (CTDevice.icCard.verify(Arrays.copyOfRange(pwd, i, i + n)) == 0) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            return false;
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
        try {
            return CTDevice.icCard.changePwd(newPwd) == 0;
        } catch (RemoteException e) {
            return false;
        }
    }
}
