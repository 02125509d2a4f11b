/*
 * Sends print content to the POS printer in the background while a "printing" dialog is shown. The
 * printer is initialised through AFApplication on first use. It prints this.params and parses the
 * printer's reply as the JSON result. A failure becomes {code:500, msg}, and a log flush via
 * CardAgent.postlog2 runs after every attempt. On the UI thread the dialog is closed and, when
 * backresult is 1, the reply is passed to the JavaScript callback.
 */
package com.taldalin.hybrid.android.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;

/**
 * 在打印期间显示异步消息框，并执行打印。
 * 执行结果最终返回脚本回调函数
 */
public class PrintAsyncTask extends AsyncTask<String, String, JSONObject> {
    @SuppressLint("StaticFieldLeak")
    protected HybridActivity hybridActivity;
    protected String callback;
    protected int backresult;
    /**
     * Print content; doInBackground's own varargs parameter has the same name, so this field is
     * reached as this.params.
     */
    protected String params;

    public PrintAsyncTask(HybridActivity hybridActivity, String params, String callback, int backresult) {
        this.hybridActivity = hybridActivity;
        this.callback = callback;
        this.params = params;
        this.backresult = backresult;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject data = new JSONObject();
        try {
            // Initialises the POS devices only when no printer exists yet, so later tasks reuse
            // it.
            if(AFApplication.printer==null){
                AFApplication.initPos(this.hybridActivity);
            }
            String result = AFApplication.printer.print(this.params);
            // The printer's reply must be JSON object text; otherwise parsing throws and the error
            // branch builds the reply.
            data = new JSONObject(result);
            CardAgent.log("调用业务返回值"+data.toString());
            return data;
        } catch (Exception e) {
            try {
                data.put("code", 500);
                String  msg = "错误内容:";
                // A wrapped cause is reported in preference to the outer exception, for example
                // "错误内容:" followed by the cause's message, or its class when the message is null.
                if(e.getCause()!=null){
                    Throwable cause = e.getCause();
                    if(cause.getMessage()!=null){
                        msg += cause.getMessage();
                    }else{
                        msg += cause.getClass();
                    }
                }else if(e.getMessage()==null){
                    msg += e.getClass();
                }else{
                    msg += e.getMessage();
                }
                data.put("msg", msg);
                return data;
            } catch (Exception innerE) {
                return null;
            }
        }finally {
            // Runs after both the success and error returns.
            CardAgent.postlog2();
        }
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
        hybridActivity.setMessage("正在打印，请等待...");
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
                // Only backresult 1 builds a call, so with any other value an empty script is
                // evaluated.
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
