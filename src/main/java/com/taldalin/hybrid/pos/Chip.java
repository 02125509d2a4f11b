/*
 * Holds one memory card's identity and contents: the chip name picks the buffer size in the
 * constructor, a card reader fills buf, and the other methods inspect or render that buffer.
 * isBlankChip tests a chip-specific byte range for all 0xFF. getRegisters and bytes2HexStr turn
 * bytes into uppercase hex text, and hexStr2Bytes goes the other way. secret, newSecret and state
 * are filled by CardAgent during read, sell and issue, and removeDuplicatePass trims the password
 * list the cloud returns.
 */
package com.taldalin.hybrid.pos;

public class Chip {
	
	/**
	 * Numeric chip names; CardAgent.cloudRead sends this number as the CardType field.
	 */
	public static final int CHIP_UNKNWN = -1;
    public static final int CHIP_102 = 0;
    public static final int CHIP_4442 = 1;
	public static final int CHIP_24C01 = 2;
	public static final int CHIP_24C02 = 3;
	public static final int CHIP_24C16 = 4;
	public static final int CHIP_1608 = 5;
	
	/**
	 * Buffer sizes in bytes, one for each chip name the constructor allocates for.
	 */
	public static final int BUF_102_SIZE = 178;
	public static final int BUF_4442_SIZE = 256;
	public static final int BUF_24C01_SIZE = 128;
	public static final int BUF_24C02_SIZE = 256;
	public static final int BUF_24C16_SIZE = 256;

	public static final int MAX_BUF_SIZE = 256*9;
	
	/**
	 * Holds one of CardAgent's ERROR_* codes, written by CardAgent.get102Pass; ERROR_NOERROR is 0.
	 */
	public int state;
	public int chipName;
	
	/**
	 * Current card password as a hex string; the constructor resets it to null, and CardAgent
	 * fills it from the cloud before verifying.
	 */
	public String secret = "";
	// different with secret, does not change card password if equal "000000"
	public String newSecret = "";
	
	public byte[] buf;
	
	/**
	 * Only the five chip names with a size constant get a buffer; for CHIP_UNKNWN, CHIP_1608 or
	 * any other value, buf stays null.
	 */
	public Chip(int chipName) {
		this.chipName = chipName;
		secret = null;
		newSecret = null;
		
		if (chipName == CHIP_102) {
			buf = new byte[BUF_102_SIZE];
		} else if (chipName == CHIP_4442) {
			buf = new byte[BUF_4442_SIZE];
		} else if (chipName == CHIP_24C01) {
			buf = new byte[BUF_24C01_SIZE];
		} else if (chipName == CHIP_24C02) {
			buf = new byte[BUF_24C02_SIZE];
		} else if (chipName == CHIP_24C16) {
			buf = new byte[BUF_24C16_SIZE];
		}
	}
	
	/**
	 * The range checked differs by chip: bytes 10 to 19 for CHIP_102, bytes 32 to 255 for
	 * CHIP_4442, and the whole buffer for the 24Cxx chips. Any other chip name is never blank.
	 */
	public boolean isBlankChip() {
		if (chipName == CHIP_102) {
			return isEmpty(buf, 10, 10);
		} else if (chipName == CHIP_4442) {
			return isEmpty(buf, 32, 224);
		} else if (chipName == CHIP_24C01) {	
			return isEmpty(buf, 0, 128);
		} else if (chipName == CHIP_24C02) {
			return isEmpty(buf, 0, 256);
		} else if (chipName == CHIP_24C16) {
			return isEmpty(buf, 0, 256);
		}
		return false;
	}
	
	// true if every byte in the range is 0xFF
	private boolean isEmpty(byte[] buf, int offset, int len) {
		for (int i = offset; i < offset + len; i++) {
			if ((buf[i])!= (byte)0xFF) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Zeroes pass, then packs two hex characters per byte by shifting the previous nibble up. For
	 * example, "1AF0" gives pass[0]=0x1A, and for pass[1] 15*16+0=240 is cast to (byte)0xF0. pass
	 * must hold at least half the string's length, rounded up.
	 */
	public static void hexStr2Bytes(byte[] pass, String cscKmm) {
		for (int i = 0; i < pass.length; i++) pass[i] = 0;
		cscKmm = cscKmm.toUpperCase();
		for (int i = 0; i < cscKmm.length(); i++)
			pass[i / 2] = (byte) (pass[i / 2] * 16 + hexChar2Decimal(cscKmm.charAt(i)));
	}
	
	private static byte hexChar2Decimal(char c) {
		// Any character above '9' is taken as a letter, which is why the caller uppercases first:
		// 'A' gives 10 and 'F' gives 15.
		if (c > '9')
			return (byte) (c - 'A' + 10);
		else
			return (byte) (c - '0');
	}
	
	public String bytes2HexStr(int offset, int len) {
		String s = "";
		for (int i = offset; i < offset + len; i++) {
			// Bytes are signed in Java, so negatives are shifted into 0..255; byte -1 becomes 255
			// and prints as FF.
			int b = this.buf[i];
			if (b < 0) b += 256;
			s += dec2HexChr(b / 16) + "" + dec2HexChr(b & 0xF);
		}
		
		return s;
	}
	
	private char dec2HexChr(int b) {
		if (b > 9) {
			return (char)(b - 10 + (int)'A');
		} else {
			return (char)(b + (int)'0');
		}
	}
	
	/**
	 * Returns the whole buffer as hex, two characters per byte, so a 256-byte chip yields 512
	 * characters. Chip names without a buffer throw IllegalStateException.
	 */
	public String getRegisters() {
		if (chipName == CHIP_102) {
			return bytes2HexStr(0, Chip.BUF_102_SIZE);
		} else if (chipName == CHIP_4442) {
			return bytes2HexStr(0, Chip.BUF_4442_SIZE);
		} else if (chipName == CHIP_24C01) {
			return bytes2HexStr(0, Chip.BUF_24C01_SIZE);
		} else if (chipName == CHIP_24C02) {
			return bytes2HexStr(0, Chip.BUF_24C02_SIZE);
		} else if (chipName == CHIP_24C16) {
			return bytes2HexStr(0, Chip.BUF_24C16_SIZE);
		}
		throw new IllegalStateException("系统状态错误!");
	}
	
	// 102,4442
	// 去掉密码里的重复密码
	public String removeDuplicatePass(String cscKmm) {
		if (chipName != CHIP_102 && chipName != CHIP_4442) {
			return cscKmm;
		}
		
		// Passwords are fixed-width hex keys: 4 characters for CHIP_102 and 6 for CHIP_4442. The
		// input length must be a multiple of that width, or substring throws. First occurrences
		// keep their order; with width 4, "AAAABBBBAAAA" becomes "AAAABBBB".
		int keySize = (chipName == CHIP_102) ? 4 : 6;
		
		String s = "";

		
		for (int i = 0; i < cscKmm.length(); i += keySize) {
			String pwd = cscKmm.substring(i, i + keySize);
			boolean hasDup = false;
			for (int j = 0; j < s.length(); j += keySize) {
				String key = s.substring(j, j + keySize);
				if (key.equals(pwd)) {
					hasDup = true;
					break;
				}
			}
			
			if (!hasDup) {
				s += pwd;
			}
		}
		
		return s;
		
	}
}
