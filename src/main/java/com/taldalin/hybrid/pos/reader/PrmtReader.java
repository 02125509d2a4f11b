/*
 * Talks to the reader through one BluetoothUtils instance, reconnecting in getNvlChip and
 * openDevice. Passwords are checked through compare, which sends them as text. read and write
 * translate between the card image in chip.buf and the reader's three areas, using AREA_START and
 * AREA_LENGTH.
 */
package com.taldalin.hybrid.pos.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.taldalin.hybrid.util.HexDump;

import java.util.Arrays;

import blesps.BluetoothUtils;

/**
 * Bluetooth memory-card reader (blesps SDK) for 102 cards. The reader is the bonded Bluetooth
 * device whose name starts with "RMT". The reader reads and writes the card by area: area 0 holds
 * bytes 0-21 of the card image, area 1 bytes 22-91, area 2 bytes 92-177.
 */
@SuppressLint("MissingPermission")
public class PrmtReader implements ICardReader {
    private static final String TAG = PrmtReader.class.getName();
    /**
     * Indexed by area number: AREA_START[a] is where area a begins in chip.buf, and AREA_LENGTH[a]
     * is its size.
     */
    private static final int[] AREA_START = {Chip.CHIP_102_MSG1_BYTE, Chip.CHIP_102_MSG2_BYTE, Chip.CHIP_102_MSG3_BYTE};
    private static final int[] AREA_LENGTH = {Chip.CHIP_102_MSG1_LENGTH, Chip.CHIP_102_MSG2_LENGTH, Chip.CHIP_102_MSG3_LENGTH};
    private final BluetoothUtils mBluetoothUtils = new BluetoothUtils();

    // 连接已配对的读卡器，Connect返回0或1都表示已连接
    private boolean connect() {
        // Only the first bonded device whose name starts with RMT, in any letter case, is tried;
        // its result stands even if another such device is bonded.
        for (BluetoothDevice dev : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            String name = dev.getName();
            if (name != null && name.toUpperCase().startsWith("RMT")) {
                int ret = mBluetoothUtils.Connect(dev);
                return ret == 0 || ret == 1;
            }
        }
        Log.e(TAG, "请确认蓝牙打开并与读卡器已经配对");
        return false;
    }

    // 读卡器只区分接触卡(12)与射频卡，接触卡按102卡处理
    @Override
    public Chip getNvlChip() {
        // Because connect runs first, detection needs a bonded reader; any type other than 12
        // gives null.
        if (connect() && mBluetoothUtils.IsCardTyRW() == 12) {
            return new Chip(Chip.CHIP_102);
        }
        return null;
    }

    // 选卡并上电
    @Override
    public boolean openDevice() {
        // Steps run in this order and stop at the first failure: connect, select card type 0,
        // power on.
        return connect() && mBluetoothUtils.CardTyRW(0) == 0 && mBluetoothUtils.power_onRW() == 0;
    }

    @Override
    public boolean closeDevice() {
        return mBluetoothUtils.power_offRW() == 0;
    }

    /**
     * With a secret, tries each 4-hex-digit group in turn and keeps the first that verifies in
     * chip.secret (none verifying gives false); then reads the three areas into chip.buf.
     */
    @Override
    public boolean read(Chip chip) {
        if (chip.secret != null) {
            String verified = null;
            // For example, "FFFF1234" tries "FFFF" then "1234"; characters short of a full group
            // are ignored.
            for (int i = 0; i + 4 <= chip.secret.length() && verified == null; i += 4) {
                String pwd = chip.secret.substring(i, i + 4);
                if (compare(pwd)) {
                    verified = pwd;
                }
            }
            if (verified == null) {
                return false;
            }
            chip.secret = verified;
        }
        for (int a = 0; a < AREA_START.length; a++) {
            // Each area is read from its own offset 0 and copied to its start in chip.buf. A
            // failed area ends the read, leaving the earlier areas already copied.
            byte[] data = mBluetoothUtils.rd_datRW(a, 0, AREA_LENGTH[a]);
            if (data == null) {
                return false;
            }
            System.arraycopy(data, 0, chip.buf, AREA_START[a], AREA_LENGTH[a]);
        }
        return true;
    }

    // offset and length are in bytes of the card image; a range across areas is written per area
    @Override
    public boolean write(Chip chip, int keyType, int offset, int length, byte[] data, byte[] pwd) {
        if (pwd != null && !verifyPwd(chip, keyType, pwd)) {
            return false;
        }
        for (int a = 0; a < AREA_START.length; a++) {
            // from and to bound the overlap of offset to offset+length with area a. For example,
            // offset 20 with length 10 gives wr_datRW(0, 20, 2, data[0..2]) and wr_datRW(1, 0, 8,
            // data[2..10]), and area 2 is skipped.
            int from = Math.max(offset, AREA_START[a]);
            int to = Math.min(offset + length, AREA_START[a] + AREA_LENGTH[a]);
            if (from < to && mBluetoothUtils.wr_datRW(a, from - AREA_START[a], to - from,
                    Arrays.copyOfRange(data, from - offset, to - offset)) != 0) {
                // A failed area stops the write, and the areas before it stay written.
                return false;
            }
        }
        return true;
    }

    // 密码按2字节一组依次校验
    @Override
    public boolean verifyPwd(Chip chip, int keyType, byte[] pwd) {
        // chip and keyType are unused. Each 2-byte group goes through HexDump.dumpHexString before
        // compare, and an empty or 1-byte pwd gives false.
        for (int i = 0; i + 2 <= pwd.length; i += 2) {
            if (compare(HexDump.dumpHexString(new byte[]{pwd[i], pwd[i + 1]}))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean changePwd(Chip chip, int keyType, byte[] oldPwd, byte[] newPwd) {
        if (oldPwd != null && !verifyPwd(chip, keyType, oldPwd)) {
            return false;
        }
        // The new password goes into the area, offset and length given by Chip's password
        // constants.
        return mBluetoothUtils.wr_datRW(Chip.CHIP_102_PWD_AREA, Chip.CHIP_102_PWD_BYTE,
                Chip.CHIP_102_PWD_LENGTH, newPwd) == 0;
    }

    private boolean compare(String pwd) {
        // A zero result from cmp_scRW means the password matched.
        return mBluetoothUtils.cmp_scRW(0x01, pwd) == 0;
    }
}
