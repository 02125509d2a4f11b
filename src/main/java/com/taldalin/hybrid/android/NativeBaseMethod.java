/*
 * Holds the base native methods a page can reach through the bridge, along with the reflective
 * dispatcher that finds and calls them. invoke picks a public static method by name and argument
 * count, converts each JSON argument to the parameter's type, and passes the WebView first. That
 * WebView's context is treated as the HybridActivity throughout, and is used to start tasks and
 * child pages. Child pages return through HybridActivity.onActivityResult, which runs their
 * callback script. Audio playback goes through one shared player, so stopVoice stops whatever
 * playVoice started from any page.
 */
package com.taldalin.hybrid.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PayTransferActivity;
import com.taldalin.hybrid.android.peripheral.ActionMultiplePickActivity;
import com.taldalin.hybrid.android.peripheral.AudioClipActivity;
import com.taldalin.hybrid.android.service.PlayersTwo;
import com.taldalin.hybrid.android.task.CardAsyncTask;
import com.taldalin.hybrid.android.task.GenericAsyncTask;
import com.taldalin.hybrid.android.task.PrintAsyncTask;
import com.taldalin.hybrid.android.task.SimpleAsyncTask;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.util.AudioClipUtil;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.killSelfService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面可调用的基础本地方法。每个方法为 public static，第一个参数为 WebView，其余参数来自页面传来的JSON数组。
 */
public class NativeBaseMethod {
    /**
     * Fixed request codes for the recording and payment pages; pickImages takes its code from the
     * page instead.
     */
    private static final int REQUEST_AUDIO_CLIP = 2;
    private static final int REQUEST_PAY_TRANSFER = 3;

    private static final PlayersTwo players = new PlayersTwo();

    /**
     * 在 cls 中找到名为 name、第一个参数为 WebView、其余参数个数与 args 相同的 public static 方法，转换参数后执行
     */
    public static Object invoke(Class<?> cls, WebView view, String name, JSONArray args) throws Exception {
        // getMethods also returns inherited public methods; the first match wins, and because
        // getMethods has no defined order, two overloads with the same name and argument count
        // could be picked either way.
        for (Method m : cls.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())
                    || types.length != args.length() + 1 || types[0] != WebView.class) {
                continue;
            }
            Object[] values = new Object[types.length];
            values[0] = view;
            for (int i = 1; i < types.length; i++) {
                // Index i - 1 because args holds no entry for the leading WebView parameter.
                values[i] = convert(types[i], args, i - 1);
            }
            try {
                return m.invoke(null, values);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the bridge report the native method's own exception; a cause
                // that is an Error stays wrapped in the InvocationTargetException.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        // Example message: "com.x.Cls.foo(2个参数)" when nothing matches the name and count.
        throw new NoSuchMethodException(cls.getName() + "." + name + "(" + args.length() + "个参数)");
    }

    /**
     * A JSON null becomes a null String. The numeric and boolean getters throw JSONException when
     * the value cannot be coerced. Any other parameter type, JSONArray for instance, throws
     * IllegalArgumentException.
     */
    private static Object convert(Class<?> type, JSONArray args, int i) throws Exception {
        if (type == String.class) {
            return args.isNull(i) ? null : args.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return args.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return args.getLong(i);
        } else if (type == double.class || type == Double.class) {
            return args.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(i);
        } else if (type == JSONObject.class) {
            Object value = args.get(i);
            // Accepts either a JSON object or a string holding JSON text; for example, "{\"a\":1}"
            // is parsed into an object.
            return value instanceof JSONObject ? value : new JSONObject(value.toString());
        }
        throw new IllegalArgumentException("无法转换的参数类型:" + type.getName());
    }

    private static HybridActivity activity(WebView view) {
        // The cast holds for views created in HybridActivity.onCreate, which passes the activity
        // as the WebView's context.
        return (HybridActivity) view.getContext();
    }

