/*
 * Runs a call on the card reader in the background while a spinner dialog is shown, and returns
 * the outcome to a JavaScript callback in the web view. The method string is JSON naming a method
 * and its typed arguments. doInBackground turns each argument into a class and value with
 * resolveMethodParam and finds the matching public method on CardAgent by reflection. It invokes
 * that method on AFApplication.card and wraps the result as {state, result} or {state:"nok",
 * err_msg}. onPreExecute and onPostExecute run on the UI thread around that work: the first opens
 * the dialog, the second closes it and calls the script. hint() lets code on the worker thread
 * change the dialog message.
 */
package com.taldalin.hybrid.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.reader.Chip;
import com.taldalin.hybrid.util.CommUtil;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在业务处理期间显示异步消息框，并执行业务。
 * 执行结果最终返回脚本回调函数
 */
public class CardAsyncTask extends AsyncTask<String, String, JSONObject> {
    protected HybridActivity hybridActivity;
    /**
     * Name of the script function to call; a trailing "()" is stripped before use.
     */
    protected String callback;
    /**
     * 0 passes only the method's result to the callback and 1 passes the whole state envelope; any
     * other value leaves the script empty.
     */
    protected int backresult;
    /**
     * JSON text describing the call, not a bare method name.
     */
    protected String method;
    public CardAsyncTask(HybridActivity hybridActivity, String method, String callback, int backresult) {
        this.hybridActivity = hybridActivity;
        this.callback = callback;
        this.method = method;
        this.backresult = backresult;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            JSONObject json = new JSONObject(method);
            // Reading args with getString and parsing it again accepts either a JSON array or a
            // string that holds one, such as [{"type":"int","value":"3"}].
            JSONArray array = new JSONArray(json.getString("args"));
            // argsClass will hold boxed types such as Integer.class, so getMethod only matches a
            // public CardAgent method whose parameters are declared as Integer, Double, String,
            // Chip or JSONObject, not primitive int or double.
            Class c = Class.forName("com.taldalin.hybrid.pos.reader.CardAgent");
            //声明参数的class
            Class[] argsClass = new Class[array.length()];
            //声明参数的值
            Object[] objs = new Object[array.length()];
            //解析参数
            JSONObject item = null;
            // Array order is parameter order: element i becomes both the i-th parameter class and
            // the i-th argument.
            for(int i=0;i<array.length();i++) {
                item = array.getJSONObject(i);
                item = resolveMethodParam(item.getString("type"),item.getString("value"));
                argsClass[i] = (Class) item.get("type");
                objs[i] = item.get("value");
            }
            //声明指定参数个数与class类型的方法
            Method cardMethod = c.getMethod(json.getString("name"),argsClass);
            //执行方法并返回值
            Object back = cardMethod.invoke(AFApplication.card,objs);

            // The return value's toString() must be JSON object text; a null return or non-JSON
            // text lands in the catch as a nok result.
            JSONObject result = new JSONObject(back.toString());
            data.put("state", "ok");
            // The result is stored as a string, and onPostExecute splices it into the script
            // unquoted.
            data.put("result",result.toString());
            Log.d("调用业务返回值",data.toString());
        } catch (Exception e) {
            try {
                data.put("state", "nok");
                String msg="";
                // A message-less exception is reported by class, for example "class
                // java.lang.NullPointerException".
                if(e.getMessage()==null){
                    msg += e.getClass();
                }else{
                    msg += e.getMessage();
                }
                data.put("err_msg", msg);
            } catch (Exception innerE) {
                // Returning null makes onPostExecute skip the callback entirely.
                return null;
            }
        }
        return data;
    }
    /**
     * 解析方法中参数
     */
    private JSONObject resolveMethodParam(String type,String value) throws JSONException{
        JSONObject result = new JSONObject();
        // Example: type " int " and value "42" are trimmed and map to Integer.class and 42; "chip"
        // with "3" becomes Integer.parseInt("3") passed to new Chip.
        if(type!=null && !"".equals(type.trim())){
            if(value!=null){
                type = type.trim();
                value = value.trim();
                if(type.equals("string") || type.equals("String")){
                    result.put("type", String.class);
                    result.put("value", value);
                }else if(type.equals("int") || type.equals("Integer")){
                    result.put("type", Integer.class);
                    result.put("value", Integer.parseInt(value));
                }else if(type.equals("double") || type.equals("Double")){
                    result.put("type", Double.class);
                    result.put("value", Double.parseDouble(value));
                }else if(type.equals("chip") || type.equals("Chip")){
                    result.put("type", Chip.class);
                    result.put("value", new Chip(Integer.parseInt(value)));
                }else if(type.equals("JSONObject") || type.contains("json")){
                    result.put("type", JSONObject.class);
                    result.put("value", new JSONObject(value));
                }else{
                    // These RuntimeExceptions, like a failed parseInt, reach doInBackground's
                    // catch and become a nok result carrying the message.
                    throw new RuntimeException("无法捕获的参数类型!");
                }
            }else{
                throw new RuntimeException("配置方法value不能为空!");
            }
        }else{
            throw new RuntimeException("配置方法type不能为空!");
        }
        return result;
    }

    /**
     * 后台进程通过hint方法调用该方法
     */
    public void hint(String msg){
        // publishProgress hands the message to onProgressUpdate on the UI thread.
        publishProgress(msg);
    }

    /**
     * 在开始执行后台进程前显示进度框。
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 创建等待框
        hybridActivity.createProgressDialog(ProgressDialog.STYLE_SPINNER);
        hybridActivity.setTitle("提示");
        hybridActivity.setMessage("正在工作，请等待...");
        hybridActivity.showProgress();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // 等待框消失
        hybridActivity.closeProgress();
        if (callback!=null && result!=null) {
            try {
                String js = "";
                // Example: "done()" becomes "done"; a callback with arguments inside the
                // parentheses is left unchanged.
                if(callback.contains("()")){
                    callback = callback.substring(0,callback.indexOf("("));
                }
                // With backresult 0 the result {"a":1} gives javascript:cb({"a":1}); a nok result
                // has no "result" key, so js stays empty.
                if(result.has("result") && backresult==0 ){
                    js = "javascript:"+callback+"("+result.getString("result")+");";
                }
                if(backresult==1){
                    js = "javascript:"+callback+"("+result.toString()+");";
                }
                CommUtil.evaluateJavascript(HybridActivity.mWebView, js);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // 设置等待框提示内容
        hybridActivity.setMessage(values[0]);
    }
}
