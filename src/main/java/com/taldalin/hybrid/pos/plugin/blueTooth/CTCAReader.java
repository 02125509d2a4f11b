/*
 * Finds which reader holds a card, opens it and sends a selection command, then hands both readers
 * and the chosen path to a BlueRW instance for the actual read, write or clear. readCard,
 * writeCard and clearCard share one order: prelude detects, opens and selects, the BlueRW fields
 * are filled, the BlueRW call runs, and the reader is closed. The reader fields are static, so all
 * instances share the same devices, and a null reader counts as no card.
 */
package com.taldalin.hybrid.pos.plugin.blueTooth;

import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.pos.reader.CTChangAnReader;
import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;

/**
 * CPU CARD 操作类
 */
public class CTCAReader {

    // 射频读卡器
    public static AidlRFCard rfReader;

    // 接触式IC卡读卡器
    public static AidlICCard icReader;

    /**
     * Reused by every operation; its reader and path fields are overwritten before each BlueRW
     * call.
     */
    private BlueRW blueRW = new BlueRW();

    public int defaultReaderNo = 0;

    /**
     * 判断槽内是否有卡，有哪种卡，返回Slotcard
     *
     * @return SlotCard
     */
    public SlotCard findTheSlotThatHasCardOn() {
        // Both readers are always queried, contactless first. The branch order puts an rf read
        // error with no usable contact card first, and makes a contact card win over a lone rf
        // card. Example: rf 1 with contact 3 gives DOUBLE_SLOT; rf 2 with contact -1 reaches the
        // last branch, CONTACTLESS_SLOT with cardType 2.
        SlotCard sc = new SlotCard();
        //判断是否有射频卡
        byte[] data = new byte[256];

        // 先获取射频卡状态, 再获取接触式卡

        // 射频卡类型, -2为读卡异常, -1为无卡或无读卡器
        int rfCardType = ifCardOnContactlessSlot(data);

        // 接触式卡类型, -2为读卡异常, -1为无读卡器
        int icCardType = ifCardInSlot(data);

        // 读卡异常
        if (rfCardType == -2 && icCardType < 0) {
            sc.slot = SlotCard.WRONG_SLOT;
        }
        else if (rfCardType == -1 && icCardType == -1) {
            // 两个槽都无卡
            sc.slot = SlotCard.NO_SLOT;
        }
        // 两个槽都有卡
        else if (rfCardType >= 0 && icCardType >= 0) {
            sc.slot = SlotCard.DOUBLE_SLOT;
        }
        // 接触式卡
        else if (icCardType >= 0) {
            sc.slot = SlotCard.CARD_SLOT;
            sc.cardType = icCardType;
        }
        // 射频卡, 默认我们使用M1卡
        else if (rfCardType == 1) {
            sc.slot = SlotCard.CONTACTLESS_SLOT;
            // Stored as 0, the value isCPU accepts as a usable contactless card.
            sc.cardType = 0; // M1卡
        }
        // 射频卡
        else {
            sc.slot = SlotCard.CONTACTLESS_SLOT;
            sc.cardType = rfCardType;
        }

        return sc;
    }
    // 判断有无IC卡，类型 -1为无读卡器，-2为读卡异常
    private int ifCardInSlot(byte[] data) {
        int cardType=0;
        if (icReader != null) {
            try {
                icReader.open();
                cardType= CTChangAnReader.getCardType();
                // Type 7 is reported as 9; other values pass through.
                if(cardType == 7) return 9;
                else return cardType;
            } catch (RemoteException e) {
                return -2;
            }
        } else {
            return -1;
        }
    }

    // 判断有无射频卡，类型 -1为无卡或无读卡器，-2为读卡异常
    private int ifCardOnContactlessSlot(byte[] data) {
        if (rfReader != null) {
            try {
                rfReader.open();
                if (rfReader.status() == 0) {
                    return -1;
                } else {
                    int rtn = rfReader.readCardType();
                    return rtn;
                }
            } catch (RemoteException e) {
                return -2;
            }
        } else {
            return -1;
        }
    }

    // rfOrCpu 0-rf, 1-cpu
    private int oneRound(int rfOrCpu, String apdu, byte[] ret) {
        // Sends on the rf reader for 0 and the contact reader otherwise; a reply longer than ret
        // makes arraycopy throw, which is caught and returned as -1 like a null reply.
        byte[] cApdu = StringUtility.StringToByteArray(apdu);
        byte[] rApdu = null;

        try {
            if (rfOrCpu == 0) {
                rApdu = rfReader.send(cApdu);
            }else {
                rApdu = icReader.send(cApdu);
            }
            if (rApdu == null) {
                return -1;
            }
            System.arraycopy(rApdu, 0, ret, 0, rApdu.length);
        } catch (Exception e) {
            return -1;
        }

        return rApdu.length;
	}

