/*
 * Converts bytes to uppercase hex text and back, two characters per byte.
 */
package com.taldalin.hybrid.util;

public class HexDump {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String dumpHexString(byte[] array) {
        StringBuilder sb = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // Masking after the shift keeps negative bytes correct: -1 gives F and F, so FF.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            // Each pair is parsed as 0–255 and then narrowed to a byte, so FF becomes -1. An odd
            // trailing character is dropped.
            buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return buf;
    }
}
