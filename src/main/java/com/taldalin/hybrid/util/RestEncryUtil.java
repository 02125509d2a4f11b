/*
 * Wraps and unwraps REST payload strings with AESUtil, choosing the format by type name. AES
 * prefixes the ciphertext with $, AES2 puts it in a JSON object with an aoteEncrypt marker and a
 * data field, and AES3 returns the bare ciphertext. Any other type passes the data through
 * unchanged.
 */
package com.taldalin.hybrid.util;

import com.taldalin.hybrid.util.encry.AESUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rest 的加密解密工具
 */
public class RestEncryUtil {
    /* 加密 start */
    public static String encry(String data, String encryType, String encryKey) throws JSONException {
        // A null encryType throws NullPointerException in a string switch.
        switch (encryType) {
            case "AES":
                data = "$" + AESUtil.encrypt(data, encryKey);
                break;
            case "AES2":
                JSONObject json = new JSONObject();
                json.put("aoteEncrypt", "AES");
                json.put("data", AESUtil.encrypt(data, encryKey));
                data = json.toString();
                break;
            case "AES3":
                data = AESUtil.encrypt(data, encryKey);
                break;
            default:
                break;
        }
        return data;
    }


    /* 加密 end */

    /* 解密 start */
    public static String decry(String data, String encryType, String encryKey) {
        // Strips the $ prefix of the AES format. Every AES type then decrypts the whole remaining
        // string, so for AES2 the caller must pass the ciphertext taken out of its JSON wrapper.
        if (data.startsWith("$")) {
            data = data.substring(1, data.length());
        }
        switch (encryType) {
            case "AES":
                data = AESUtil.decrypt(data, encryKey);
                break;
            case "AES2":
                data = AESUtil.decrypt(data, encryKey);
                break;
            case "AES3":
                data = AESUtil.decrypt(data, encryKey);
                break;
            default:
                break;
        }
        return data;
    }
    /* 解密 end */
}
