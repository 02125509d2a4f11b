/*
 * Carries CTCAReader's detection result: slot is non-negative for a found card and negative for no
 * card, cards in both slots or a read error, and cardType is the type code for a single card.
 */
package com.taldalin.hybrid.pos.plugin.blueTooth;

/**
 * 判断槽内是否有卡，有哪种卡，返回值
 *
 */
public class SlotCard {

    public static final int CONTACTLESS_SLOT = 0x00;
    /**
     * Not produced by findTheSlotThatHasCardOn, which reports a contact card as CARD_SLOT.
     */
    public static final int CONTACT_SLOT = 0x01;
    // 两个槽都无卡
    public static final int NO_SLOT = -1;
    // 两个槽都有卡
    public static final int DOUBLE_SLOT = -2;
    // 读卡异常
    public static final int WRONG_SLOT = -3;
    public static final int CARD_SLOT = 0x02;

    // 槽 - CONTACTLESS_SLOT, CONTACT_SLOT, CARD_SLOT
    public int slot;
    // 卡类型
    public int cardType;

    @Override
    public String toString()
    {
        String slotName = "";
        // Unlisted values also print as WRONG_SLOT.
        if (slot == CONTACTLESS_SLOT)
            slotName = "CONTACTLESS_SLOT";
        else if (slot == CONTACT_SLOT)
            slotName = "CONTACT_SLOT";
        else if(slot == NO_SLOT)
            slotName = "NO_SLOT";
        else if(slot == DOUBLE_SLOT)
            slotName = "DOUBLE_SLOT";
        else if(slot == CARD_SLOT)
            slotName = "CARD_SLOT";
        else
            slotName = "WRONG_SLOT";
        return "cardType: " + cardType + ", slot" + slotName;
    }
}
