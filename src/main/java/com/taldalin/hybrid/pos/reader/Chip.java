/*
 * Holds one card's raw memory image in buf, whose size the constructor picks from the chip-type
 * code, together with password strings and status fields. Callers fill buf. isBlankChip then
 * checks whether the card's data range is all 0xFF, getRegisters renders buf as uppercase hex
 * grouped by the card's layout, and removeDuplicatePass drops repeated fixed-width passwords from
 * a concatenated hex string. The static hexStr2Bytes turns hex text into a byte array that the
 * caller supplies.
 */
package com.taldalin.hybrid.pos.reader;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Chip
{
//********************************************
//**************卡类型**********************
  public static final int CHIP_UNKNOW = -1;
  /**
   * The negative codes mark reads that produced no usable card, and the constructor gives each of
   * them an 8-byte buffer like RF.
   */
  public static final int CHIP_ERROR_DOUBLE = -2;
  public static final int CHIP_ERROR_WRONG = -3;
  public static final int CHIP_RF = 9;

  public static final int CHIP_102 = 0;
  public static final int CHIP_4442 = 1;
  public static final int CHIP_24C01 = 2;
  public static final int CHIP_24C02 = 3;
  public static final int CHIP_24C16 = 4;
  public static final int CHIP_1608 = 6;
  public static final int CHIP_m1card = 8;
  public static final int CHIP_m1CardTT = 10;
  public static final int CHIP_iccard = 7;
  public static final int CHIP_153 = 11;
  public static final int CHIP_psam1 = 111;
  public static final int CHIP_psam2 = 112;
  public static final int CHIP_psam3 = 113;
  public static final int CHIP_5557 = 1001;

//********************************************
//**************卡的数据大小********************
  public static final int BUF_102_SIZE = 178;
  public static final int BUF_4442_SIZE = 256;
  public static final int BUF_24C01_SIZE = 128;
  public static final int BUF_24C02_SIZE = 256;
  public static final int BUF_24C16_SIZE = 256;
  public static final int BUF_1608_SIZE = 2176;
  public static final int BUF_m1card_SIZE = 128;
  public static final int BUF_m1CardTT_SIZE = 16;
  public static final int BUF_iccard_SIZE = 13;
  public static final int BUF_psam1_SIZE = 8;
  public static final int BUF_psam2_SIZE = 8;
  public static final int BUF_psam3_SIZE = 8;
  public static final int BUF_RF_SIZE = 8;
  public static final int BUF_UNKNWN_SIZE = 8;
  public static final int BUF_DOUBLE_SIZE = 8;
  public static final int BUF_WRONG_SIZE = 8;
  /**
   * Works out to 2176 + 128 = 2304 bytes.
   */
  public static final int MAX_BUF_SIZE = BUF_1608_SIZE+128;
  public static final int BUF_153_SIZE = 448;
  public static final int BUF_5557_SIZE = 40;

  /**
   * These "" initial values are replaced with null by the constructor, so all three password
   * fields are null until a caller assigns them.
   */
  public String secret = "";
  public String secret_1608 = "";
  public String newSecret = "";
  public int state; //卡的相应状态!
  public int addid;

  public int chipName;
    
  /**
   * Its length is fixed by the constructor from chipName. For a code with no matching branch it
   * stays null.
   */
  public byte[] buf;

//指针位置描述, 这里定位了不同卡指针位对应的缓冲区
public static final int CHIP_4442_PWD_AREA=0;
public static final int CHIP_4442_PWD_BYTE=1;
public static final int CHIP_4442_PWD_LENGTH=3;
public static final int CHIP_4442_CARD_TYPE=2;
public static final int CHIP_4442_CWJS_AREA=0;
public static final int CHIP_4442_CWJS_BYTE=0;
public static final int CHIP_4442_CWJS_LENGTH=1;
public static final int CHIP_4442_MSG_AREA=2;
public static final int CHIP_4442_MSG_BYTE=0;
  
public static final int CHIP_102_CARD_TYPE=3;
public static final int CHIP_102_PWD_AREA=0;
public static final int CHIP_102_PWD_BYTE=10;
public static final int CHIP_102_PWD_LENGTH=2;
public static final int CHIP_102_CWJS_AREA=0;
public static final int CHIP_102_CWJS_BYTE=12;
public static final int CHIP_102_CWJS_LENGTH=1;
public static final int CHIP_102_MSG1_AREA=0;
public static final int CHIP_102_MSG1_BYTE=0;
/**
 * The three 102 message ranges tile the buffer: 0+22=22, 22+70=92 and 92+86=178, which equals
 * BUF_102_SIZE.
 */
public static final int CHIP_102_MSG1_LENGTH=22;
public static final int CHIP_102_MSG2_AREA=1;
public static final int CHIP_102_MSG2_BYTE=22;
public static final int CHIP_102_MSG2_LENGTH=70;
public static final int CHIP_102_MSG3_AREA=2;
public static final int CHIP_102_MSG3_BYTE=92;
public static final int CHIP_102_MSG3_LENGTH=86;

public static final int CHIP_153_AREA0_WRITE=0;
public static final int CHIP_153_AREA0_READ=1;
public static final int CHIP_153_AREA1_WRITE=2;
public static final int CHIP_153_AREA1_READ=3;
public static final int CHIP_153_AREA2_WRITE=4;
public static final int CHIP_153_AREA2_READ=5;
  
public static final int CHIP_153_AREA_0=0;
public static final int CHIP_153_AREA_1=1;
public static final int CHIP_153_AREA_2=2;
public static final int CHIP_153_CONFIG=3;

/**
 * The four 64-byte areas total 256 bytes. That matches the 0, 64, 128 and 192 offsets that
 * getRegisters reads for CHIP_153.
 */
public static final int CHIP_153_LENGTH_0=64;
public static final int CHIP_153_LENGTH_1=64;
public static final int CHIP_153_LENGTH_2=64;
public static final int CHIP_153_LENGTH_3=64;
  

public static final int CHIP_1608_CARD_TYPE=7;
public static final int CHIP_1608_AREA0_WRITE=0;
public static final int CHIP_1608_AREA0_READ=1;
public static final int CHIP_1608_AREA1_WRITE=2;
public static final int CHIP_1608_AREA1_READ=3;
public static final int CHIP_1608_AREA2_WRITE=4;
public static final int CHIP_1608_AREA2_READ=5;
public static final int CHIP_1608_AREA3_WRITE=6;
public static final int CHIP_1608_AREA3_READ=7;
public static final int CHIP_1608_AREA4_WRITE=8;
public static final int CHIP_1608_AREA4_READ=9;
public static final int CHIP_1608_AREA5_WRITE=10;
public static final int CHIP_1608_AREA5_READ=11;
public static final int CHIP_1608_AREA6_WRITE=12;
public static final int CHIP_1608_AREA6_READ=13;
public static final int CHIP_1608_AREA7_WRITE=14;
public static final int CHIP_1608_AREA7_READ=15;
  
public static final int CHIP_1608_AREA_0=0;
public static final int CHIP_1608_AREA_1=1;
public static final int CHIP_1608_AREA_2=2;
public static final int CHIP_1608_AREA_3=3;
public static final int CHIP_1608_AREA_4=4;
public static final int CHIP_1608_AREA_5=5;
public static final int CHIP_1608_AREA_6=6;
public static final int CHIP_1608_AREA_7=7;
public static final int CHIP_1608_CONFIG=8;

public static final int CHIP_1608_LENGTH_0=256;
public static final int CHIP_1608_LENGTH_1=256;
public static final int CHIP_1608_LENGTH_2=256;
public static final int CHIP_1608_LENGTH_3=256;
public static final int CHIP_1608_LENGTH_4=256;
public static final int CHIP_1608_LENGTH_5=256;
public static final int CHIP_1608_LENGTH_6=256;
public static final int CHIP_1608_LENGTH_7=256;
/**
 * This is 128 bytes, so eight 256-byte areas plus this config block give 8*256+128 = 2176, which
 * is BUF_1608_SIZE.
 */
public static final int CHIP_1608_LENGTH_CONFIG=2*64;

public static final int CHIP_5557_AREA_0=0;
public static final int CHIP_5557_AREA_1=1;
public static final int CHIP_5557_AREA_2=2;
public static final int CHIP_5557_AREA_3=3;
public static final int CHIP_5557_AREA_4=4;
public static final int CHIP_5557_AREA_5=5;
public static final int CHIP_5557_AREA_6=6;
public static final int CHIP_5557_AREA_7=7;
public static final int CHIP_5557_PAGE_0=0;
public static final int CHIP_5557_PAGE_1=1;
public static final int CHIP_5557_AorBit_0=0;
public static final int CHIP_5557_AorBit_1=1;

/**
 * Each recognised type code gets a zero-filled buffer of its declared size. A code not in this
 * chain, such as 5, leaves buf null, and any later method that reads buf would then throw
 * NullPointerException.
 */
public Chip(int name)
{
  this.chipName = name;
  //创建空白的卡对象
  secret = null;
  secret_1608 = null;
  newSecret = null;
  
  if (name == CHIP_102) {
    buf = new byte[BUF_102_SIZE];
  }
  else if (name == CHIP_4442) {
    buf = new byte[BUF_4442_SIZE];
  }
  else if (name == CHIP_24C01) {
    buf = new byte[BUF_24C01_SIZE];
  }
  else if (name == CHIP_24C02) {
    buf = new byte[BUF_24C02_SIZE];
  }
  else if (name == CHIP_1608) {
    buf = new byte[BUF_1608_SIZE];
  }
  else if (name == CHIP_24C16) {
    buf = new byte[BUF_24C16_SIZE];
  }
  else if (name == CHIP_RF) {
    buf = new byte[BUF_RF_SIZE];
  }
  else if (name == CHIP_UNKNOW) {
    buf = new byte[BUF_UNKNWN_SIZE];
  }
  else if (name == CHIP_ERROR_DOUBLE) {
    buf = new byte[BUF_DOUBLE_SIZE];
  }
  else if (name == CHIP_ERROR_WRONG) {
    buf = new byte[BUF_WRONG_SIZE];
  }
  else if (name == CHIP_m1card) {
    buf = new byte[BUF_m1card_SIZE];
  }
  else if (name == CHIP_m1CardTT) {
    buf = new byte[BUF_m1CardTT_SIZE];
  }
  else if (name == CHIP_iccard) {
    buf = new byte[BUF_iccard_SIZE];
  }
  else if (name == CHIP_psam1) {
    buf = new byte[BUF_psam1_SIZE];
  }
  else if (name == CHIP_psam2) {
    buf = new byte[BUF_psam2_SIZE];
  }
  else if (name == CHIP_psam3) {
    buf = new byte[BUF_psam3_SIZE];
  }	
  else if (name == CHIP_153) {
    buf = new byte[BUF_153_SIZE];
  }
  else if (name == CHIP_5557) {
    buf = new byte[BUF_5557_SIZE];
  }
}

//判断卡的内容是否空白
public boolean isBlankChip()
{
	if (chipName == CHIP_102) {		
		// For 102 only bytes 10 to 109 are checked, so the leading bytes and the tail from 110 to
		// 177 do not affect the result.
		return isEmpty(buf,10,100);
	}
	else if (chipName == CHIP_4442) {
		// Checks bytes 32 to 255, since 32+224 = 256 is exactly the 4442 buffer length.
		return isEmpty(buf,32,224);//4442空验证32~256
	}
	else if(chipName == CHIP_24C01){
		return isEmpty(buf,0,BUF_24C01_SIZE);
	}
	else if(chipName == CHIP_24C02){
		return isEmpty(buf,0,BUF_24C02_SIZE);
	}
	else if(chipName == CHIP_24C16){
		return isEmpty(buf,0,BUF_24C16_SIZE);
	}
	else if(chipName == CHIP_1608){
		return isEmpty(buf,0,BUF_1608_SIZE);
	}
	else if(chipName == CHIP_m1card){
		return isEmpty(buf,0,BUF_m1card_SIZE);
	}
	else if(chipName == CHIP_m1CardTT){
		return isEmpty(buf,0,BUF_m1CardTT_SIZE);
	}
	// The remaining types, including iccard, 153, 5557, RF and the error codes, always report not
	// blank.
	return false;
}

/**
 * Returns true only if every byte in [start, start+len) is 0xFF, and true when len is 0. A range
 * that runs past the array throws ArrayIndexOutOfBoundsException.
 */
private boolean isEmpty(byte[] buf,int start, int len)
{
  for(int i = start; i < start+len; i++){
    if ( buf[i] != (byte)0xFF){
      return false;
    }
  }
  return true;
}

/**
 * Zeroes pass first so that leftover bytes cannot leak into the result. Each hex digit is then
 * folded into pass[i/2] by multiplying by 16 and adding. For "1A", pass[0] goes 0*16+1 = 1, then
 * 1*16+10 = 26. With an odd length, the last digit ends up alone in the low nibble of the final
 * byte. pass must hold at least (length+1)/2 bytes.
 */
public static void hexStr2Bytes(byte[] pass, String cscKmm)
{
	Arrays.fill(pass, (byte)0);
	// Uppercasing is required because hexChar2Decimal maps letters only by their offset from 'A'.
	cscKmm = cscKmm.toUpperCase();
	for (int i = 0; i < cscKmm.length(); i++) {
		pass[i/2] = (byte) (pass[i/2] * 16 + hexChar2Decimal( cscKmm.charAt(i) ));
	}
}

private static byte hexChar2Decimal(char c)
{
    // 'F' gives 'F'-'A'+10 = 15, and '7' gives 7.
    if(c > '9') { return (byte) (c - 'A' + 10); }
    else { return (byte)(c-'0'); }
}

/**
 * Emits two hex characters per byte, high nibble first. A byte of -1 becomes 255 after the +256
 * correction and then 15,15, giving "FF". Without that correction, b/16 and b%16 would be
 * negative.
 */
public String bytes2HexStr(int start, int len)
{
  String s = "";
  int b;
  for(int i = start; i < start+len; i++) {
    b = buf[i];
    if(b < 0) { b += 256; }
    s = s + dec2HexChr(b/16) + "" + dec2HexChr(b%16);
  }
  return s;
}

private char dec2HexChr(int b)
{
  if (b > 9) { return (char) (b - 10 + 'A'); }
  return (char) (b + '0');
}

//********************************************************************
//****************功 能：获取卡带有相应属性的CPC参数********
//提供其他类统一接口用
public String getRegisters() 
{
  // Most types dump their whole buffer. Types with no branch here, such as RF, psam and the error
  // codes, reach the final else and throw IllegalStateException.
  if(chipName == CHIP_102) { return bytes2HexStr(0,BUF_102_SIZE); }
  else  if(chipName == CHIP_4442) { return bytes2HexStr(0,BUF_4442_SIZE); }
  else  if(chipName == CHIP_24C01) { return bytes2HexStr(0,BUF_24C01_SIZE); }
  else  if(chipName == CHIP_24C02) { return bytes2HexStr(0,BUF_24C02_SIZE); }
  else  if(chipName == CHIP_24C16) { return bytes2HexStr(0,BUF_24C16_SIZE); }
  else  if(chipName == CHIP_1608) {
    // Only four slices of the 1608 buffer are rendered: bytes 0–127, then 640–895, 1152–1407 and
    // 1920–2175. They are joined by fixed literal fields and by runs of empty '|'-separated
    // fields, so the field positions stay constant. The last slice ends at 2176, the buffer
    // length.
    return bytes2HexStr(0,128) + 
    "|23272b2f33373b3f|||" +
    bytes2HexStr(640,256) +
    "||" +
    bytes2HexStr(1152,256) +
    "|||" +
    bytes2HexStr(1920,256) +
    "|00";
  }
  else  if(chipName == CHIP_153) {
    // Bytes 192–255 come first, followed by 0–63, 64–127 and 128–191. The buffer holds 448 bytes,
    // but only the first 256 are rendered.
    return bytes2HexStr(192,64) +
    "|373737|" +
    bytes2HexStr(0,64) +
    "|" +
    bytes2HexStr(64,64) +
    "|" +
    bytes2HexStr(128,64) +
    "|00";}
  else  if(chipName == CHIP_m1card) {
	  // Splits the 128-byte buffer into eight 16-byte blocks, giving eight 32-character hex groups
	  // joined by '|'.
	  return bytes2HexStr(0,16)+"|"+bytes2HexStr(16,16)+"|"+bytes2HexStr(32,16)+"|"+bytes2HexStr(48,16)+"|"
	+ bytes2HexStr(64,16) + "|"+ bytes2HexStr(80,16) + "|" + bytes2HexStr(96,16) + "|"+ bytes2HexStr(112,16);
  }
  else  if(chipName == CHIP_iccard) { return bytes2HexStr(0,BUF_iccard_SIZE);	}
  else  if(chipName == CHIP_m1CardTT) { return bytes2HexStr(0,BUF_m1CardTT_SIZE);	}
  else  if(chipName == CHIP_5557) { return bytes2HexStr(0,BUF_5557_SIZE);	}
  else{ throw new IllegalStateException("系统状态错误!"); }	
}
//****************




//去除密码串中重复的密码
@SuppressLint("DefaultLocale")
public String removeDuplicatePass(String cscKmm) 
{    
	// Only 102, 4442 and 1608 strings without a '|' are deduplicated. Every other input is
	// returned unchanged.
	if ( (chipName == CHIP_102 || chipName == CHIP_4442 || chipName == CHIP_1608 ) && !cscKmm.contains("|") )
  {
		int keySize = 0;
		// This is the width of one password in hex characters: 4 for 102 and 6 for 4442 and 1608.
		if(chipName == CHIP_102) keySize = 4;
		else keySize = 6;

    // 按密码长度切分, 只保留第一次出现的密码
    Pattern regex = Pattern.compile( String.format(".{%d}", keySize) );
    // ".{n}" matches consecutive, non-overlapping n-character chunks. A trailing remainder shorter
    // than keySize never matches and is dropped. For "1234561234569" with keySize 6, the chunks
    // are "123456" twice, the "9" is lost, and the result is "123456".
    Matcher matcher = regex.matcher(cscKmm);
    
    ArrayList<String> arrayList = new ArrayList<String>();
    StringBuilder s = new StringBuilder();
    while(matcher.find())
    { 
			String kmm = matcher.group();
			// Keeps the first occurrence of each password in its original order. The linear
			// contains check makes the cost grow with the square of the number of chunks.
			if(!arrayList.contains(kmm))
      {
				arrayList.add(kmm);
				s.append(kmm);
			}	
		} 
    return s.toString();		
	}
  else { return cscKmm; }
}

} //End class
