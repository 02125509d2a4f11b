/*
 * Stand-in for the SZZT POS terminal SDK's com.szzt.sdk.device.card.SmartCardSlotInfo: the settings
 * of a card slot that SmartCardReader.setSlotInfo takes (power: the card supply level).
 */
package com.szzt.sdk.device.card;

public class SmartCardSlotInfo {
    public int power;
}
