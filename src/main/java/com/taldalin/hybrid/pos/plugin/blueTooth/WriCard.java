/*
 * Public fields, no methods: the data CTCAReader passes with a ReadCard to BlueRW's write and
 * clear calls.
 */
package com.taldalin.hybrid.pos.plugin.blueTooth;

public class WriCard {
    public String workNum;
    public String cardNum;
    public int cardType;
    public long amount;
    public String wriParm;
    public int buyCount;
    public String checkBadParm;
    public String parmSetParm;
    public String serverIP;
    public String dateTime;
    public String changeMeterParm;
}
