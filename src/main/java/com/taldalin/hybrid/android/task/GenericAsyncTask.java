/*
 * Runs a named business logic script in the background while a spinner dialog is shown, and passes
 * the outcome to a JavaScript callback in the web view. A fresh LogicService gets a "hint" plugin
 * bound to this task, so the script can update the dialog message. It then runs the logic with
 * params[0] parsed as JSON. The result is wrapped as {state:"ok", result} or {state:"nok",
 * err_msg}. The UI-thread steps open the dialog first, then close it and evaluate the callback.
 */
package com.taldalin.hybrid.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.service.LogicService;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;

/**
 * 在业务处理期间显示异步消息框，并执行业务。
 * 执行结果最终返回脚本回调函数
 */
public class GenericAsyncTask extends AsyncTask<String, String, JSONObject> {
    protected HybridActivity hybridActivity;
    protected String callback;
    protected int backresult;
    protected String logic;
    /**
     * Leaves backresult at 0, so the callback receives only the logic's result.
     */
    public GenericAsyncTask(HybridActivity hybridActivity, String logic, String callback) {
        this.hybridActivity = hybridActivity;
        this.callback = callback;
        this.logic = logic;
    }

    public GenericAsyncTask(HybridActivity hybridActivity, String logic, String callback, int backresult) {
        this.hybridActivity = hybridActivity;
        this.callback = callback;
        this.logic = logic;
        this.backresult = backresult;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            // A new service is built on every run, so no plugins or state carry over between
            // tasks.
            LogicService logicService = new LogicService(this.hybridActivity);
            // 注册提示插件
            HintPlugin plugin = new HintPlugin(this);
            logicService.addService("hint", plugin);
            // params[0] must be JSON object text, and run() must return a JSONObject; otherwise
            // the parse or the cast throws and the outcome is nok.
            JSONObject result = (JSONObject)logicService.run(logic, new JSONObject(params[0]));
            data.put("state", "ok");
            data.put("result",result.toString());
            Log.d("调用业务返回值",data.toString());
        } catch (Exception e) {
            try {
                data.put("state", "nok");
                String msg="";
                // A null message falls back to the exception's class name.
                if(e.getMessage()==null){
                    msg += e.getClass();
                }else{
                    msg += e.getMessage();
                }
                data.put("err_msg", msg);
            } catch (Exception innerE) {
                // A null result makes onPostExecute skip the callback.
                return null;
            }
        }
        return data;
    }

    /**
     * 后台进程通过hint方法调用该方法
     */
    public void hint(String msg){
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
                if(callback.contains("()")){
                    callback = callback.substring(0,callback.indexOf("("));
                }
                // backresult 0 sends only the result string; 1 sends the whole envelope, for
                // example cb({"state":"nok","err_msg":"..."}).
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
