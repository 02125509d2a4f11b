/*
 * Stand-in for the SZZT POS terminal SDK's com.szzt.sdk.device.card.SmartCardReader: the
 * terminal's contact card reader, emulating one memory card in its slot (the slot number is not
 * told apart). Return values: open/close/powerOff/setSlotInfo/write 0 or -1; powerOn the number of
 * answer-to-reset bytes (the card's first bytes); queryPresence 1 card in, 0 none; waitForCard 0
 * when a card is in within the timeout, else -1; getCardType the type or -1; verify 0 when the
 * key matches, else -1; read the number of bytes read, or -1.
 *
 * A run or test inserts the card with insertCard(type, image), or names a file with the system
 * property szzt.card (byte 0 the type, the rest the image; writes go back to that file). Types and
 * images (read/write take a zone and an address within it):
 * 1 SLE4442, 260 bytes: 0-255 main memory (zone 0), 256-259 security memory (zone 2): byte 256 the
 *   error counter (bits 0-2, 0x07 = 3 tries left), 257-259 the 3-byte password; verify mode 0x12.
 * 4 AT88SC102, 178 bytes (zone 0; read addresses are in bytes, write addresses in bits): bytes
 *   10-11 the 2-byte password, byte 12's high nibble the counter (0xF = 4 tries left, then 0x7,
 *   0x3, 0x1, 0); verify mode 0x12.
 * 3 24C02, 256 bytes (zone 0), no password.
 * 6 AT88SC1608, 2176 bytes: 0-127 the configuration zone (zone 3), then user zones 0-7 of 256 bytes
 *   each (zones 4-11). Password set b (verify mode b): b 0-7 the write password of user zone b,
 *   its tries left at 0x40+8b and the 3-byte password at 0x41+8b; b 8-15 the read password of
 *   user zone b-8 at 0x44+8(b-8) and 0x45+8(b-8). A right key restores 8 tries.
 * A wrong key costs a try; none left, every verify fails; a right key restores the tries.
 */
package com.szzt.sdk.device.card;

import com.szzt.sdk.device.Device;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

public class SmartCardReader extends Device {
    private static final Object lock = new Object();
    private static int cardType = -1;
    private static byte[] card;
    private static File cardFile;
    private static volatile boolean opened;
    private static volatile boolean powered;
    private static SmartCardSlotInfo slotInfo;

