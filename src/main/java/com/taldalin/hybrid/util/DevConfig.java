/*
 * Holds app-wide development settings in static fields that start at built-in defaults and are
 * overwritten by load() from the devconfig.json asset. load parses the asset and copies each key
 * that is present into the matching field, so absent keys keep their defaults or earlier values.
 * The nested encrypt and decry objects set outgoing encryption and incoming decryption, and their
 * type and key change only when given non-empty strings. Other code reads the values through the
 * public getters, which return defaults until load has run. Most setters are private, while https,
 * ip, port, product and jwt can also be changed at runtime.
 */
package com.taldalin.hybrid.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开发配置，从 assets 中的 devconfig.json 读取
 */
public class DevConfig {
    private static final String TAG = "DevConfig";
    // 需要加载的网站
    private static String loadUrl = "";
    // 是否启用相册功能
    private static boolean album = false;
    /**
     * Read through isUpdate and set only from the update key in load.
     */
    private static boolean update = false;
    // 是否启用JS的Native
    private static boolean jsNative = false;
    // 是否显示所有日志
    private static boolean allLog = false;

    // 是否使用https
    private static boolean https = false;
    /**
     * Server address parts stay strings, so a port is stored as text rather than parsed.
     */
    private static String ip = "";
    private static String port = "";
    private static String product = "";

    // 是否加密
    private static boolean encrypt = false;
    // 加密方式
    private static String encryptType = "AES";
    // 加密key
    private static String encryptKey = "YOUR_AES_KEY_16B";


    /**
     * Decryption settings for incoming data, filled from the nested decry object, with defaults
     * matching the encryption ones.
     */
    private static boolean decry = false;
    private static String decryType = "AES";
    private static String decryKey = "YOUR_AES_KEY_16B";

    /**
     * Never read from the asset: it stays empty until setJwt is called.
     */
    private static String jwt = "";

    public static boolean isHttps() {
        return https;
    }

    public static void setHttps(boolean https) {
        DevConfig.https = https;
    }

    public static String getJwt() {
        return jwt;
    }

    public static void setJwt(String jwt) {
        DevConfig.jwt = jwt;
    }

    public static String getIp() {
        return ip;
    }

    public static void setIp(String ip) {
        DevConfig.ip = ip;
    }

    public static String getPort() {
        return port;
    }

    public static void setPort(String port) {
        DevConfig.port = port;
    }

    public static String getProduct() {
        return product;
    }

    public static void setProduct(String product) {
        DevConfig.product = product;
    }

    public static boolean isDecry() {
        return decry;
    }

    /**
     * Private like the other feature and cipher setters, so these values change only through load.
     */
    private static void setDecry(boolean decry) {
        DevConfig.decry = decry;
    }

    public static String getDecryType() {
        return decryType;
    }

    private static void setDecryType(String decryType) {
        DevConfig.decryType = decryType;
    }

    public static String getDecryKey() {
        return decryKey;
    }

    private static void setDecryKey(String decryKey) {
        DevConfig.decryKey = decryKey;
    }

    public static boolean isEncrypt() {
        return encrypt;
    }

    private static void setEncrypt(boolean encrypt) {
        DevConfig.encrypt = encrypt;
    }

    public static String getEncryptType() {
        return encryptType;
    }

    private static void setEncryptType(String encryptType) {
        DevConfig.encryptType = encryptType;
    }

    public static String getEncryptKey() {
        return encryptKey;
    }

    private static void setEncryptKey(String encryptKey) {
        DevConfig.encryptKey = encryptKey;
    }

    public static String getLoadUrl() {
        return loadUrl;
    }

    private static void setLoadUrl(String loadUrl) {
        DevConfig.loadUrl = loadUrl;
    }

    public static boolean isAlbum() {
        return album;
    }

    private static void setAlbum(boolean album) {
        DevConfig.album = album;
    }

    public static boolean isUpdate() {
        return update;
    }

    private static void setUpdate(boolean update) {
        DevConfig.update = update;
    }

    public static boolean isJsNative() {
        return jsNative;
    }

    private static void setJsNative(boolean jsNative) {
        DevConfig.jsNative = jsNative;
    }

    public static boolean isAllLog() {
        return allLog;
    }

    private static void setAllLog(boolean allLog) {
        DevConfig.allLog = allLog;
    }

    /**
     * On a type mismatch the keys handled before it keep their new values and the rest are
     * skipped. For example, with "album": 1 the loadUrl is already set, but album, https and every
     * later key keep their defaults.
     */
    public static void load(Context context) {
        try {
            String devConfig = CommUtil.getFromAssets(context, "devconfig.json");
            // An empty or malformed asset string throws JSONException here, which leaves every
            // field at its default.
            JSONObject devObject = new JSONObject(devConfig);
            if (devObject.has("loadUrl")) {
                setLoadUrl(devObject.getString("loadUrl"));
            }
            if (devObject.has("album")) {
                setAlbum(devObject.getBoolean("album"));
            }
            if (devObject.has("update")) {
                setUpdate(devObject.getBoolean("update"));
            }
            if (devObject.has("jsNative")) {
                setJsNative(devObject.getBoolean("jsNative"));
            }
            if (devObject.has("allLog")) {
                setAllLog(devObject.getBoolean("allLog"));
            }
            if (devObject.has("https")) {
                setHttps(devObject.getBoolean("https"));
            }
            if (devObject.has("ip")) {
                // getString also accepts a JSON number, so "ip" or "port" given as 8080 is stored
                // as "8080".
                setIp(devObject.getString("ip"));
            }
            if (devObject.has("port")) {
                setPort(devObject.getString("port"));
            }
            if (devObject.has("product")) {
                setProduct(devObject.getString("product"));
            }
            if (devObject.has("encrypt")) {
                JSONObject encrypt = devObject.getJSONObject("encrypt");
                // An object written as {} is skipped as a whole, so all encryption defaults stay.
                if (!"{}".equals(encrypt.toString())) {
                    if (encrypt.has("isEncrypt")) {
                        setEncrypt(encrypt.getBoolean("isEncrypt"));
                    }
                    // A blank type or key is ignored, so an entry of "" cannot replace the default
                    // with an empty value.
                    if (encrypt.has("encryptType") && !"".equals(encrypt.getString("encryptType"))) {
                        setEncryptType(encrypt.getString("encryptType"));
                    }
                    if (encrypt.has("encryptKey") && !"".equals(encrypt.getString("encryptKey"))) {
                        setEncryptKey(encrypt.getString("encryptKey"));
                    }
                }
            }
            if (devObject.has("decry")) {
                JSONObject decry = devObject.getJSONObject("decry");
                // Same rules as encrypt: an empty object or blank strings leave the decryption
                // defaults in place.
                if (!"{}".equals(decry.toString())) {
                    if (decry.has("isDecry")) {
                        setDecry(decry.getBoolean("isDecry"));
                    }
                    if (decry.has("decryType") && !"".equals(decry.getString("decryType"))) {
                        setDecryType(decry.getString("decryType"));
                    }
                    if (decry.has("decryKey") && !"".equals(decry.getString("decryKey"))) {
                        setDecryKey(decry.getString("decryKey"));
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught and logged at debug level, so startup continues with
            // whatever values were already set.
            Log.d(TAG, "run: error" + e.getMessage());
        }
    }
}
