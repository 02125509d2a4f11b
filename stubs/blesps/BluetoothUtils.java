/*
 * Stand-in for the blesps SDK of the Bluetooth memory-card reader (only the calls PrmtReader
 * makes): one reader reached over Bluetooth, holding one 102 memory card. The card is the static
 * image `card` (178 bytes: area 0 = bytes 0-21 with the security code at 10-11, area 1 = bytes
 * 22-91, area 2 = bytes 92-177) that a test or run sets; null means no card in the reader. Reads
 * are free; writes need the security code compared since power-on.
 */
package blesps;

import android.bluetooth.BluetoothDevice;

public class BluetoothUtils {
    public static byte[] card;

    private static final int[] AREA_START = {0, 22, 92};
    private static final int[] AREA_LENGTH = {22, 70, 86};
    private static final int SC_OFFSET = 10;

    // address of the connected reader
    private String connected;
    private boolean selected;
    private boolean powered;
    private boolean verified;

    // 0: connected, 1: already connected to this device, -1: no device
    public int Connect(BluetoothDevice device) {
        if (device == null) {
            return -1;
        }
        if (device.getAddress().equals(connected)) {
            return 1;
        }
        connected = device.getAddress();
        selected = powered = verified = false;
        return 0;
    }

    // 12: a contact card is in the reader, 0: no card, -1: not connected
    public int IsCardTyRW() {
        if (connected == null) {
            return -1;
        }
        return card != null ? 12 : 0;
    }

    // selects the card protocol, 0 = 102 card; 0 on success
    public int CardTyRW(int type) {
        selected = connected != null && card != null && type == 0;
        return selected ? 0 : -1;
    }

    public int power_onRW() {
        if (!selected || card == null) {
            return -1;
        }
        powered = true;
        verified = false;
        return 0;
    }

    public int power_offRW() {
        if (connected == null) {
            return -1;
        }
        powered = verified = false;
        return 0;
    }

    // len bytes from offset within area; null on failure
    public byte[] rd_datRW(int area, int offset, int len) {
        if (!inArea(area, offset, len)) {
            return null;
        }
        byte[] data = new byte[len];
        System.arraycopy(card, AREA_START[area] + offset, data, 0, len);
        return data;
    }

    // 0 on success
    public int wr_datRW(int area, int offset, int len, byte[] data) {
        if (!verified || !inArea(area, offset, len) || data.length < len) {
            return -1;
        }
        System.arraycopy(data, 0, card, AREA_START[area] + offset, len);
        return 0;
    }

    // mode 1 compares the card's security code with code (4 hex digits); 0 when they match
    public int cmp_scRW(int mode, String code) {
        if (!powered || card == null || mode != 1) {
            return -1;
        }
        String sc = String.format("%02X%02X", card[SC_OFFSET] & 0xFF, card[SC_OFFSET + 1] & 0xFF);
        verified = sc.equalsIgnoreCase(code);
        return verified ? 0 : -1;
    }

    private boolean inArea(int area, int offset, int len) {
        return powered && card != null && area >= 0 && area < AREA_START.length
                && offset >= 0 && len >= 0 && offset + len <= AREA_LENGTH[area];
    }
}
