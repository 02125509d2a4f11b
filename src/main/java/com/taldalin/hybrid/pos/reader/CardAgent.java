/*
 * Runs card operations by combining a hardware ICardReader with a cloud HTTP service. Each public
 * operation gets a Chip from the reader, opens the device, reads the card and then calls the
 * cloud. read returns the cloud's view of the card. sell and issue fetch the target image and
 * passwords, verify the old password, write only the byte ranges Fragment finds changed, and may
 * change the password. Results are JSON strings with code 200 or 500, and a static log buffer
 * shared by all instances is flushed by postlog2.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.Fragment;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.HexDump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CardAgent {

    /**
     * Negative codes name failures and 0 means success; get102Pass stores the same values in
     * Chip.state.
     */
    public static final int ERROR_READ_CARD = -1;
    public static final int ERROR_PWD_VERIFY_FAIL = -2;
    public static final int ERROR_BLANK_CARD = -3;
    public static final int ERROR_NETWORK = -4;
    public static final int ERROR_WRITE_CARD = -5;
    public static final int ERROR_NOT_SUPPORTED = -6;
    public static final int ERROR_CLOUD_ERROR = -7;
    public static final int ERROR_PWD_CHANGE_FAIL = -8;
    public static final int ERROR_NOERROR = 0;

    /**
     * Message for each error code, used by getWriteErrMsg and getReadErrMsg; a code with no entry
     * gets a generic unknown-error message.
     */
    public static final HashMap<Integer, String> errorMap = new HashMap<Integer, String>();

    static {
        errorMap.put(ERROR_READ_CARD, "读卡错！");
        errorMap.put(ERROR_PWD_VERIFY_FAIL, "密码校验错！");
        errorMap.put(ERROR_BLANK_CARD, "空白卡！");
        errorMap.put(ERROR_NETWORK, "网络错误！");
        errorMap.put(ERROR_WRITE_CARD, "写卡错！");
        errorMap.put(ERROR_NOT_SUPPORTED, "卡未插好或不支持的卡型！");
        errorMap.put(ERROR_CLOUD_ERROR, "卡云服务出错！");
        errorMap.put(ERROR_PWD_CHANGE_FAIL, "修改密码错误！");
    }

    /**
     * Must be set via setReader before read, sell or issue is called.
     */
    private ICardReader reader;
    /**
     * Endpoint names such as ReadCard and WriteGasCard are appended with no separator, so this
     * value must end with its own path separator.
     */
    private String cloudUrl;
    /**
     * Read only by postlog2, and only on the instance held in AFApplication.card.
     */
    private String socketUrl;
    /**
     * Shared by every instance; each access synchronizes on the list itself.
     */
    private static final ArrayList<String> logLines = new ArrayList<String>();

    public void setReader(ICardReader mdr) {
        this.reader = mdr;
    }

    public ICardReader getReader() {
        return reader;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }

    public void setCloudUrl(String url) {
        this.cloudUrl = url;
    }

    public void setSocketUrl(String url) {
        this.socketUrl = url;
    }

    // 收集日志行，由postlog2统一上传
    public static void log(String line) {
        synchronized (logLines) {
            logLines.add(line);
        }
    }

    /**
     * POSTs the collected lines, one per line, to the socket_url of AFApplication.card when it is
     * set, then clears them. A failed post is only printed.
     */
    public static void postlog2() {
        String body;
        // The lines are copied and cleared under the lock before posting. Lines logged during the
        // post wait for the next call, and a failed post does not put the copied lines back.
        synchronized (logLines) {
            body = String.join("\n", logLines);
            logLines.clear();
        }
        CardAgent card = AFApplication.card;
        // Nothing is sent without a configured card, a non-empty socketUrl and at least one line.
        if (card == null || card.socketUrl == null || "".equals(card.socketUrl) || "".equals(body)) {
            return;
        }
        try {
            HttpPost httpPost = new HttpPost(card.socketUrl);
            httpPost.setEntity(new StringEntity(body, "UTF8"));
            HttpResponse response = CommUtil.getTimeoutHttpClient().execute(httpPost);
            // The body is consumed only to release the connection.
            EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {"code":200, "msg":<cloud JSON>} on success, or a getReadErrMsg string on failure.
     */
    public String read() {

        Chip chip = reader.getNvlChip();
        if (chip == null) {
            return getReadErrMsg(ERROR_NOT_SUPPORTED);
        }

        if (!reader.openDevice()) {
            return getReadErrMsg(ERROR_NOT_SUPPORTED);
        }

        try {
            boolean ret = reader.read(chip);
            if (!ret) {
                return getReadErrMsg(ERROR_READ_CARD);
            }

            if (chip.isBlankChip()) {
                return getReadErrMsg(ERROR_BLANK_CARD);
            }

            // For CHIP_102, the password comes from the cloud first (opid 1), and then the card is
            // read a second time with chip.secret set. get102Pass reports failure through
            // chip.state, not through its return value.
            if (chip.chipName == Chip.CHIP_102) {
                // 读102卡需要取密码
                String pass = get102Pass(chip, 1);
                if (chip.state != ERROR_NOERROR) {
                    return getReadErrMsg(chip.state);
                }
                chip.secret = pass;
                ret = reader.read(chip);
                if (!ret) {
                    return getReadErrMsg(ERROR_READ_CARD);
                }
            }

            // cloudRead returns null for any HTTP, parse or Err failure, and all of these are
            // reported here as a network error.
            String result = cloudRead(chip);
            if (result == null) {
                return getReadErrMsg(ERROR_NETWORK);
            }
            return "{\"code\":200, \"msg\":" + result + "}";
        } finally {
            reader.closeDevice();
        }
    }

    // 售气
    public String sell(JSONObject params) {

        Chip chip = reader.getNvlChip();
        if (chip == null) {
            return getWriteErrMsg(ERROR_NOT_SUPPORTED);
        }

        if (!reader.openDevice()) {
            return getWriteErrMsg(ERROR_NOT_SUPPORTED);
        }

        try {
            boolean ret = reader.read(chip);
            if (!ret) {
                return getWriteErrMsg(ERROR_READ_CARD);
            }

            // A blank card is refused for a sale; issue does not make this check.
            if (chip.isBlankChip()) {
                return getWriteErrMsg(ERROR_BLANK_CARD);
            }

            // Each supported chip adds CardType, opid and operatetype to the caller's params
            // before the cloud call. CHIP_24C01, CHIP_24C16 and other chips are refused as
            // unsupported.
            if (chip.chipName == Chip.CHIP_4442) {
                params.put("CardType", "1");
                params.put("opid", 1);
                params.put("operatetype", 1);
                return this.sell(chip, params);
            } else if (chip.chipName == Chip.CHIP_102) {
                params.put("CardType", "0");
                params.put("opid", 1);
                params.put("operatetype", 2);
                return this.sell102(chip, params);
            } else if (chip.chipName == Chip.CHIP_24C02) {
                params.put("CardType", "3");
                params.put("opid", 1);
                params.put("operatetype", 1);
                return this.sell(chip, params);
            } else {
                return this.getWriteErrMsg(ERROR_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            // An IOException from the HTTP layer maps to ERROR_NETWORK. Anything else maps to
            // ERROR_WRITE_CARD, such as the JSONException that org.json throws when a params key
            // used in the URL is absent.
            if (e instanceof IOException) {
                return this.getWriteErrMsg(ERROR_NETWORK);
            } else {
                return this.getWriteErrMsg(ERROR_WRITE_CARD);
            }
        } finally {
            reader.closeDevice();
        }
    }

    // 写新卡
    public String issue(JSONObject params) {
        // Issues a new card; unlike sell, there is no blank-card check, so blank cards pass
        // through to the cloud.
        Chip chip = reader.getNvlChip();
        if (chip == null) {
            return getWriteErrMsg(ERROR_NOT_SUPPORTED);
        }

        if (!reader.openDevice()) {
            return getWriteErrMsg(ERROR_NOT_SUPPORTED);
        }

        try {
            boolean ret = reader.read(chip);
            if (!ret) {
                return getWriteErrMsg(ERROR_READ_CARD);
            }

            if (chip.chipName == Chip.CHIP_4442) {
                params.put("CardType", "1");
                params.put("opid", 1);
                params.put("operatetype", 1);
                return this.issue(chip, params);
            } else if (chip.chipName == Chip.CHIP_102) {
                params.put("CardType", "0");
                params.put("opid", 1);
                params.put("operatetype", 2);
                params.put("CscKmm", "F0F0"); // 先传一个旧密码F0F0
                return this.issue102(chip, params);
            } else if (chip.chipName == Chip.CHIP_24C02) {
                params.put("CardType", "3");
                params.put("opid", 1);
                params.put("operatetype", 1);
                return this.issue(chip, params);
            } else {
                return this.getWriteErrMsg(ERROR_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                return this.getWriteErrMsg(ERROR_NETWORK);
            } else {
                return this.getWriteErrMsg(ERROR_WRITE_CARD);
            }
        } finally {
            reader.closeDevice();
        }
    }

    /**
     * Fetches the CHIP_102 password with opid 0 and rereads the card with chip.secret set. Because
     * the secret is then non-null, the later issue step skips verifyPwd for this chip.
     */
    private String issue102(Chip chip, JSONObject params) throws Exception {

        String pass = get102Pass(chip, 0);
        if (chip.state != ERROR_NOERROR) {
            return getWriteErrMsg(chip.state);
        }

        chip.secret = pass;
        boolean ret = reader.read(chip);
        if (!ret) {
            return getWriteErrMsg(ERROR_READ_CARD);
        }

        return this.issue(chip, params);

    }

    /**
     * Path segments are taken from params in this fixed order via JSONObject.get, which throws
     * when a key is absent; each value is inserted in its string form.
     */
    private String issue(Chip chip, JSONObject params) throws Exception {

        String url = cloudUrl + "WriteNewCard/" + params.get("factory") + "/" + params.get("kmm") + "/" + params.get("kzt")
                + "/" + params.get("kh") + "/" + params.get("dqdm") + "/" + params.get("yhh") + "/" + params.get("tm")
                + "/" + params.get("ql") + "/" + params.get("csql") + "/" + params.get("ccsql") + "/" + params.get("cs")
                + "/" + params.get("ljgql") + "/" + params.get("bkcs") + "/" + params.get("ljyql") + "/" + params.get("bjql")
                + "/" + params.get("czsx") + "/" + params.get("tzed") + "/" + params.get("sqrq") + "/" + params.get("cssqrq")
                + "/" + params.get("oldprice") + "/" + params.get("newprice") + "/" + params.get("sxrq") + "/" + params.get("sxbj")
                + "/" + params.get("klx") + "/" + params.get("meterid");

        // The full current card image is sent as CardData alongside the caller's fields.
        params.put("CardData", chip.getRegisters());
        HttpPost httpPost = new HttpPost(url);
        // Every space, tab and line break is stripped from the serialized params, including any
        // inside string values.
        httpPost.setEntity(new StringEntity(params.toString().replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", ""), "UTF8"));
        // A new client is created for each call; its connection manager is shut down on the
        // non-200 path and again after the body is read.
        HttpClient hc = new DefaultHttpClient();
        HttpResponse response = hc.execute(httpPost);

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            hc.getConnectionManager().shutdown();
            return getWriteErrMsg(ERROR_NETWORK);
        }

        String result = EntityUtils.toString(response.getEntity(), "UTF8");
        hc.getConnectionManager().shutdown();
        JSONObject obj = new JSONObject(result);

        // Response checks run in this order: a non-null Exception is a cloud error, a non-null Err
        // is reported as a network error, and an absent CscKmm is a cloud error.
        if (!obj.isNull("Exception")) {
            return this.getWriteErrMsg(ERROR_CLOUD_ERROR);
        }

        if (!obj.isNull("Err")) {
            return this.getWriteErrMsg(ERROR_NETWORK);
        }

        if (obj.isNull("CscKmm")) {
            return this.getWriteErrMsg(ERROR_CLOUD_ERROR);
        }

        // A CHIP_102 card whose password issue102 already fetched keeps that password; every other
        // case takes the deduplicated CscKmm from this response.
        if (chip.chipName != Chip.CHIP_102 || chip.secret == null) {
            chip.secret = chip.removeDuplicatePass(obj.getString("CscKmm"));
        }

        // 新密码
        chip.newSecret = obj.getString("WscKmm");

        String akmm = obj.getString("Kmm");

        // 102卡已取得旧密码
        boolean has102Secret = chip.chipName == Chip.CHIP_102 && chip.secret != null;

        // 旧密码为空
        boolean noSecret = (chip.secret == null);

        // 密码全0
        boolean zeroSecret = chip.secret.equals("000000");

        // Verification with keyType 0 is skipped when a CHIP_102 password was fetched or the old
        // password is "000000". Otherwise verifyPwd receives the hex password as bytes, and a
        // false result fails the operation.
        if (has102Secret || noSecret || zeroSecret || reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(chip.secret))) {

            String hexToWrite = obj.getString("Kdata");

            // 卡中现有内容
            String hexOnCard = chip.getRegisters();
            // Only ranges that differ from the card are written. For example, a fragment with
            // offset 18 and length 8 writes bytes 18 to 25 from hex characters 36 to 51. The first
            // failed write stops the loop, and fragments written before it stay on the card.
            ArrayList<Fragment> segments = Fragment.FindFragment(hexToWrite, hexOnCard);
            for (Fragment f : segments) {
                boolean r = reader.write(chip, 0, f.offset, f.length,
                        HexDump.hexStringToByteArray(hexToWrite.substring(f.offset * 2, (f.offset + f.length) * 2)), null);
                if (!r) {
                    return this.getWriteErrMsg(ERROR_WRITE_CARD);
                }
            }

            // if new password is 000000 or nn, do not change password.
            if (chip.newSecret.equals("000000") || chip.newSecret.equals("nn")) {
                // keep current password
            } else {
                // The old password is passed as null. A failed change is reported as
                // ERROR_PWD_VERIFY_FAIL after the data has already been written.
                if (!reader.changePwd(chip, 0, null, HexDump.hexStringToByteArray(chip.newSecret))) {
                    return this.getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
                }
            }
            // Success returns the cloud's Kmm inside the 200 response.
            return this.getWriteErrMsg(ERROR_NOERROR, akmm);
        } else {
            return this.getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
        }
    }

    /**
     * Uses the same password fetch and reread as issue102. The sell step then replaces chip.secret
     * with CscKmm from its own response and verifies it unless it is "000000".
     */
    private String sell102(Chip chip, JSONObject params) throws Exception {

        String pass = get102Pass(chip, 0);
        if (chip.state != ERROR_NOERROR) {
            return getWriteErrMsg(chip.state);
        }

        chip.secret = pass;
        boolean ret = reader.read(chip);
        if (!ret) {
            return getWriteErrMsg(ERROR_READ_CARD);
        }

        return this.sell(chip, params);
    }

    /**
     * Calls WriteGasCard with a shorter path than issue. The request body, response checks,
     * fragment writes and password change follow the same steps as issue.
     */
    private String sell(Chip chip, JSONObject params) throws Exception {

        String url = cloudUrl + "WriteGasCard/" + params.get("factory") + "/" + params.get("kmm") + "/"
                + params.get("kh") + "/" + params.get("dqdm") + "/" + params.get("ql") + "/" + params.get("csql") + "/" + params.get("ccsql") + "/"
                + params.get("cs") + "/" + params.get("ljgql") + "/" + params.get("bjql") + "/" + params.get("czsx") + "/" + params.get("tzed") + "/"
                + params.get("sqrq") + "/" + params.get("cssqrq") + "/" + params.get("oldprice") + "/" + params.get("newprice") + "/"
                + params.get("sxrq") + "/" + params.get("sxbj");

        params.put("CardData", chip.getRegisters());
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(params.toString().replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", ""), "UTF8"));
        HttpClient hc = new DefaultHttpClient();
        HttpResponse response = hc.execute(httpPost);

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            hc.getConnectionManager().shutdown();
            return this.getWriteErrMsg(ERROR_NETWORK);
        }

        String result = EntityUtils.toString(response.getEntity(), "UTF8");
        hc.getConnectionManager().shutdown();
        JSONObject obj = new JSONObject(result);

        if (!obj.isNull("Exception")) {
            return this.getWriteErrMsg(ERROR_CLOUD_ERROR);
        }

        if (!obj.isNull("Err")) {
            return this.getWriteErrMsg(ERROR_NETWORK);
        }

        if (obj.isNull("CscKmm")) {
            return this.getWriteErrMsg(ERROR_CLOUD_ERROR);
        }

        // Unlike issue, the secret is always taken from this response, for CHIP_102 too.
        chip.secret = chip.removeDuplicatePass(obj.getString("CscKmm"));
        
        // 新密码
        chip.newSecret = obj.getString("WscKmm");

        String akmm = obj.getString("Kmm");

        // 旧密码为空
        boolean noSecret = (chip.secret == null);

        // 密码全0
        boolean zeroSecret = chip.secret.equals("000000");

        if (noSecret || zeroSecret || reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(chip.secret))) {
            String hexToWrite = obj.getString("Kdata");
            
            // 卡中现有内容
            String hexOnCard = chip.getRegisters();
            ArrayList<Fragment> segments = Fragment.FindFragment(hexToWrite, hexOnCard);
            for (Fragment f : segments) {
                boolean r = reader.write(chip, 0, f.offset, f.length,
                    HexDump.hexStringToByteArray(hexToWrite.substring(f.offset * 2, (f.offset + f.length) * 2)), null);
                if (!r) {
                    return this.getWriteErrMsg(ERROR_WRITE_CARD);
                }
            }

            // if new password is 000000 or nn, do not change password.
            if (chip.newSecret.equals("000000") || chip.newSecret.equals("nn")) {
                return this.getWriteErrMsg(ERROR_NOERROR, akmm);
            } else {
                if (!reader.changePwd(chip, 0, null, HexDump.hexStringToByteArray(chip.newSecret))) {
                    return this.getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
                }
            }

            return this.getWriteErrMsg(ERROR_NOERROR, akmm);
        } else {
            return this.getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
        }
    }

    private String getWriteErrMsg(int errCode) {
        return getWriteErrMsg(errCode, null);
    }

    /**
     * Success builds {"code":200, "msg":{"Err":null,"Exception":null,"Kmm":"<kmm>"}}, where a null
     * kmm prints as the text null. Failures put the same message in both Err and Exception under
     * code 500.
     */
    private String getWriteErrMsg(int errCode, String kmm) {
        if (errCode == ERROR_NOERROR) {
            return "{\"code\":200, \"msg\":" + "{\"Err\":null,\"Exception\":null,\"Kmm\":\"" + kmm + "\"}}";
        }

        String json = "{\"code\":500, \"msg\":" + "{\"Err\":\"";
        String msg = "未知错误！";
        if (errorMap.containsKey(errCode)) {
            msg = errorMap.get(errCode);
        }

        json += msg + "\",\"Exception\":\"" + msg + "\"}}";
        return json;
    }

    /**
     * Unlike getWriteErrMsg, msg is a plain JSON string rather than an object, as in {"code":500,
     * "msg":"<message>"}.
     */
    public String getReadErrMsg(int errCode) {
        String json = "{\"code\":500, \"msg\":";
        if (errorMap.containsKey(errCode)) {
            json += "\"" + errorMap.get(errCode) + "\"}";
        } else {
            json += "\"未知错误！\"}";
        }

        return json;
    }

    /**
     * Asks the cloud's ReadCard endpoint for the CHIP_102 password, sending the first 22 card
     * bytes (44 hex characters). Returns the deduplicated CscKmm, or null with chip.state set. A
     * non-200 status or any exception, including unparsable JSON, sets ERROR_NETWORK, and an
     * absent CscKmm sets ERROR_CLOUD_ERROR.
     */
    private String get102Pass(Chip chip, int opid) {

        try {
            // state is reset first so that callers can test it after the call.
            chip.state = ERROR_NOERROR;
            HttpPost httpPost = new HttpPost(cloudUrl + "ReadCard");
            String body = "{\"CardType\" : \"0\",\"operatetype\":\"0\",\"cardinfo\" :\"" + chip.bytes2HexStr(0, 22) + "\",\"opid\":\"" + opid + "\", \"Wsckmm\":\"f0f0\"}";
            httpPost.setEntity(new StringEntity(body, "UTF8"));
            HttpClient hc = new DefaultHttpClient();
            HttpResponse response = hc.execute(httpPost);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                hc.getConnectionManager().shutdown();
                chip.state = ERROR_NETWORK;
                return null;
            }

            String result = EntityUtils.toString(response.getEntity(), "UTF8");
            hc.getConnectionManager().shutdown();
            JSONObject obj = new JSONObject(result);
            if (obj.isNull("CscKmm")) {
                chip.state = ERROR_CLOUD_ERROR;
                return null;
            }

            // 去掉重复密码
            return chip.removeDuplicatePass(obj.getString("CscKmm"));

        } catch (Exception e) {
            chip.state = ERROR_NETWORK;
            return null;
        }
    }

    private String cloudRead(Chip chip) {
        try {
            HttpPost httpPost = new HttpPost(cloudUrl + "ReadCard");
            // CardType is the numeric chip name, so CHIP_102, CHIP_4442 and CHIP_24C02 send 0, 1
            // and 3, the same CardType values sell and issue use. operatetype is 2 for CHIP_102
            // and 1 otherwise.
            String body = "{\"CardType\":\"" + chip.chipName + "\",\"operatetype\":\"" + (chip.chipName == Chip.CHIP_102 ? 2 : 1) + "\",\"cardinfo\":" + "\"" + chip.getRegisters() + "\",\"opid\":\"1\"";

            // Only CHIP_102 requests carry the Wsckmm field, with the same value get102Pass sends.
            if (Chip.CHIP_102 == chip.chipName) {
                body += ", \"Wsckmm\":\"f0f0\"";
            }

            body += "}";
            httpPost.setEntity(new StringEntity(body, "UTF8"));
            HttpClient hc = new DefaultHttpClient();
            HttpResponse response = hc.execute(httpPost);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                hc.getConnectionManager().shutdown();
                return null;
            }

            String result = EntityUtils.toString(response.getEntity(), "UTF8");
            hc.getConnectionManager().shutdown();
            JSONObject obj = new JSONObject(result);
            // A response whose Err is absent or null is returned as raw text. Any other outcome,
            // including a non-200 status or an exception, yields null.
            if (obj.isNull("Err")) {
                return result;
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