    // 判断是射频卡还是CPU卡
    private int isCPU() {
        SlotCard sc = findTheSlotThatHasCardOn();

        // Negative slot codes (no card, both slots, read error) come back as they are.
        if (sc.slot < 0)
            return sc.slot;

        if (sc.slot == SlotCard.CARD_SLOT && sc.cardType == 1)
            return 1; // 1为接触式CPU卡
        else if (sc.slot == SlotCard.CONTACTLESS_SLOT && sc.cardType == 0)
            return 0; // 无接触
        else
        {
            // 0-射频卡, 1-接触式CPU卡
            return -1;
        }
    }

    /**
     * CPU卡复位
     *
     * @return 0-射频卡, 1-接触式CPU卡, 负数为失败
     */
    public int prelude() {
    	// 0--射频读头, 1-接触式CPU卡
        int r = isCPU();

        // All detection failures collapse to -9999.
        if (r < 0)
            return -9999;

        // 打开设备接口
        int s = openDevice(r);
        if (s < 0) {
            closeDevice(r);
            return -9998;
        }

        byte[] ret = new byte[64]; // recv buffer
        String cmd = "00A404000E325041592E5359532E4444463031";
        /* 2PAY.SYS.DDF01 */if (r == 1)
            cmd = "00A404000E315041592E5359532E44444630310000";

        int n = 0; // 返回值
        n = oneRound(r, cmd, ret);

        // 没有发送成功
        if (n < 0) {
            closeDevice(r);
            return -1;
        }

        // A reply of two bytes or fewer is accepted without a status check.
        if (n > 2) {
            // In ISO 7816, status byte 0x61 means more reply bytes are waiting; 00C00000 fetches
            // them, using the last reply byte as the length, and that reply is checked only for a
            // send failure.
            if (ret[n - 2] == 0x61) {
                cmd = "00C00000" + StringUtility.ByteArrayToString(ret, n - 1, 1);
                /* length of data */
                n = oneRound(r, cmd, ret);
                if (n < 0) {
                    closeDevice(r);
                    return -1;
                }
            } else {
                // On success the reader stays open; the caller closes it after the BlueRW call.
                return r;
            }
        }

        return r;
    }

    public int readCard(ReadCard rc) {
        // 打开设备接口
        int r = prelude();

        // -9999, -9998 and -1 from prelude pass straight through; prelude has already closed the
        // reader for the last two.
        if (r < 0)
            return r;

        int n;
        blueRW.icReader = icReader;
        blueRW.rfReader = rfReader;
        blueRW.defaultReaderNo = defaultReaderNo;
        blueRW.isRfOrCpu = r;

        n = blueRW.readRfCard(rc);

        // 关闭设备接口
        closeDevice(r);

        return n;
    }

    private int openDevice(int r) {
        try {
            // The rf path counts as open only with a non-null reset reply; the contact path just
            // opens.
            if (r == 0) {
                rfReader.open();
                byte[] ret = rfReader.reset();
                if (ret != null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                icReader.open();
                return 0;
            }

        } catch (RemoteException e) {
            return -2;
        }
    }

    private void closeDevice(int r) {
        // Close errors are only logged, so the caller's own result is still returned.
        try {
            if (r == 0)
                rfReader.close();
            else
                icReader.close();
        } catch (RemoteException e) {
            Log.e("closeDevice", "ERROR:" + e.getMessage());
        }
    }

    public int writeCard(ReadCard rc, WriCard wc) {
        // 打开设备接口
        int r = prelude();

        if (r < 0)
            return r;

        blueRW.icReader = icReader;
        blueRW.rfReader = rfReader;
        blueRW.defaultReaderNo = defaultReaderNo;
        blueRW.isRfOrCpu = r;
        int n;
        n = blueRW.writeRfCard(rc, wc);

        // 关闭设备接口
        closeDevice(r);

        return n;

    }

    public int clearCard(ReadCard rc, WriCard wc) {
        // 打开设备接口
        int r = prelude();

        if (r < 0)
            return r;

        blueRW.icReader = icReader;
        blueRW.rfReader = rfReader;
        blueRW.defaultReaderNo = defaultReaderNo;
        blueRW.isRfOrCpu = r;
        int n;

        n = blueRW.clearRfCard(rc, wc);

        // 关闭设备接口
        closeDevice(r);

        return n;

    }
}
