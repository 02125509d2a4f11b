/*
 * Reads and decodes gas-meter IC cards through a Bluetooth reader held by a BluetoothActivity, and
 * stores the decoded values as display strings in public fields. read102 handles contact cards: it
 * turns raw bytes into unsigned ints, lets foundToolCard claim test cards first, and otherwise
 * checks a password that getRemotePass derives from the card number before it reads the remaining
 * gas. readRF handles RF cards by sending commands through rwSendData, which frames, checksums and
 * retries each one; readMeterData and NPricePara decode test-card files into the same fields.
 * makeCard checks a password chosen by card markers and writes fixed blocks. No method resets the
 * fields, so values from an earlier read stay on the instance.
 */
package com.taldalin.hybrid.qinhua;

import blesps.Hex;
import blesps.ReadCard;

/**
 * Fields default to an empty string or false, so an empty field means no read on this instance has
 * set it.
 */
public class Card {
	/**
	 * Set by read102 when foundToolCard matches and by readRF for test cards; no code clears it.
	 */
	public boolean isToolCard = false;
	/**
	 * Set at the very start of readRF, so it stays true even if that read then throws.
	 */
	public boolean isRF = false;
	
	/**
	 * The branch that recognises the card replaces this label; in readRF a charge card with an
	 * unlisted purpose byte keeps the default.
	 */
	public String cardPurpose = "未知卡";
	/** 卡号码 */
	public String cardNo = "";
	/** 剩余气量 */
	public String surplusGM = "";
	/** 累计用气量 */
	public String useGas = "";
	/** 累计购气量 */
	public String sellGM = "";
	/** 购气次数 */
	public String sellCount = "";
	/** 未用气时间 */
	public String noUseDay = "";
	
	/** 是否有关阀功能 */
	public boolean isClose = false;
	/** 第一次关阀延时 */
	public String firstClose = "";
	/** 第二次关阀延时 */
	public String secondClose = "";
	/** 是否有阶梯功能 */
	public boolean isHK = false;
	/** 是否有上报功能 */
	public boolean isSB = false;
	/** 第一次上报延时 */
	public String firstSB = "";
	/** 第二次上报延时 */
	public String secondSB = "";
	
	/** 表内时间 */
	public String meterDT = "";
	/** 开阀电池时间 */
	public String kfTime = "";
	/** 关阀电池时间 */
	public String gfTime = "";
	/** 最大电池使用气量 */
	public String mcGas = "";

	/** 价格类型 */
	public String priceType = "";
	/** 单价 */
	public String price = "";
	/** 阶梯一档单价 */
	public String jtPriceOne = "";
	/** 阶梯一挡气量 */
	public String jtGasOne = "";
	/** 阶梯二挡单价 */
	public String jtPriceTwo = "";
	/** 阶梯二挡气量 */
	public String jtGasTwo = "";
	/** 阶梯三挡单价 */
	public String jtPriceThree = "";
	
	/** 是否有单价修改信息 */
	public boolean isModifyPrice = false;
	/** 修改单价时间 */
	public String modifyPriceDate = "";
	/** 新单价 */
	public String newPrice = "";
	
	/**
	 * These new ladder values are filled only when the price-change flag byte equals 1.
	 */
	public String jtPriceOneNew = "";
	public String jtGasOneNew = "";
	public String jtPriceTwoNew = "";
	public String jtGasTwoNew = "";
	public String jtPriceThreeNew = "";
	
	/** 允许用气数据标志 */
	public boolean isAllow = false;
	/** 允许用气气量 */
	public String allowGas = "";
	
	/** 计量状态信息 */
	public String meterState = "";
	/** 月用气量 */
	public String monthGas = "";

	/** 安检卡安检年 */
	public String AJyear = "";
	/** 安检卡安检日期 */
	public String AJday = "";
	/** 安检卡检查年 */
	public String BFyear = "";
	/** 安检卡检查日期 */
	public String BFday = "";
	/** 待机气量低一级 */
	public String BJgas1 = "";
	/** 待机气量低二级 */
	public String BJgas2 = "";
	/** 透支气量 */
	public String TZgas = "";
	/** 上次透支气量 */
	public String lastTZgas = "";
	/** 维修日期 */
	public String lastRepairDate = "";
	/** 这个阶梯的累计用气量 */
	public String jtSumGas = "";
	/**
	 * readMeterData builds this multi-line text, with CRLF after each line: a month header, 24
	 * cumulative-consumption lines, then any safety-check card records.
	 */
	public String strTemp = "";
	
	/**
	 * toHexStr and BinToAsc index this table with a nibble, 0..15, so output hex is uppercase.
	 */
	static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Every card operation goes through context.mBluetoothUtils.
	 */
	private BluetoothActivity context;
	
	public Card(BluetoothActivity context) {
		this.context = context;
	}
	