    static {
        String path = System.getProperty("szzt.card");
        if (path != null && new File(path).isFile()) {
            try {
                byte[] f = Files.readAllBytes(new File(path).toPath());
                insertCard(f[0], Arrays.copyOfRange(f, 1, f.length));
                cardFile = new File(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public SmartCardReader() {
        super(3);
    }

    // A shorter image is padded with zeros, a longer one cut to the card's size.
    public static void insertCard(int type, byte[] image) {
        int size = type == 1 ? 260 : type == 4 ? 178 : type == 3 ? 256 : type == 6 ? 2176 : -1;
        if (size < 0) {
            throw new IllegalArgumentException("card type " + type);
        }
        synchronized (lock) {
            cardType = type;
            card = Arrays.copyOf(image, size);
            cardFile = null;
            powered = false;
            lock.notifyAll();
        }
    }

    public static void removeCard() {
        synchronized (lock) {
            cardType = -1;
            card = null;
            cardFile = null;
            powered = false;
        }
    }

    public int open(int slot, Object listener) {
        opened = true;
        return 0;
    }

    public int close(int slot) {
        if (!opened) {
            return -1;
        }
        opened = false;
        powered = false;
        return 0;
    }

    public int powerOn(int slot, byte[] atr) {
        synchronized (lock) {
            if (!opened || card == null) {
                return -1;
            }
            powered = true;
            int n = Math.min(atr.length, 4);
            System.arraycopy(card, 0, atr, 0, n);
            return n;
        }
    }

    public int powerOff(int slot) {
        if (!opened) {
            return -1;
        }
        powered = false;
        return 0;
    }

    public int setSlotInfo(int slot, SmartCardSlotInfo info) {
        if (!opened) {
            return -1;
        }
        slotInfo = info;
        return 0;
    }

    public int queryPresence(int slot) {
        if (!opened) {
            return -1;
        }
        return card != null ? 1 : 0;
    }

    public int waitForCard(int slot, int timeout) {
        synchronized (lock) {
            long end = System.currentTimeMillis() + timeout;
            while (card == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            return 0;
        }
    }

    public int getCardType(int slot) {
        return cardType;
    }

    public int verify(int slot, byte[] key, int mode) {
        synchronized (lock) {
            if (!ready() || key == null) {
                return -1;
            }
            int counter;
            if (cardType == 1) {
                counter = 256;
            } else if (cardType == 4) {
                counter = 12;
            } else if (cardType == 6 && mode >= 0 && mode < 16) {
                counter = mode < 8 ? 0x40 + 8 * mode : 0x44 + 8 * (mode - 8);
            } else {
                return -1;
            }
            // the password sits after the counter, but the 102 keeps it in the two bytes before
            int pwd = cardType == 4 ? 10 : counter + 1;
            int len = cardType == 4 ? 2 : 3;
            int b = card[counter];
            int tries = cardType == 1 ? b & 0x07 : cardType == 4 ? (b >> 4) & 0x0f : b;
            if (tries <= 0) {
                return -1;
            }
            boolean ok = Arrays.equals(key, Arrays.copyOfRange(card, pwd, pwd + len));
            if (cardType == 1) {
                card[counter] = (byte) (ok ? b | 0x07 : b & ~(tries & -tries));
            } else if (cardType == 4) {
                card[counter] = (byte) ((ok ? 0xf0 : (tries >> 1) << 4) | (b & 0x0f));
            } else {
                card[counter] = (byte) (ok ? 8 : tries - 1);
            }
            save();
            return ok ? 0 : -1;
        }
    }

    /**
     * An SLE4442's zone 2 reads back the stored password bytes here whether or not verify
     * succeeded, while a real SLE4442 reads its password bytes as zeros until the password has
     * been verified.
     */
    public int read(int slot, int zone, int address, byte[] buf) {
        synchronized (lock) {
            int at = locate(zone, address, buf.length, false);
            if (at < 0) {
                return -1;
            }
            System.arraycopy(card, at, buf, 0, buf.length);
            return buf.length;
        }
    }

    /**
     * No verify is needed before a write in this stub, and no SLE4442 protection bits are kept,
     * while a real SLE4442 or AT88SC102 accepts writes to its user memory only after its password
     * has been verified.
     */
    public int write(int slot, int zone, int address, byte[] data) {
        synchronized (lock) {
            int at = locate(zone, address, data.length, true);
            if (at < 0) {
                return -1;
            }
            System.arraycopy(data, 0, card, at, data.length);
            return save() ? 0 : -1;
        }
    }

    private static boolean ready() {
        return opened && powered && card != null;
    }

    // Index in the image of len bytes at address of zone, -1 when the card has no such place.
    private static int locate(int zone, int address, int len, boolean write) {
        if (!ready() || address < 0) {
            return -1;
        }
        int start;
        int size;
        if ((cardType == 1 || cardType == 3) && zone == 0) {
            start = 0;
            size = 256;
        } else if (cardType == 1 && zone == 2) {
            start = 256;
            size = 4;
        } else if (cardType == 4 && zone == 0) {
            if (write && address % 8 != 0) {
                return -1;
            }
            address = write ? address / 8 : address;
            start = 0;
            size = 178;
        } else if (cardType == 6 && zone == 3) {
            start = 0;
            size = 128;
        } else if (cardType == 6 && zone >= 4 && zone <= 11) {
            start = 128 + (zone - 4) * 256;
            size = 256;
        } else {
            return -1;
        }
        return address + len <= size ? start + address : -1;
    }

    private static boolean save() {
        if (cardFile == null) {
            return true;
        }
        byte[] f = new byte[card.length + 1];
        f[0] = (byte) cardType;
        System.arraycopy(card, 0, f, 1, card.length);
        try {
            Files.write(cardFile.toPath(), f);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
