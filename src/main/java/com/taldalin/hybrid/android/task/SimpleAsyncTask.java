/*
 * Runs a native task described by a JSON object in the background. The object may carry an
 * optional "hint" array of progress, success and failure messages. doInBackground reads those
 * hints and shows the progress one, then runs action(), which by default hands the JSON to
 * NativeBaseMethod._executeTask. onPostExecute treats a null result, a code other than 200, or an
 * error as failure and alerts the failure hint. Otherwise it formats the result into the callback
 * string, evaluates it in the web view and alerts the success hint.
 */
package com.taldalin.hybrid.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.android.NativeBaseMethod;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleAsyncTask  extends AsyncTask<String, String, JSONObject> {
	protected HybridActivity hybridActivity;
	protected JSONObject json;
	protected String callback;
	protected String progressHint;
	protected String successHint;
	protected String failureHint;

	public SimpleAsyncTask(HybridActivity hybridActivity, JSONObject json) {
		this.hybridActivity = hybridActivity;
		this.json = json;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			// The callback comes from execute()'s first argument rather than the constructor;
			// calling execute() with no argument throws, and the outcome becomes a failure.
			callback = params[0];
			// isNull returns true for a missing index, so a short or absent hint array leaves the
			// remaining hints null.
			JSONArray hints = json.has("hint") ? json.getJSONArray("hint") : new JSONArray();
			if (!hints.isNull(0)) {
				progressHint = hints.getString(0);
			}
			if (!hints.isNull(1)) {
				successHint = hints.getString(1);
			}
			if (!hints.isNull(2)) {
				failureHint = hints.getString(2);
			}
			// With no progress hint this publishes null, which is passed to setMessage.
			publishProgress(progressHint);
			return action();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Subclasses override this to run different work while keeping the hint and callback handling.
	 */
	protected JSONObject action() throws Exception{
		return NativeBaseMethod._executeTask(HybridActivity.mWebView, json);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		hybridActivity.createProgressDialog(ProgressDialog.STYLE_SPINNER);
		hybridActivity.showProgress();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		hybridActivity.closeProgress();
		if(result==null){
			if (failureHint != null) {
				NativeBaseMethod.alert(HybridActivity.mWebView,failureHint);
			}
		}else{
			try {
				// 没有 code 或 code 为 200 时视为成功
				if (result.has("code") && result.getInt("code") != 200) {
					if (failureHint != null) {
						NativeBaseMethod.alert(HybridActivity.mWebView,failureHint);
					}
				}else{
					if (callback != null) {
						// The callback is a format string, so "onDone(%s)" becomes onDone({...})
						// with the result's JSON text.
						CommUtil.evaluateJavascript(HybridActivity.mWebView,String.format(callback, result.toString()));
					}
					if (successHint != null) {
						NativeBaseMethod.alert(HybridActivity.mWebView,successHint);
					}
				}
			}catch (Exception e){
				if (failureHint != null) {
					NativeBaseMethod.alert(HybridActivity.mWebView,failureHint);
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		hybridActivity.setMessage(values[0]);
	}
}