	/**
	 * 读取九表合一卡
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public Object read102(byte[] bytes) throws Exception {
		// complement yields 0..255 values so the comparisons with 0xAA, 0xA5 and 0x57 work; bytes
		// needs at least 22 entries because buf[21] is read.
		int[] buf = complement(bytes);
		// A value of 15 in byte 12 rejects the card before any password is tried.
		if (buf[12]==15) { throw new Exception("卡坏。"); }
		// Test cards are checked first; foundToolCard verifies its own password and fills the
		// fields, so the user-card path below never runs for them.
		if (foundToolCard(buf)) {
			isToolCard = true;
			return this;
		}
		
		// Four bytes from offset 17 give 8 uppercase hex digits; all 0xFF bytes mean the card is
		// blank.
		cardNo = toHexStr(buf, 17, 4);
		if (cardNo.equals("FFFFFFFF")) { throw new Exception("空白卡。"); } // 按照卡号判空
		String pass = getRemotePass(cardNo);
		// Any nonzero return from cmp_scRW counts as a failed check.
		int ret = context.mBluetoothUtils.cmp_scRW(0x01, pass);
		if (ret != 0) { throw new Exception("密码校验错误。"); }
		
		if (buf[2]==0xAA||buf[2]==0xA5) { // 该卡为新版用户卡
			// New-format cards take 5 bytes from offset 16, giving 10 hex digits.
			cardNo = toHexStr(buf, 16, 5);
			if (buf[21] == 6) {	// 赛福用户卡
				cardPurpose = "赛福用户卡";
				int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 2, 2));
				// Big-endian 16-bit value: data {0x01, 0x2C} gives 1*256+44 = 300.
				surplusGM = (data[0]*256+data[1]) + "";
			} else if (buf[21] == 8) { // 民用远传用户卡
				cardPurpose = "民用远传用户卡";
				int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0, 30));
				// Unless byte 1 carries one of the two markers, the remaining gas is reported as
				// 0.
				if (data[1] == 0xA5 || data[1] == 0xAA) {
					surplusGM = (data[24]*256+data[25]) + "";
				} else { surplusGM = "0"; }
			} else if (buf[21] == 9) {	// 工业远传用户卡
				cardPurpose = "工业远传用户卡";
				int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0, 30));
				if (data[1] == 0xA5 || data[1] == 0xAA) {
					// A 24-bit value whose high byte sits at index 14: data[14]=1, data[24]=0,
					// data[25]=10 gives 65546.
					surplusGM = (data[14]*256*256+data[24]*256+data[25]) + "";
				} else { surplusGM = "0"; }
			} else { throw new Exception("未知用户卡。"); }
		}
		else if ((buf[21] == 0x02 || buf[21] == 0x0C) &&	// 先判断卡类型
				"1A584152514753".equals(toHexStr(buf, 2, 7))) {	// 再判断卡标记
			// This branch needs both a type byte of 0x02 or 0x0C and the 7-byte marker at offset
			// 2.
			cardPurpose = "秦港用户卡";
			if (buf[21] == 2) {	// 普通卡
				cardNo = "00" + cardNo;
			} else if (buf[21] == 0x0C) {	// 终端卡
				int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x0E, 2));
				// Prefix digits come from data[0]: 5 gives "0"+"5" = "05"; 12 gives "16"+"2" =
				// "162", so the prefix length varies.
				int tmp16 = (data[0]/10)*16;
				cardNo = tmp16 + "" + (data[0]%10) + cardNo;
			} else { throw new Exception("未知用户卡。"); }
			// 剩余气量
			int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x02, 2));
			
			// These two values skip the second read and force 0.
			if (data[0]==44||data[0]==72) { // 开户卡和补卡
				surplusGM = "0";
			} else {
				data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x06, 2));
				// transform bit-reverses each byte before the 16-bit combine, and integer division
				// truncates: bytes 0x80, 0x00 become 1 and 0, so 256/10 gives "25".
				surplusGM = ((transform(data[0])*256+transform(data[1]))/10) + "";
			}
		}
		else {
			// Reached when neither the new-format marker nor the type-and-marker pair matched.
			throw new Exception("未知卡。");
		}
		return this;
	}
	
	/**
	 * Reverses the order of the low 8 bits, moving bit 7 to bit 0 and so on: 0x01 becomes 128 and
	 * 0x03 becomes 192; higher bits are ignored.
	 */
	private int transform(int b) {
		int mask1 = 0x80;
		int mask2 = 0x01;
		int dd = 0;
		for (int i=0; i<8; i++) {
			if ((b&mask1)>0) { dd += mask2; }
			mask1 = mask1>>1;
			mask2 = mask2<<1;
		}
		return dd;
	}
	
