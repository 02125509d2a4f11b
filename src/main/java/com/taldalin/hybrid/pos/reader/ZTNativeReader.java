/*
 * Drives a smart-card slot through ZTActivity.nativeReader for 4442, 102, 24C02 and 1608 memory
 * chips. It implements ICardReader by dispatching on chip.chipName to static per-chip helpers.
 * Every call uses the static SLOT, which setCardMod changes for all instances. getCardType opens
 * and powers the slot, waits for a card, reads its type and closes the slot again; getNvlChip
 * turns that type into a Chip. The read, write and change helpers do not open the slot themselves.
 * Before touching card memory, most of them check the card's remaining password attempts and
 * verify a key when one is given.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.activity.ZTActivity;
import com.taldalin.hybrid.util.HexDump;
import com.szzt.sdk.device.card.SmartCardSlotInfo;

public class ZTNativeReader implements ICardReader {

	/**
	 * Static and shared, so setCardMod affects every instance and every later call.
	 */
	private static int SLOT = 0;
	/**
	 * 60 000 ms, i.e. getCardType waits at most 60 seconds for a card.
	 */
	private static int TIMEOUT = 60 * 1000;
	
	//设置读卡器使用的卡座
	public static void setCardMod(int cardMod) {
		SLOT = cardMod;
	}
	
	//打开读卡器
	public boolean openDevice(){
		
		return openReader();
	}
	
	//关闭读卡器
	public boolean closeDevice(){
		return closeReader();
	}
	
	public boolean read(Chip chip){
		try {
			if (chip.chipName == Chip.CHIP_4442)
			{
				// No key is verified for a 4442 read, but read4442 still refuses when the attempt
				// counter is zero or unreadable.
				return read4442(0, Chip.BUF_4442_SIZE, chip.buf);
			}
			else if (chip.chipName == Chip.CHIP_102)
			{
				if (chip.secret != null)
				{	//依次尝试每组4位十六进制密码
					// The secret is a run of 4-hex-digit passwords: "A1B2FFFF" tries "A1B2" and
					// then "FFFF". The first one that verifies is stored back into chip.secret. A
					// length that is not a multiple of 4 makes substring throw, which the catch
					// turns into false.
					for (int i=0;i<chip.secret.length();i+=4)
					{
						String pwd = chip.secret.substring(i, i + 4);
						if (verify102Pwd(HexDump.hexStringToByteArray(pwd)))
						{
							chip.secret = pwd;
							return read102(0, Chip.BUF_102_SIZE, chip.buf, null);
						}
					}
					return false;
				}
				else
				{
					return read102(0, Chip.BUF_102_SIZE, chip.buf, null);
				}	
			}
			else if (chip.chipName == Chip.CHIP_24C02)
			{
				return read24C02(0, Chip.BUF_24C02_SIZE, chip.buf);
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	public boolean write(Chip chip, int block, int offset, int len, byte[] buf, byte[] secret){
		if (chip.chipName == Chip.CHIP_102)
		{
			return write102(offset, len, buf, secret);
		}
		else if (chip.chipName == Chip.CHIP_4442)
		{
			return write4442(offset, len, buf, secret);
		}
		else if (chip.chipName == Chip.CHIP_24C02)
		{
			return write24C02(offset, len, buf);
		}
		else if (chip.chipName == Chip.CHIP_1608)
		{
			return write1608(block, offset, len, buf, secret);
		}
		else
		{
			return false;
		}
	}
	
	public boolean verifyPwd(Chip chip, int block, byte[] secret){
		
		if (chip.chipName == Chip.CHIP_102)
		{
			// For 102 the secret holds 2-byte keys tried in order, so 4 bytes give two tries. With
			// an odd length, the last pair indexes past the end and throws.
			for (int i=0;i<secret.length;i+=2)
			{
				if (verify102Pwd(new byte[]{secret[i], secret[i + 1]}))
				{
					return true;
				}
			}
			return false;
		}
		else if (chip.chipName == Chip.CHIP_4442)
		{
			// For 4442 the keys are 3 bytes each, e.g. 6 bytes give two tries.
			for (int i=0;i<secret.length;i+=3)
			{
				if (verify4442Pwd(new byte[]{secret[i], secret[i + 1], secret[i + 2]}))
				{
					return true;
				}
			}
			return false;
		}
		else if (chip.chipName == Chip.CHIP_1608)
		{
			return verify1608Pwd(block, secret);
		}
		else
		{
			// Chips with no password step here, such as 24C02, count as verified.
			return true;
		}
	}
	
	public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret){
		if (chip.chipName == Chip.CHIP_102)
		{
			return change102Pwd(oldSecret, newSecret);
		}
		else if (chip.chipName == Chip.CHIP_4442)
		{
			return change4442Pwd(oldSecret, newSecret);
		}
		else if (chip.chipName == Chip.CHIP_1608)
		{
			return change1608Pwd(block, oldSecret, newSecret);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Maps the reader's card type to a chipName: 1→1, 4→0, 3→3, 6→Chip.CHIP_1608. No card (-1) or any other
	 * type gives null.
	 */
	public Chip getNvlChip(){
		int cardType = getCardType();
		if (cardType == 1)
		{
			return new Chip(Chip.CHIP_4442);
		}
		else if (cardType == 4)
		{
			return new Chip(Chip.CHIP_102);
		}
		else if (cardType == 3)
		{
			return new Chip(Chip.CHIP_24C02);
		}
		else if (cardType == 6)
		{
			return new Chip(Chip.CHIP_1608);
		}		
		else
		{
			return null;
		}
	}
	
	public static boolean openReader()
	{
		// Only the open result decides failure. powerOn's result is not checked, and the buffer it
		// fills is discarded.
		int ret = ZTActivity.nativeReader.open(SLOT, null);
		if (ret < 0)
		{
			return false;
		}
		byte buf[] = new byte[4];
		ZTActivity.nativeReader.powerOn(SLOT, buf);		
		return true;
	}
	
	public static boolean closeReader()
	{
		// The slot is powered off before closing, and only close's result decides the return
		// value.
		ZTActivity.nativeReader.powerOff(SLOT);		
		return (ZTActivity.nativeReader.close(SLOT) >= 0);
	}
	
	//-1表示异常或无卡，否则返回读卡器识别的卡类型
	public static int getCardType()
    {
        int ret;
        // The slot is opened here and closed in the finally block. A caller that accesses the card
        // afterwards must reopen it, for example with openDevice.
        if (!openReader())
        {
        	return -1;
        }
        try {
			
			SmartCardSlotInfo slot = new SmartCardSlotInfo();
			slot.power = 2;
			ZTActivity.nativeReader.setSlotInfo(SLOT, slot);
			ret = ZTActivity.nativeReader.queryPresence(SLOT);	
			// A zero or negative presence result returns -1 at once, without waiting for a card.
			if (ret <= 0)
			{
				return -1;
			}
			// This blocks up to TIMEOUT, and only a return of exactly 0 continues.
			ret = ZTActivity.nativeReader.waitForCard(SLOT, TIMEOUT);
			//Smart Card exists.
			if (ret != 0)
			{
				return -1;
			}
			return ZTActivity.nativeReader.getCardType(SLOT);				
		} catch (Exception e) {			
			return -1;
		} finally
		{		
			// This runs on every path after a successful open, including the early -1 returns and
			// exceptions.
			closeReader();
		}
    }
	
	//4442密码验证
	public static boolean verify4442Pwd(byte[] key)
    {
        int ret;
        // Only an exact 0 from verify counts as success.
        ret = ZTActivity.nativeReader.verify(SLOT, key, 0x12);
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	//4442密码修改
	public static boolean change4442Pwd(byte[] oldKey, byte[] newKey)
    {       
        // A zero counter or an unreadable one (-1) stops the change before any verify is tried.
        if (get4442PwdAttemptCnt() <= 0)
        {
            return false;
        }
        // A null oldKey skips verification and writes the new key directly.
        if (oldKey != null && !verify4442Pwd(oldKey))
        {
            return false;
        }	
        // The new key goes to area 0x02 at offset 0x01, next to the counter byte at offset 0 read
        // by get4442PwdAttemptCnt. Here only an exact 0 counts as success.
        int ret = ZTActivity.nativeReader.write(SLOT, 0x02, 0x01, newKey);
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	//4442密码次数
	public static int get4442PwdAttemptCnt()
    { 
        byte buf[] = new byte[1];
        int ret = ZTActivity.nativeReader.read(SLOT, 0x02, 0x00, buf);		
        // ret must be positive, so a read that returns 0 bytes is treated like an error (-1).
        if (ret > 0)
        {
            // The low three bits are counted from the top. For example 0x05: &0x07 gives 0x05 and
            // &0x06 gives 0x04, which both miss, but &0x04 matches, so the result is 1.
            if ((buf[0] & 0x07) == 0x07)
            {
                return 3;
            }
            else if ((buf[0] & 0x06) == 0x06)
            {
                return 2;
            }
            else if ((buf[0] & 0x04) == 0x04)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return -1;
        }
    }
	
	//4442读数据
	public static boolean read4442(int offset, int len, byte[] buf)
	{
		if (get4442PwdAttemptCnt() <= 0)
        {
            return false;
        }		
		int ret = ZTActivity.nativeReader.read(SLOT, 0x00, offset, buf);			
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }		
	}
	
	//4442写数据
	public static boolean write4442(int offset, int len, byte[] buf, byte[] key)
	{
		if (get4442PwdAttemptCnt() <= 0)
        {
            return false;
        }		
        if (key != null && !verify4442Pwd(key))
        {
            return false;
        }
		// Data writes accept any non-negative return, unlike the password change.
		int ret = ZTActivity.nativeReader.write(SLOT, 0x00, offset, buf);		
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
	}	
	
	//24C02读数据
	public static boolean read24C02(int offset, int len, byte[] buf)
	{
		// 24C02 access has no attempt counter or key check.
		int ret = ZTActivity.nativeReader.read(SLOT, 0x00, offset, buf);			
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }			
	}
	
	//24C02写数据
	public static boolean write24C02(int offset, int len, byte[] buf)
	{
		int ret = ZTActivity.nativeReader.write(SLOT, 0x00, offset, buf);		
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
	}	
	
	//102密码验证
	public static boolean verify102Pwd(byte[] key)
    {
        int ret;
        ret = ZTActivity.nativeReader.verify(SLOT, key, 0x12);
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	//102密码修改
	public static boolean change102Pwd(byte[] oldKey, byte[] newKey)
    {       
        if (get102PwdAttemptCnt() <= 0)
        {
            return false;
        }
        if (oldKey != null && !verify102Pwd(oldKey))
        {
            return false;
        }	
        // The 102 key is written at area 0, offset 0x50, and needs an exact 0 return.
        int ret = ZTActivity.nativeReader.write(SLOT, 0x00, 0x50, newKey);
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	//102密码次数
	public static int get102PwdAttemptCnt()
    { 
        byte buf[] = new byte[4];
        // Four bytes are read from offset 0x0c, but only the high nibble of the first byte is
        // used.
        int ret = ZTActivity.nativeReader.read(SLOT, 0x00, 0x0c, buf);		
        if (ret > 0)
        {
            // For example 0x7A: the high nibble 0x70 gives 3, while 0x50 matches no case and gives
            // 0.
            if ((buf[0] & 0xf0) == 0xf0)
            {
                return 4;
            }
            else if ((buf[0] & 0xf0) == 0x70)
            {
                return 3;
            }
            else if ((buf[0] & 0xf0) == 0x30)
            {
                return 2;
            }
            else if ((buf[0] & 0xf0) == 0x10)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return -1;
        }
    }	
	
	//102读数据
	public static boolean read102(int offset, int len, byte[] buf, byte[] key)
	{		
		int ret = get102PwdAttemptCnt();
		if (ret <= 0)
        {
            return false;
        }			
		if (key != null && !verify102Pwd(key))
        {
            return false;
        }		
		// offset is multiplied by 8 before it reaches the device, so offset 2 becomes 16. read()
		// always passes 0.
		ret = ZTActivity.nativeReader.read(SLOT, 0x00, offset * 8, buf);		
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }		
	}
	
	//102写数据
	public static boolean write102(int offset, int len, byte[] buf, byte[] key)
	{
		if (get102PwdAttemptCnt() <= 0)
        {
            return false;
        }		
		if (key != null && !verify102Pwd(key))
        {
            return false;
        }		
		// This uses the same ×8 offset scaling as read102.
		int ret = ZTActivity.nativeReader.write(SLOT, 0x00, offset * 8, buf);		
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }	
	}	
	
	//1608读数据
	public static boolean read1608(int block, int offset, int len, byte[] buf, byte[] key)
	{		
		// This works out to block − 4, e.g. block 9 reads area 5.
		int area = block + 4 - 8;			
		int ret = ZTActivity.nativeReader.verify(SLOT, key, block);
		if (ret != 0)
        {
            return false;
        }		
		ret = ZTActivity.nativeReader.read(SLOT, area, offset, buf);		
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }		
	}
	
	//1608写数据
	public static boolean write1608(int block, int offset, int len, byte[] buf, byte[] key)
	{
		if (get1608PwdAttemptCnt(block) <= 0)
        {
            return false;
        }		
		
		// Area is block + 4, e.g. block 1 writes area 5.
		int area = block + 4;				
		int ret = ZTActivity.nativeReader.verify(SLOT, key, block);
		if (ret != 0)
        {
            return false;
        }
		ret = ZTActivity.nativeReader.write(SLOT, area, offset, buf);		
		if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }	
	}	
	
	//1608密码次数
	public static int get1608PwdAttemptCnt(int block)
    { 
        byte buf[] = new byte[1];
        int address = 0;
        // Blocks above 7 use a second table: block 9 gives (1×8)+0x44 = 0x4C, and block 2 gives
        // 16+0x40 = 0x50. Both are read from area 3.
        if (block > 7) {
        	address = (block - 8) * 8 + 0x44;
        } else {
        	address = block * 8 + 0x40;
        }               
        int ret = ZTActivity.nativeReader.read(SLOT, 3, address, buf);		
        if (ret > 0)
        {
            // The raw signed byte is returned, so values of 0x80 or more come back negative and
            // block write1608, as does a failed read, which gives 0.
            return  buf[0]; 
        }
        else
        {
            return 0;
        }
    }	
	
	//1608密码验证
	public static boolean verify1608Pwd(int block, byte[] key)
    {
        int ret;
        ret = ZTActivity.nativeReader.verify(SLOT, key, block);
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }	
	
	//1608密码修改
	public static boolean change1608Pwd(int block, byte[] oldKey, byte[] key)
    {       
        // A null oldKey skips verification.
        if (oldKey != null)
        {
        	int ret = ZTActivity.nativeReader.verify(SLOT, oldKey, block);
        	if (ret != 0)
            {
                return false;
            }
        }	
        int address = 0;
        if (block > 7) {
        	// Each address is one above the matching counter byte: block 2 gives 0x51 and block 9
        	// gives 0x4D.
        	address = (block - 8) * 8 + 0x45;
        } else {
        	address = block * 8 + 0x41;
        }
        int ret = ZTActivity.nativeReader.write(SLOT, 3, address, key);
        // Any non-negative write result counts as success here, unlike the exact-0 rule in the 102
        // and 4442 changes.
        if (ret >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
