/*
 * Calls whichever printer setPrinter installed and wraps its int result in a code and msg JSON
 * string.
 */
package com.taldalin.hybrid.pos.printer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands print jobs to the configured printer and turns its result into the JSON reply for the
 * page: code 200 when the printer's result is positive, else code 500.
 */
public class PrintAgent {
    private AfPrinter printer;

    public void setPrinter(AfPrinter printer) {
        this.printer = printer;
    }

    public String print(String data) throws JSONException {
        JSONObject jo = new JSONObject();
        // setPrinter must have run first. For example, a result of -12 yields code 500 with -12
        // inside the message.
        int ret = printer.print(data);
        if (ret > 0) {
            jo.put("code", 200);
            jo.put("msg", "打印成功");
        } else {
            jo.put("code", 500);
            jo.put("msg", "打印失败(" + ret + ")");
        }
        return jo.toString();
    }
}