	/**
	 * Returns true only after it recognises a test card and fills its fields, and false for any
	 * other card; a failed password or a blank number throws. Each branch checks with its own
	 * fixed password string.
	 */
	private boolean foundToolCard(int[] buf) throws Exception {
		if (buf[2] == 0x57 && buf[21] == 6) {
			cardPurpose = "赛福检测卡";
			int ret = context.mBluetoothUtils.cmp_scRW(0x01, "5101");
			if (ret == 0) {
				int[] m_card = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x20, 30));
				// Five bytes from offset 15 of the returned block; the blank test below looks only
				// at the first four bytes.
				cardNo = toHexStr(m_card, 15, 5);
				// The values below are little-endian with a fraction byte printed unpadded: m_card
				// {5, 0x2C, 1} gives a remaining gas of "300.5"; the cumulative totals use three
				// bytes and long arithmetic.
				if (cardNo.startsWith("FFFFFFFF")) { throw new Exception("空白赛福检测卡。"); }
				
				// 剩余气量
				surplusGM = String.format("%d.%d", m_card[2]*256+m_card[1], m_card[0]);
				// 累计用气量
				useGas = String.format("%d.%d", (m_card[6]*256L*256L+m_card[5]*256L+m_card[4]), m_card[3]);
				// 累计购气量
				sellGM = String.format("%d.%d", (m_card[13]*256L*256L+m_card[12]*256L+m_card[11]), m_card[10]);
				// 购气 次数
				sellCount = String.format("%d", m_card[14]);
				// 未用气时间
				noUseDay = String.format("%d天%d秒", m_card[7], (m_card[9]*256+m_card[8]));
				
				// This card type always sets isClose; the two delays come from bytes 25 and 26.
				isClose = true;
				firstClose = String.format("%d", m_card[25]);
				secondClose = String.format("%d", m_card[26]);
				
				// Each flag is set only when its byte is exactly 1; nothing clears it.
				if (m_card[23] == 1) { isHK = true; }
				if (m_card[24] == 1) { isSB = true; }
				
				return true;
			} else {
				throw new Exception("密码校验错误。");
			}
		}
		else if (buf[2] == 0x57 && buf[21] == 8) {	// 民用联网检测卡
			cardPurpose = "民用远传检测卡";
			int ret = context.mBluetoothUtils.cmp_scRW(0x01, "5101");
			if (ret == 0) {
				int[] m_card = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x20, 30));
				cardNo = toHexStr(m_card, 15, 5);
				if (cardNo.startsWith("FFFFFFFF")) { throw new Exception("空白民用远传检测卡。"); }
				// 剩余气量
				surplusGM = String.format("%d", m_card[2]*256+m_card[1]);
				// 购气 次数
				sellCount = String.format("%d", m_card[14]);
				// Date bytes start at index 1 of the second block, and "20" is prefixed to the
				// year.
				m_card = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x3C, 8));
				meterDT = String.format("20%02d-%02d-%02d %02d:%02d:%02d",
						m_card[1], m_card[2], m_card[3], m_card[4], m_card[5], m_card[6]);
				
				return true;
			} else {
				throw new Exception("密码校验错误。");
			}
		}
		else if (buf[2] == 0x57 && buf[21] == 9) {	// 工业联网检测卡
			cardPurpose = "工业远传检测卡";
			// The industrial test card uses a password different from the other two kinds.
			int ret = context.mBluetoothUtils.cmp_scRW(0x01, "6080");
			if (ret == 0) {
				int[] m_card = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x20, 30));
				cardNo = toHexStr(m_card, 15, 5);
				if (cardNo.startsWith("FFFFFFFF")) { throw new Exception("空白工业远传检测卡。"); }
				// 剩余气量
				int[] buffer = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x40, 8));
				// The high byte comes from a separate read: buffer[6]=1, m_card[2]=0, m_card[1]=5
				// gives 65541.
				surplusGM = String.format("%d", buffer[6]*256*256+m_card[2]*256+m_card[1]);
				// 购气 次数
				sellCount = String.format("%d", m_card[14]);
				m_card = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x3C, 8));
				meterDT = String.format("20%02d-%02d-%02d %02d:%02d:%02d",
						m_card[1], m_card[2], m_card[3], m_card[4], m_card[5], m_card[6]);
				// Unlike the other reads, this one passes 0x00 as the first argument.
				buffer = complement(context.mBluetoothUtils.rd_datRW(0x00, 0x4E, 8));
				// %02d pads to two digits, so 7 prints as "07"; larger values print in full.
				kfTime = String.format("%02d", buffer[0]);
				gfTime = String.format("%02d", buffer[1]);
				mcGas = String.format("%02d", buffer[2]);
				
				return true;
			} else {
				throw new Exception("密码校验错误。");
			}
		}
		else if (buf[2] == 0x55 && (buf[21] == 0x02 || buf[21] == 0x0C)) {
			cardPurpose = "秦港检测卡";
			int ret = context.mBluetoothUtils.cmp_scRW(0x01, "4840");
			if (ret == 0) {
				// The number comes from the header buffer already read, not from a new block.
				cardNo = toHexStr(buf, 17, 4);
				if (cardNo.equals("FFFFFFFF")) { throw new Exception("空白秦港检测卡。"); }
				
				if (buf[21] == 2) {	// 普通卡
					cardNo = "00" + cardNo;
				} else if (buf[21] == 0x0C) {	// 终端卡
					int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x0E, 2));
					int tmp16 = (data[0]/10)*16;
					cardNo = tmp16 + "" + (data[0]%10) + cardNo;
				} else { throw new Exception("未知卡。"); }
				
				int[] data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x02, 2));
				
				if (data[0]==44||data[0]==72) { surplusGM = "0"; }
				else {
					data = complement(context.mBluetoothUtils.rd_datRW(0x01, 0x06, 2));
					surplusGM = ((transform(data[0])*256+transform(data[1]))/10) + "";
				}
				
				return true;
			} else { throw new Exception("密码校验错误。"); }
		}
		// Not a test card, so read102 goes on with the user-card checks.
		return false;
	}
	
	/**
	 * 读取射频卡
	 * @return
	 * @throws Exception
	 */
	public Object readRF() throws Exception {
		// Set before any communication.
		isRF = true;
		ReadCard readCard = new ReadCard();
		// These commands must run in this order; each call overwrites readCard.byRecv, and the
		// code reads payload bytes from index 4 of it. The second argument is the response length
		// handed to checkdata2.
		rwSendData("00a40000023f01", 11, readCard);
		rwSendData("00a40000020021", 11, readCard);
		rwSendData("00b000000c", 9, readCard);
		// The local buffer assembles multi-part reads; firstLen and secondLen track how much has
		// been copied.
		byte[] byRecv = new byte[512];
		int firstLen = 0;
		int secondLen = 0;
		
		// Byte 15 of the third response selects the card kind: 0x22 is a charge card and 7 a test
		// card.
		if (readCard.byRecv[15]==0x22) { // 是充值卡
			// Response bytes 4 to 8, each turned into hex text and joined.
			cardNo = Hex.intToHexString(readCard.byRecv[4]&0xFF)
					+ Hex.intToHexString(readCard.byRecv[5]&0xFF)
					+ Hex.intToHexString(readCard.byRecv[6]&0xFF)
					+ Hex.intToHexString(readCard.byRecv[7]&0xFF)
					+ Hex.intToHexString(readCard.byRecv[8]&0xFF);
			// Byte 4 of this response sets the purpose; any value other than the three listed
			// leaves cardPurpose unchanged.
			rwSendData("00b0840003", 9, readCard);
			if ((readCard.byRecv[4] & 0xFF) == 0x81) {
				cardPurpose = "开户卡";
			} else if ((readCard.byRecv[4] & 0xFF) == 0x01) {
				cardPurpose = "补卡";
			} else if ((readCard.byRecv[4] & 0xFF) == 0x00) {
				cardPurpose = "购气卡";
			}
			sellCount = (readCard.byRecv[6] & 0xFF)%256+"";
			
			// If the first balance command throws, a fallback command is tried; an exception from
			// the fallback propagates. Either way the balance is read from bytes 4 to 7.
			try {
				rwSendData("805c000204", 9, readCard);
			} catch (Exception ex) {
				rwSendData("00b2011404", 9, readCard);
			}
			Double surplus;
			// A set sign bit marks a negative balance: the three integer bytes are bit-inverted,
			// combined, and then negated; byte 7 holds hundredths and is not inverted. Bytes FF FF
			// FE 32 become 00 00 01, giving 1 + 50/100 and then "-1.50".
			if ((readCard.byRecv[4] & 0x80) != 0) { // 负数
				readCard.byRecv[4] = (byte) ~readCard.byRecv[4];
				readCard.byRecv[5] = (byte) ~readCard.byRecv[5];
				readCard.byRecv[6] = (byte) ~readCard.byRecv[6];
				surplus = (readCard.byRecv[4]&0xFF)*256*256 + (readCard.byRecv[5]&0xFF)*256 + (readCard.byRecv[6]&0xFF)
						+ (readCard.byRecv[7]&0xFF)/100d;
				surplus = -surplus; // 加负号
			} else {
				surplus = (readCard.byRecv[4]&0xFF)*256*256 + (readCard.byRecv[5]&0xFF)*256 + (readCard.byRecv[6]&0xFF)
						+ (readCard.byRecv[7]&0xFF)/100d;
			}
			surplusGM = String.format("%.02f", surplus);
			
			rwSendData("00a40000020007", 11, readCard);	// 激活收费参数文件
			rwSendData("00b0000028", 9, readCard);
			// The payload length is intRecv - 7; checkRecv throws before arraycopy if it would not
			// fit, and the copy starts at response index 4.
			firstLen = readCard.intRecv - 7;
			checkRecv(readCard, byRecv, 0);
			System.arraycopy(readCard.byRecv, 4, byRecv, 0, firstLen);
			// This second chunk is appended right after firstLen bytes.
			rwSendData("00b0002828", 9, readCard);		// 读取共0x50个字节
			secondLen = readCard.intRecv - 7;
			checkRecv(readCard, byRecv, firstLen);
			System.arraycopy(readCard.byRecv, 4, byRecv, firstLen, secondLen);
			// Byte 7 of the assembled buffer picks the price layout; any other value leaves every
			// price field empty.
			if (byRecv[7] == 0) { // 普通单价
				priceType = "普通单价";
				// Two signed bytes give the whole and two-digit fraction parts: 3 and 50 give
				// "3.50".
				price = String.format("%d.%02d", byRecv[8], byRecv[9]);
				if (byRecv[20] == 1) { // 有单价修改记录
					isModifyPrice = true;
					modifyPriceDate = String.format("20%02d-%02d-%02d %02d:%02d:%02d", byRecv[21], byRecv[22], byRecv[23], byRecv[24], byRecv[25], byRecv[26]);
					newPrice = String.format("%d.%02d", byRecv[27], byRecv[28]);
				}
			} else if (byRecv[7] == 1) { // 阶梯单价
				priceType = "阶梯单价";
				jtPriceOne = String.format("%d.%02d", byRecv[8], byRecv[9]);
				// A 24-bit big-endian gas amount: 0x00, 0x01, 0x2C gives "300".
				jtGasOne = String.format("%d", 256*256*(byRecv[10]&0xFF) + 256*(byRecv[11]&0xFF) + (byRecv[12]&0xFF));
				jtPriceTwo = String.format("%d.%02d", byRecv[13], byRecv[14]);
				jtGasTwo = String.format("%d", 256*256*(byRecv[15]&0xFF) + 256*(byRecv[16]&0xFF) + (byRecv[17]&0xFF));
				jtPriceThree = String.format("%d.%02d", byRecv[18], byRecv[19]);
				if (byRecv[20] == 1) { // 有单价修改记录
					isModifyPrice = true;
					modifyPriceDate = String.format("20%02d-%02d-%02d %02d:%02d:%02d", byRecv[21], byRecv[22], byRecv[23], byRecv[24], byRecv[25], byRecv[26]);
					jtPriceOneNew = String.format("%d.%02d", byRecv[27], byRecv[28]);
					jtGasOneNew = String.format("%d", 256*256*(byRecv[29]&0xFF) + 256*(byRecv[30]&0xFF) + (byRecv[31]&0xFF));
					jtPriceTwoNew = String.format("%d.%02d", byRecv[32], byRecv[33]);
					jtGasTwoNew = String.format("%d", 256*256*(byRecv[34]&0xFF) + 256*(byRecv[35]&0xFF) + (byRecv[36]&0xFF));
					jtPriceThreeNew = String.format("%d.%02d", byRecv[37], byRecv[38]);
				}
			}
			
			
			// The response to this read carries the valve-delay flag at byte 4 and the allowance
			// type at byte 7.
			rwSendData("00b088000F", 9, readCard);
			if (readCard.byRecv[4] == 1) { // 有关阀延时记录
				isClose = true;
				firstClose = String.format("%d", readCard.byRecv[5]);
				secondClose = String.format("%d", readCard.byRecv[6]);
			}
			// Type 9 takes a 16-bit amount from bytes 14 and 15; type 1 below takes a 24-bit
			// amount from bytes 8 to 10. Only one of the two can match.
			if (readCard.byRecv[7] == 9) { // 有故障补偿
				isAllow = true;
				allowGas = String.format("%d", (readCard.byRecv[14]&0xFF)*256+(readCard.byRecv[15]&0xFF));
			}
			if (readCard.byRecv[7] == 1) { // 有未用气量清零
				isAllow = true;
				allowGas = String.format("%d", 256*256*(readCard.byRecv[8]&0xFF) + 256*(readCard.byRecv[9]&0xFF) + (readCard.byRecv[10]&0xFF));
			}
		} else if (readCard.byRecv[15]==7) { // 是检测卡
			cardPurpose = "检测卡";
			isToolCard = true;
			// readMeterData sets its own lengths; the zeros passed here are not read, and its
			// changes do not return to this method.
			readMeterData(byRecv, firstLen, secondLen, readCard);
		} else { throw new Exception("未知卡。"); }
		
		return this;
	}
	
	/**
	 * 计量状态信息转换
	 * @param ch1
	 * @param ch2
	 * @return
	 */
	private String DefineChange(int ch1, int ch2) {
		// Appends one label for each set bit; labels from ch1 end in "-" and those from ch2 do
		// not. For example ch1=0x03, ch2=0 gives "无气量-安检-".
		String temp4 = "";
		if ((ch1&1) > 0) { temp4 += "无气量-"; }
		if ((ch1&2) > 0) { temp4 += "安检-"; }
		if ((ch1&4) > 0) { temp4 += "外置电池掉电-"; }
		if ((ch1&8) > 0) { temp4 += "过流-"; }
		if ((ch1&0x10) > 0) { temp4 += "死表2-"; }
		if ((ch1&0x20) > 0) { temp4 += "死表1后开阀-"; }
		if ((ch1&0x40) > 0) { temp4 += "死表1-"; }
		if ((ch1&0x80) > 0) { temp4 += "泄露-"; }
		if ((ch2&1) > 0) { temp4 += "关阀"; }
		if ((ch2&4) > 0) { temp4 += "外置电池低电"; }
		if ((ch2&8) > 0) { temp4 += "磁干扰"; }
		if ((ch2&0x20) > 0) { temp4 += "内置电池低电"; }
		if ((ch2&0x80) > 0) { temp4 += "欠量"; }
		// The reference comparison works because temp4 is still the same interned literal when
		// nothing was appended, and any append makes it non-empty.
		if (temp4 == "") { temp4 += "正常"; }
		return temp4;
	}
	
	/**
	 * 读卡detail按钮的检测卡（0x07）
	 * @param byRecv
	 * @param firstLen
	 * @param secondLen
	 * @param readCard
	 * @throws Exception
	 */
	private void readMeterData(byte[] byRecv, int firstLen, int secondLen, ReadCard readCard) throws Exception {
		// Selects a file and reads it in four chunks appended into byRecv: 0x30 from 0, 0x2E from
		// 0x30, 0x32 from 0x5E and 0x29 from 0x90, 185 bytes in all. The firstLen and secondLen
		// parameters serve only as locals.
		rwSendData("00a40000020003", 11, readCard);
		rwSendData("00b0000030", 11, readCard); 
		firstLen = readCard.intRecv - 7;
		checkRecv(readCard, byRecv, 0);
		System.arraycopy(readCard.byRecv, 4, byRecv, 0, firstLen);
		rwSendData("00b000302E", 11, readCard); // 共读取捡测卡文件1和文件2的前0x5E个字节
		secondLen = readCard.intRecv - 7;
		checkRecv(readCard, byRecv, firstLen);
		System.arraycopy(readCard.byRecv, 4, byRecv, firstLen, secondLen);
		rwSendData("00b0005E32", 11, readCard);
		// firstLen turns into the running write offset for the next chunk.
		firstLen += secondLen;
		secondLen = readCard.intRecv - 7;
		checkRecv(readCard, byRecv, firstLen);
		System.arraycopy(readCard.byRecv, 4, byRecv, firstLen, secondLen);// 文件3和文件4开始(byRecv[94])
		rwSendData("00b0009029", 11, readCard);
		firstLen += secondLen;
		secondLen = readCard.intRecv - 7;
		checkRecv(readCard, byRecv, firstLen);
		System.arraycopy(readCard.byRecv, 4, byRecv, firstLen, secondLen);
		
		// Negative balance: bytes 5 to 7 are bit-inverted in place and "-" is prefixed; fraction
		// byte 8 is not inverted. FF FF FE with 0x05 gives "-1.05".
		if ((byRecv[5]&0x80) > 0) { // 负数
			byRecv[5] ^= 0xFFFFFFFF; // 取反
			byRecv[6] ^= 0xFFFFFFFF; // 取反
			byRecv[7] ^= 0xFFFFFFFF; // 取反
			surplusGM = String.format("-%d.%02d", 256*256*(byRecv[5]&0xFF) + 256*(byRecv[6]&0xFF) + (byRecv[7]&0xFF), byRecv[8]);
		} else {
			surplusGM = String.format("%d.%02d", 256*256*(byRecv[5]&0xFF) + 256*(byRecv[6]&0xFF) + (byRecv[7]&0xFF), byRecv[8]);
		}
		useGas = String.format("%d.%02d", 256*256*(byRecv[9]&0xFF) + 256*(byRecv[10]&0xFF) + (byRecv[11]&0xFF), byRecv[12]);
		sellGM = String.format("%d.%02d", 256*256*(byRecv[13]&0xFF) + 256*(byRecv[14]&0xFF) + (byRecv[15]&0xFF), byRecv[16]);
		sellCount = String.format("%d", byRecv[17]);
		price = String.format("%d.%02d", byRecv[18], byRecv[19]);
		meterDT = String.format("20%02d-%02d-%02d %02d:%02d:%02d",
				byRecv[20], byRecv[21], byRecv[22], byRecv[23], byRecv[24], byRecv[25]);
		// Days from byte 26 and seconds as a 16-bit value from bytes 27 and 28.
		noUseDay = String.format("%d天%d秒", byRecv[26], 256 * (byRecv[27]&0xFF) + (byRecv[28]&0xFF));
		
		if (byRecv[29] == 1) {
			isSB = true;
			firstSB = String.format("%d", byRecv[30]);
			secondSB = String.format("%d", byRecv[31]);
		}
		if (byRecv[32] == 1) { // 匹克带有故障补偿
			isAllow = true;
			allowGas = String.format("%d", 256*256*(byRecv[33]&0xFF) + 256*(byRecv[34]&0xFF) + (byRecv[35]&0xFF));
		}
		// Lowercase hex; Formatter prints a negative byte as its unsigned value, so 0xFF becomes
		// "ff".
		cardNo = String.format("%02x%02x%02x%02x%02x", byRecv[36], byRecv[37], byRecv[38], byRecv[39], byRecv[40]);
		// Status bits come from bytes 41 and 42.
		meterState = DefineChange(byRecv[41]&0xFF, byRecv[42]&0xFF);
		if (byRecv[43] == 1) { isHK = true; } // 匹克有阶梯
		// 读取捡测卡是否有匹克的阶梯参数
		if (byRecv[46]<=1 && byRecv[47]<50) {
			// When byte 46 is at most 1 and byte 47 below 50, a signed comparison that negative
			// bytes also pass, NPricePara decodes the layout with the movable offset; otherwise
			// byte 45 selects a layout at fixed offsets.
			NPricePara(byRecv);
		} else {
			if (byRecv[45] == 0) { // 普通单价
				priceType = "普通单价";
				price = String.format("%d.%02d", byRecv[46], byRecv[47]);
				if (byRecv[58] == 1) { // 有单价修改记录
					isModifyPrice = true;
					modifyPriceDate = String.format("20%02d-%02d-%02d %02d:%02d:%02d", 
							byRecv[59], byRecv[60], byRecv[61], byRecv[62], byRecv[63], byRecv[64]);
					newPrice = String.format("%d.%02d", byRecv[65], byRecv[66]);
				}
			} else if (byRecv[45] == 1) { // 九合点阶梯单价
				priceType = "阶梯单价";
				jtPriceOne = String.format("%d.%02d", byRecv[46], byRecv[47]);
				jtGasOne = String.format("%d", 256*256*(byRecv[48]&0xFF) + 256*(byRecv[49]&0xFF) + (byRecv[50]&0xFF));
				jtPriceTwo = String.format("%d.%02d", byRecv[51], byRecv[52]);
				jtGasTwo = String.format("%d", 256*256*(byRecv[53]&0xFF) + 256*(byRecv[54]&0xFF) + (byRecv[55]&0xFF));
				jtPriceThree = String.format("%d.%02d", byRecv[56], byRecv[57]);
				
				if (byRecv[58] == 1) { // 有单价修改记录
					isModifyPrice = true;
					modifyPriceDate = String.format("20%02d-%02d-%02d %02d:%02d:%02d",
							byRecv[59], byRecv[60], byRecv[61], byRecv[62], byRecv[63], byRecv[64]);
					jtPriceOneNew = String.format("%d.%02d", byRecv[65], byRecv[66]);
					jtGasOneNew = String.format("%d", 256*256*(byRecv[67]&0xFF) + 256*(byRecv[68]&0xFF) + (byRecv[69]&0xFF));
					jtPriceTwoNew = String.format("%d.%02d", byRecv[70], byRecv[71]);
					jtGasTwoNew = String.format("%d", 256*256*(byRecv[72]&0xFF) + 256*(byRecv[73]&0xFF) + (byRecv[74]&0xFF));
					jtPriceThreeNew = String.format("%d.%02d", byRecv[75], byRecv[76]);
				}
				// The monthly amount is set only for the ladder layout.
				monthGas = String.format("%d.%02d", 256*256*(byRecv[77]&0xFF) + 256*(byRecv[78]&0xFF) + (byRecv[79]&0xFF), byRecv[80]);
			}
		}
		
		// 累计消耗量、安检卡、CCC
		rwSendData("00a40000020005", 11, readCard);
		// Selects a second file and reads 0x31 then 0x32 bytes, 0x63 in all, overwriting byRecv
		// from index 0.
		rwSendData("00b0000031", 11, readCard); 
		firstLen = readCard.intRecv - 7; 
		checkRecv(readCard, byRecv, 0);
		System.arraycopy(readCard.byRecv, 4, byRecv, 0, firstLen);
		rwSendData("00b0003132", 11, readCard);		// 读取共0x63
		secondLen = readCard.intRecv - 7;
		checkRecv(readCard, byRecv, firstLen);
		System.arraycopy(readCard.byRecv, 4, byRecv, firstLen, secondLen); 
		// 累计消耗量部分
		strTemp = String.format("累计消耗量所属月份: %02d年%02d月\r\n", byRecv[96], byRecv[97]);
		// Each of the 24 records has 4 bytes at i*4: a 24-bit whole part and a fraction byte, so
		// 00 01 2C 05 gives "300.05".
		for (int i=0; i<24; i++) {
			strTemp += String.format("累计消耗量%d:%d.%02d\r\n", (i+1), 256*256*(byRecv[i*4]&0xFF) + 256*(byRecv[i*4+1]&0xFF) + (byRecv[i*4+2]&0xFF), byRecv[i*4+3]);
		}
		// Byte 98 holds the record count; 0 and 255 both mean no records are read.
		if (byRecv[98] != 0 && (byRecv[98] & 0xFF) != 255) { // 表安检卡数量
			// These chunks overwrite byRecv from index 0, but only up to index 93, so the count in
			// byte 98 from the earlier read survives for the loop below.
			rwSendData(String.format("00b00063%02x", 0x30), 11, readCard); // 从0x63开始读0x30个字节
			firstLen = readCard.intRecv - 7; 
			checkRecv(readCard, byRecv, 0);
			System.arraycopy(readCard.byRecv, 4, byRecv, 0, firstLen);
			rwSendData(String.format("00b00093%02x", 0x2E), 11, readCard);
			secondLen = readCard.intRecv - 7;
			checkRecv(readCard, byRecv, firstLen);
			System.arraycopy(readCard.byRecv, 4, byRecv, firstLen, secondLen); 
			// 遇到全零的安检卡记录即停止
			for (int i=0; i<byRecv[98] && i*6+5 < byRecv.length && (byRecv[i*6] != 0 || byRecv[i*6+1] != 0 || byRecv[i*6+2] != 0); i++) {
				strTemp += String.format("安检卡信息%d: %x%02x%02x  %02d年%02d月%02d日\r\n", (i+1), 
						byRecv[i*6], byRecv[i*6+1], byRecv[i*6+2], byRecv[i*6+3], byRecv[i*6+4], byRecv[i*6+5]);
			}
			// Read from the newly copied data, and only when records exist.
			AJday = String.format("%d", 256*(byRecv[90]&0xFF) + (byRecv[91]&0xFF));// 安检卡安检日期
			BFday = String.format("%d", 256*(byRecv[92]&0xFF) + (byRecv[93]&0xFF));// 安检卡检查日期
		}
		
		// 读取CCC
		rwSendData("00b085C112", 11, readCard);
		if ((readCard.byRecv[4] & 0xFF) == 0xAA && readCard.byRecv[5] == 0x55) {
			AJyear = String.format("%d", readCard.byRecv[7]);
			BFyear = String.format("%d", readCard.byRecv[8]);
			BJgas1 = String.format("%d", readCard.byRecv[9]);
			BJgas2 = String.format("%d", readCard.byRecv[10]);
			TZgas = String.format("%d.%02d", 256*256*(readCard.byRecv[11]&0xFF)+256*(readCard.byRecv[12]&0xFF)+(readCard.byRecv[13]&0xFF), readCard.byRecv[14]);
			lastTZgas = String.format("%d.%02d", 256*256*(readCard.byRecv[15]&0xFF)+256*(readCard.byRecv[16]&0xFF)+(readCard.byRecv[17]&0xFF), readCard.byRecv[18]);
			// Date parts are printed without padding.
			lastRepairDate = String.format("%d-%d-%d", readCard.byRecv[19], readCard.byRecv[20], readCard.byRecv[21]);
		}
	}
	
	/**
	 * 拟合价格参数显示
	 * @param buf
	 */
	private void NPricePara(byte[] buf) {
		// buf[51] is raised to at least 12 in the caller's buffer and sets the base offset
		// 53+buf[51]*2; 12 gives base 77, and even 127 stays within the 512-byte buffer.
		if (buf[51]<12) { buf[51] = 12; }
		if (buf[45] == 0) { // 普通单价
			priceType = "普通单价";
			// The plain price is always read at 77 and 78, whatever buf[51] holds.
			price = String.format("%d.%02d", buf[77], buf[78]);
			if (buf[46] == 1) { // 有单价修改记录
				isModifyPrice = true;
				// This date has four parts and no "20" prefix.
				modifyPriceDate = String.format("%02d-%02d-%02d %02d", buf[47], buf[48], buf[49], buf[50]);
				newPrice = String.format("%d.%02d", buf[89], buf[90]);
			}
		} else { // 阶梯单价
			priceType = "阶梯单价";
			// The ladder fields occupy base+0 to base+23.
			jtPriceOne = String.format("%d.%02d", buf[53+buf[51]*2], buf[54+buf[51]*2]);
			jtGasOne = String.format("%d", 256*256*(buf[55+buf[51]*2]&0xFF) + 256*(buf[56+buf[51]*2]&0xFF) + (buf[57+buf[51]*2]&0xFF));
			jtPriceTwo = String.format("%d.%02d", buf[58+buf[51]*2], buf[59+buf[51]*2]);
			jtGasTwo = String.format("%d", 256*256*(buf[60+buf[51]*2]&0xFF) + 256*(buf[61+buf[51]*2]&0xFF) + (buf[62+buf[51]*2]&0xFF));
			jtPriceThree = String.format("%d.%02d", buf[63+buf[51]*2], buf[64+buf[51]*2]);
			if (buf[46] == 1) { // 有单价修改记录
				isModifyPrice = true;
				modifyPriceDate = String.format("%02d-%02d-%02d %02d", buf[47], buf[48], buf[49], buf[50]);
				jtPriceOneNew = String.format("%d.%02d", buf[65+buf[51]*2], buf[66+buf[51]*2]);
				jtGasOneNew = String.format("%d", 256*256*(buf[67+buf[51]*2]&0xFF) + 256*(buf[68+buf[51]*2]&0xFF) + (buf[69+buf[51]*2]&0xFF));
				jtPriceTwoNew = String.format("%d.%02d", buf[70+buf[51]*2], buf[71+buf[51]*2]);
				jtGasTwoNew = String.format("%d", 256*256*(buf[72+buf[51]*2]&0xFF) + 256*(buf[73+buf[51]*2]&0xFF) + (buf[74+buf[51]*2]&0xFF));
				jtPriceThreeNew = String.format("%d.%02d", buf[75+buf[51]*2], buf[76+buf[51]*2]);
			}
			// 这个阶梯的累计用气量
			int sumPos = 53+buf[51]*2+buf[52+buf[51]*2]*24;
			if (sumPos >= 0 && sumPos + 3 < buf.length) {
				jtSumGas = String.format("%d.%02d",
						256*256*(buf[sumPos]&0xFF) + 256*(buf[sumPos+1]&0xFF) + (buf[sumPos+2]&0xFF),
						buf[sumPos+3]);
			}
		}
	}
	
	/**
	 * 通过蓝牙发送递送APDU指令给RF并返回RF数据
	 * @param strDataString
	 * @param len
	 * @param readCard
	 * @throws Exception
	 */
	private void rwSendData(String strDataString, int len, ReadCard readCard) throws Exception {
		// Frame layout: a length byte (command length + 2), the fixed bytes 6 and 2, the command,
		// then a checksum byte equal to the 8-bit wrapped sum of every byte before it. Each call
		// waits 50 ms first.
		Thread.sleep(50);
		byte[] byTemp = new byte[64];
		byTemp = Hex.HexStringBytes(strDataString);
		
		byte[] by = new byte[byTemp.length + 4];
		by[0] = (byte) (byTemp.length + 2);
		by[1] = 6;
		by[2] = 2; 
		
		System.arraycopy(byTemp, 0, by, 3, byTemp.length);
		
		byte re = 0;
		for (int i=0; i<byTemp.length+3; i++) {
			re+= by[i];
		}
		by[byTemp.length + 3] = re;
		
		int ret = -1;
		// Up to three tries: a failed write throws at once, and only a nonzero checkdata2 result
		// leads to a retry; three failures throw.
		for (int i=0; i<3; i++) {
			ret = context.mBluetoothUtils.onwrite2(by);
			if (ret != 0) { throw new Exception("蓝牙交互错误。"); }
			ret = context.mBluetoothUtils.checkdata2(readCard, len);
			if (ret == 0) { break; }
		}
		if (ret != 0) { throw new Exception("读取数据出错。"); }
	}
	
	/**
	 * 校验应答数据长度是否能放入目标缓冲区
	 * @param readCard
	 * @param dest
	 * @param destPos
	 * @throws Exception
	 */
	private void checkRecv(ReadCard readCard, byte[] dest, int destPos) throws Exception {
		// The payload of n = intRecv - 7 bytes is copied from response index 4, so it must fit in
		// byRecv and in dest from destPos; intRecv 55 needs 48 free bytes.
		int n = readCard.intRecv - 7;
		if (n < 0 || n + 4 > readCard.byRecv.length || destPos < 0 || destPos + n > dest.length) {
			throw new Exception("读取数据出错。");
		}
	}
	
	/**
	 * 制卡
	 * @param bytes Card读出来的原始数据
	 * @param params 制卡必须的参数
	 * @return Card对象
	 */
	public Object makeCard(byte[] bytes, Object[] params) throws Exception {
		// Passwords are chosen by the same markers foundToolCard uses, though the Qinhuang case
		// here accepts type 0x02 only. Any other card passes only when its number is blank and the
		// "F0F0" check succeeds.
		String dataStr;
		int[] buf = complement(bytes);
		int ret = 0;
		
		// 判断表类型
		if (buf[2]==0x57 && buf[21]==6) {
			ret = context.mBluetoothUtils.cmp_scRW(0x01, "5101");
			if (ret!=0) { throw new Exception("密码校验错误。"); }
		}
		else if (buf[2]==0x57 && buf[21]==8) {
			ret = context.mBluetoothUtils.cmp_scRW(0x01, "5101");
			if (ret!=0) { throw new Exception("密码校验错误。"); }
		}
		else if (buf[2]==0x57 && buf[21]==9) {
			ret = context.mBluetoothUtils.cmp_scRW(0x01, "6080");
			if (ret!=0) { throw new Exception("密码校验错误。"); }
		}
		else if (buf[2]==0x55 && buf[21]==0x02) { // 卡标识 秦港
			ret = context.mBluetoothUtils.cmp_scRW(0x01, "4840");
			if (ret!=0) { throw new Exception("密码校验错误。"); }
		}
		else if (!("FFFFFFFF".equals(toHexStr(buf, 17, 4)))) { // 如果绑到非新卡则退出
			throw new Exception("非新卡或检测卡。");
		} else {
			ret = context.mBluetoothUtils.cmp_scRW(0x01, "F0F0");
			if (ret!=0) { throw new Exception("非新卡或检测卡。"); }
		}
		
		// 写卡数据
		dataStr = "";
		// params must hold at least three elements, joined as hex text; null throws before any
		// write.
		if (params == null) { throw new Exception("未知表型。"); }
		// The fixed parts make up 20 bytes, while the write below passes a length of 22.
		dataStr += "000F0F" + params[0] + "FFFFFFFFFFFFFF" + params[1] + "FFFFFFFFFFFFFFFFFF" + params[2] + "00";
		byte[] data = hexStr2Bytes(dataStr);
		
		int writeResult = context.mBluetoothUtils.wr_datRW(0x00, 0, 22, data);
		// One pattern is written to both blocks 1 and 2.
		data = hexStr2Bytes("00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00");
		writeResult += context.mBluetoothUtils.wr_datRW(0x01, 0, 64, data);
		writeResult += context.mBluetoothUtils.wr_datRW(0x02, 0, 64, data);
		// The return codes are summed, and a nonzero sum aborts.
		if (writeResult != 0) { throw new Exception("制卡失败。"); }
		
		return this;
	}
	
	/**
	 * 十六进制转二进制字节数组
	 * @param hs 要转换的十六进制字符串
	 * @return 二进制字节数组
	 */
	private byte[] hexStr2Bytes(String hs) {
        // Two hex digits per byte, high nibble first: "0F" gives 15. An odd length throws on the
        // missing last digit.
        int len  = hs.length();
        byte[] defaultBytes = new byte[len/2];
        for(int i = 0; i < len; i+=2) {
            defaultBytes[i/2] = (byte) ((Character.digit(hs.charAt(i), 16) << 4) 
                                 + Character.digit(hs.charAt(i+1), 16));
        }
        return defaultBytes;
    }
	
	/**
	 * 字节补码转换
	 * @param buf
	 * @return
	 */
	private int[] complement(byte[] buf) {
		// Masks each signed byte to 0..255, so -1 becomes 255.
		int[] ints = new int[buf.length];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = buf[i] & 0x0FF;
		}
		return ints;
	}
	
	/**
	 * 二进制字节数组转换成十六进制字符串
	 * @param bytes 二进制字节数组
	 * @return 十六进制字符串
	 */
	private String toHexStr(int[] bytes, int offset, int n) {
	    // Each value becomes two uppercase digits, so {0x1A} gives "1A"; values must be 0..255 or
	    // the table lookup throws.
	    char[] hexChars = new char[n * 2];
	    for (int j = 0; j < n; j++) {
	        int v = bytes[offset + j];
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * 根据读取出来的卡号得到远程密码信息
	 * @param cardNo
	 */
	private String getRemotePass(String cardNo) throws Exception {
		int[] encrypt = new int[10]; // 临时存放密码信息
		int[] s00 = new int[4];
		
		String s1 = "0246f53798adcbe1";
		int[] s = new int[20];
		int[] t = new int[20];
		int b = 4375;
		int i;
		// Needs at least 8 characters; characters 5 to 8 are parsed as four hex digits by zh.
		for (i=0; i<4; i++) { // 第5~8位（从1开始算）
			s00[i] = cardNo.charAt(i+4);
		}
		int a = zh(s00);
		
		for (i=0; i<16; i++) {
			s[i] = (s1.charAt(i) >= 'a' && s1.charAt(i) <= 'z') ? (s1.charAt(i)-'a'+10) : (s1.charAt(i)-'0');
		}
		int c = 0;
		// The constant is added, and sums above 65536 are reduced by 65536.
		a = a+b;
		if (a > 65536) { a = a - 65536; }
		
		int j = 1;
		// t[i] takes bit i of a, so t[0] is the lowest bit.
		for (i=0; i<16; ) {
			if (i != 0) { t[i++] = (a>>j++) & 0x01; }
			else { t[i++] = a & 0x01; }
		}
		// t[s[15]] ends up as bit 15 of c and t[s[0]] as bit 0, so the digit table permutes the 16
		// bits.
		for (c=0,i=15; i>=0; ) {
			if (i != 15) {c = (c<<1)|t[s[i--]];}
			else {c = c|t[s[i--]];}
		}
		// High and low bytes of c; the byte cast can give negatives, which BinToAsc masks.
		encrypt[0]=(byte)((65280&c)>>8);
		encrypt[1]=(byte)c;
		BinToAsc(encrypt,2);
		for (j=0; j<4; j++) {//对于a~f的处理
			if(encrypt[j]>='a'&&encrypt[j]<='f'){
				encrypt[j]=encrypt[j]-(-32);
			}
		}
		int j1 = 3;
		for (j=4; j1>0;){
			j--;
			encrypt[j1--]=encrypt[j];
		}
		for (j=0; j<0;){
			encrypt[j++]=48;
		}
		String tmp = "";
		// Zero entries are skipped, so the result is the four hex characters: c = 0x12AB gives
		// "12AB".
		for (i=0; i<10; i++) {
			if (encrypt[i] != 0) { tmp += (char)encrypt[i]; }
		}
		return tmp;
	}
	
	/**
	 * 二进制（ASCII）转换成十六进制
	 * @param src
	 * @param cc
	 */
	private void BinToAsc(int[] src, int cc) { 
	//FILTER实现高低半字节的去除,求得字节的高半字节
		for (int i=cc-1; i>=0; i--) {
			// Works from the last byte backward because index i*2 is never below i, so unread
			// input is not overwritten: {0x12, 0xAB} gives '1', '2', 'A', 'B'.
			int v = src[i]&0xFF;//对于字节而言
			src[i*2]=hexArray[v>>4];//保存高半字节的字符
			src[i*2+1]=hexArray[v&0x0F];//保持低半字节
		}
	}
	
	/**
	 * 十六进制转换成十进制
	 * @param b
	 * @return
	 */
	private int zh(int[] b) {	
		// Upper-cases letters in place, then folds the four characters as big-endian hex digits:
		// "00ff" gives 255.
		int c = (int)48;
		for (int i=0; i<4; i++) { //0-9的时候值不改变
			c=b[i];
			if (c>=97&&c<=122) {
				c=c-97+65;
				b[i]=c;
			}
		}
		int s = ((b[0]>=65&&b[0]<=90)?(b[0]-65+10):(b[0]-48));
		for (int i=1; i<4; i++) {
			if (b[i]>=65&&b[i]<=90) {
				s= s << 4;
				s=s+b[i]-65+10;
			}
			else {
				s= s << 4;
				s=s+b[i]-48;
			}
		}
		return s;
	}
}
