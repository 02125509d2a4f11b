/*
 * Public fields with no methods, each 0 or null until set. CTCAReader passes one instance to
 * BlueRW's read, write and clear calls, so what each field holds is decided there; the field
 * comments, such as gas purchase count and remaining amount, are the only description this class
 * gives of them.
 */
package com.taldalin.hybrid.pos.plugin.blueTooth;

public class ReadCard {
    public int IsRfOrCpu;
    public int intRecv;// 解析指令结果返回值
    public String strRecv;// 解析指令结果返回字符值
    public byte[] byRecv;// 返回所有字节数据
    public String strVer;// 解析版本信息
    public String cardNum;// 卡号
    public String cardType;// 卡类型
    public int buyCount;// 购气次数
    public String remainAmount;// 剩余购气量
    public String cardDate;// 卡定位日期时间
    public String priceParm;
    public String stateParm;
    public String meterParm;
    public String JTLJParm;
    public int isND;// 是否新版判断
    public String meterPriParm; // 气表参数
    public String newPriParm; // 表新气价
    public String hisGasParm; // 表历史气量
    public String LjGasAmount;
    public String LjGasCount;
    public String checkParm;
    public String dateParm;
    public String workNum;
    public int intCardType;
    // 新键盘解析卡状态扩展参数
    public int IsCardChackBad;
    public String cardCheckYear;
    public String cardCheckDay;
    public String cardBadYear;
    public String cardBadDay;
    public String cardWarnQL1;
    public String cardWarnQL2;
    public int IsMeterChackBad;
    public String meterCheckYear;
    public String meterBadYear;
    public String meterWarnQL1;
    public String meterWarnQL2;
    public String meterTZQL;
    public String meterLastTZQL;
    public String meterLastTZDate;

}
