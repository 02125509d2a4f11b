/*
 * Card reader hardware as CardAgent uses it: open, read into a Chip, verify, write, change
 * password, close.
 */
package com.taldalin.hybrid.pos.reader;

public interface ICardReader {
    boolean openDevice();
    boolean    closeDevice();
    boolean read(Chip chip);
    boolean write(Chip chip, int keyType, int offset, int length, byte[] data, byte[] pwd);
	boolean verifyPwd(Chip chip, int keyType, byte[] pwd);
    boolean changePwd(Chip chip, int keyType, byte[] oldPwd, byte[] newPwd);
    Chip getNvlChip();
}
