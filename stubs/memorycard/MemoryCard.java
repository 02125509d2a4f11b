/*
 * Stand-in for a memory card in a terminal's contact card reader, shared by the reader stand-ins
 * of Centerm (AidlICCard), Landi (MemoryCardReader) and the EsLink serial reader (PL2303Driver):
 * one card's memory and password, as a test or run inserts it. Types (the part numbers):
 * 4442 SLE4442, 256 bytes; a 3-byte password (FFFFFF as issued) and 3 tries in its security memory.
 * 102 AT88SC102, 178 bytes; the 2-byte password at bytes 10-11, the tries in the high nibble of
 *   byte 12 (F = 4 left, then 7, 3, 1, 0).
 * 2402 AT24C02, 256 bytes, no password.
 * Reads are free; writes and a password change need the password verified since power-on. A wrong
 * password costs a try, the right one restores them; with none left every verify fails.
 */
package memorycard;

import java.util.Arrays;

public class MemoryCard {
    public final int type;
    private final byte[] data;
    private final byte[] pwd4442 = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private int tries4442 = 3;
    private boolean verified;

    // A shorter image is padded with zeros, a longer one cut to the card's size.
    public MemoryCard(int type, byte[] image) {
        int size = type == 102 ? 178 : type == 4442 || type == 2402 ? 256 : -1;
        if (size < 0) {
            throw new IllegalArgumentException("card type " + type);
        }
        this.type = type;
        this.data = Arrays.copyOf(image, size);
    }

    public synchronized void powerOn() {
        verified = type == 2402;
    }

    public synchronized boolean verify(byte[] key) {
        int tries = type == 4442 ? tries4442 : type == 102 ? Integer.bitCount((data[12] >> 4) & 0x0F) : 0;
        if (tries <= 0) {
            return false;
        }
        boolean ok = Arrays.equals(key, password());
        if (type == 4442) {
            tries4442 = ok ? 3 : tries - 1;
        } else {
            data[12] = (byte) (((ok ? 0x0F : (1 << (tries - 1)) - 1) << 4) | (data[12] & 0x0F));
        }
        verified = ok;
        return ok;
    }

    // null when the range is not on the card
    public synchronized byte[] read(int address, int len) {
        return inCard(address, len) ? Arrays.copyOfRange(data, address, address + len) : null;
    }

    /**
     * A verified write lands anywhere in range, so the first 32 bytes of a 4442 card can always be
     * rewritten here, while a real SLE4442 keeps bytes locked once their protection bits are
     * burned.
     */
    public synchronized boolean write(int address, byte[] bytes) {
        if (!verified || !inCard(address, bytes.length)) {
            return false;
        }
        System.arraycopy(bytes, 0, data, address, bytes.length);
        return true;
    }

    public synchronized boolean changePassword(byte[] pwd) {
        if (!verified || type == 2402 || pwd.length != password().length) {
            return false;
        }
        System.arraycopy(pwd, 0, type == 4442 ? pwd4442 : data, type == 4442 ? 0 : 10, pwd.length);
        return true;
    }

    private byte[] password() {
        return type == 4442 ? pwd4442.clone() : Arrays.copyOfRange(data, 10, 12);
    }

    private boolean inCard(int address, int len) {
        return address >= 0 && len >= 0 && address + len <= data.length;
    }
}