    public static void alert(WebView view, String message) {
        new AlertDialog.Builder(view.getContext())
                .setTitle("系统提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 用页面的本地方法类执行 task.method(task.args)，结果为JSON
     */
    public static JSONObject _executeTask(WebView view, JSONObject task) throws Exception {
        // Reads the same native class name the bridge was built with, from the activity's own
        // intent.
        H5Param param = (H5Param) activity(view).getIntent().getSerializableExtra("param");
        Object result = invoke(Class.forName(param.getNativeMethod()), view, task.getString("method"), task.getJSONArray("args"));
        // Results that are not JSONObject are wrapped: "abc" becomes {"result":"abc"}, and a null
        // result leaves the key out, giving {}.
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject().put("result", result);
    }

    /**
     * 异步执行任务，成功后以结果执行 callback（String.format 格式）
     */
    public static void executeTask(WebView view, String task, String callback) throws Exception {
        new SimpleAsyncTask(activity(view), new JSONObject(task)).execute(callback);
    }

    public static void logic(WebView view, String logic, String params, String callback, int backresult) {
        new GenericAsyncTask(activity(view), logic, callback, backresult).execute(params);
    }

    public static void card(WebView view, String method, String callback, int backresult) {
        new CardAsyncTask(activity(view), method, callback, backresult).execute();
    }

    public static void printer(WebView view, String params, String callback) {
        new PrintAsyncTask(activity(view), params, callback, 1).execute();
    }

    /**
     * 选择图片，param: {"requestCode":n,"callback":"fn(%s)"}
     */
    public static void pickImages(WebView view, String param) throws Exception {
        JSONObject jo = new JSONObject(param);
        // 选图页要用回调和请求码：缺少时在此抛出，由桥报告给页面，不打开选图页
        jo.getString("callback");
        Intent intent = new Intent(view.getContext(), ActionMultiplePickActivity.class);
        intent.putExtra("param", param);
        // getInt throws if requestCode is missing or not a number, so nothing is started in that
        // case.
        activity(view).startActivityForResult(intent, jo.getInt("requestCode"));
    }

    /**
     * 录音页面，param: {"file":"a.3gp","callback":"fn('%s')"}
     */
    public static void audioClip(WebView view, String param) {
        Intent intent = new Intent(view.getContext(), AudioClipActivity.class);
        intent.putExtra("param", param);
        activity(view).startActivityForResult(intent, REQUEST_AUDIO_CLIP);
    }

    /**
     * 支付页面，params: {"data":{"f_preamount":...},"callback":"..."}
     */
    public static void payTransfer(WebView view, String params) {
        Intent intent = new Intent(view.getContext(), PayTransferActivity.class);
        intent.putExtra("params", params);
        activity(view).startActivityForResult(intent, REQUEST_PAY_TRANSFER);
    }

    public static void startAudioClip(WebView view, String fileName) throws Exception {
        new AudioClipUtil().startAudioClip(activity(view), fileName);
    }

    /**
     * 通知录音线程停止，delete 为 true 时同时删除当前录音文件
     */
    public static void stopAudioClip(WebView view, boolean delete) {
        Context context = view.getContext();
        if (delete) {
            // Shared preferences carry these flags. The delete flag is written before the stop
            // flag, so it is already set by the time stop is signalled.
            CommUtil.setSharedPreference(context, "isDelThisFileAudioClip", "删除当前录音文件");
        }
        CommUtil.setSharedPreference(context, "audioClipShouldStop", "true");
    }

    public static void delAudioClipFile(WebView view, String path) {
        new AudioClipUtil().delAudioClipFile(path);
    }

    public static void playVoice(WebView view, String path, boolean loop) {
        if (loop) {
            // loop true plays through playByPath, and false through playByPathOnce.
            players.playByPath(view.getContext(), path);
        } else {
            players.playByPathOnce(view.getContext(), path);
        }
    }

    public static void stopVoice(WebView view) {
        players.stop();
    }

    public static String getSellSId(WebView view) {
        return MainActivity.getSellSId();
    }

    public static void backHome(WebView view) {
        MainActivity.backHome(view.getContext());
    }

    /**
     * 由 killSelfService 重新启动本应用，并关闭所有页面
     */
    public static void restartApp(WebView view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, killSelfService.class);
        intent.putExtra("PackageName", context.getPackageName());
        context.startService(intent);
        // The restart service is started before every page is closed, so it still runs after
        // AFApplication.finishAll.
        AFApplication.finishAll();
    }
}
