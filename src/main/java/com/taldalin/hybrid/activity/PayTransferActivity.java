/*
 * Takes a sale passed in as JSON, has an external payment activity collect or reverse the money,
 * then records the sale on a server and hands a callback back to the caller. onCreate parses the
 * "params" extra into sellInfo and amount, toPay starts the external activity, onActivityResult
 * writes its outcome into res and sets isBack, and the next onResume reads res once and posts
 * codes to mHandler. mHandler then triggers toSaveSellGas or toFinish. The flags paid, refunded,
 * isRefund and isSaved are shared by all these steps and decide which transaction toPay requests
 * and whether toFinish may close the screen.
 */
package com.taldalin.hybrid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.util.CommUtil;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.StringObservable;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransferActivity extends BindingActivity {

    /**
     * Static hand-off between onActivityResult and onResume: "code" is 200 on success, 500 on
     * cancel, 0 otherwise, and "erro" holds the cancel reason.
     */
    public static JSONObject res;
    // 页面是否开始了解析回调
    private boolean isBack;
    // 是否已支付成功
    private boolean paid;
    // 是否已退款
    private boolean refunded;
    // 是否需要执行退款操作
    public boolean isRefund;
    // 交易成功是否保存信息
    private boolean isSaved;
    // 支付成功前端回调地址
    private String callback;
    // 支付金额
    private String amount;
    // 交易信息
    private JSONObject sellInfo;
    // 启用按钮
    private static final boolean ENABLE = true;
    // 禁用按钮
    private static final boolean DISABLE = false;
    // 接收参数
    public StringObservable Fee = new StringObservable("");
    /**
     * TraceNo, TerminalId and PayType are filled from a successful payment result; toSaveSellGas
     * sends the first two, and toPay uses PayType and TraceNo to choose and build a reversal.
     */
    public StringObservable TraceNo = new StringObservable("");
    public StringObservable TerminalId = new StringObservable("");
    public StringObservable PayType = new StringObservable("");
    public StringObservable PayMessage = new StringObservable("");

    /**
     * Window flag value that onAttachedToWindow clears.
     */
    public static final int FLAG_NEEDS_MENU_KEY = 0x08000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts a fresh transaction, so every state flag starts cleared.
        isBack = false; paid = false; refunded = false; isRefund = false; isSaved = false;

        // res is static and outlives instances, so a new object drops any code and reason left by
        // an earlier screen.
        res = new JSONObject();

        Bundle bundle = this.getIntent().getExtras();
        // Binds the layout to this activity, so the layout reaches the observables and Command
        // fields declared here.
        this.setAndBindRootView(R.layout.ldpay_view, new Object[] { this });

        try {
            assert bundle != null;

            // 解析出参数
            JSONObject jo = new JSONObject(bundle.getString("params"));
            // sellInfo is kept whole, because toSaveSellGas later adds the serial and terminal ids
            // to it and posts it as the request body.
            sellInfo = jo.getJSONObject("data");
            String fee = String.valueOf(sellInfo.get("f_preamount"));
            
            Fee.set(fee);
            // The fee becomes a 12-digit cent string, e.g. "12.5" gives 1250 and then
            // "000000001250", which toPay sends as the amount.
            amount = int2StrByLength(yuan2Fen(fee), 12);
            
            callback = jo.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error the method returns early, so the prompt and the first panel are not
            // set.
            return;
        }

        PayMessage.set("请先确认支付金额,再点击“确认支付”按钮");

        Control(R.id.btns1);
    }
 
    //针对panel切换控制显示
    public void Control(int paneId){
        // Exactly one pane is visible: the requested one is shown and every other listed pane is
        // set to GONE.
        int[] panes = { R.id.btns1, R.id.btns2 };
        for(int pane : panes) {
            if(paneId == pane){
                this.findViewById(pane).setVisibility(View.VISIBLE);
            }else{
                this.findViewById(pane).setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        this.getWindow().clearFlags(FLAG_NEEDS_MENU_KEY);
        // Before Android 4.0 the keyguard dialog window type let HOME key presses reach onKeyDown
        // below. From Android 8.0 the type of an added window can no longer change: it throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes HOME and CLEAR, so these keys cannot leave the screen in the
        // middle of a transaction.
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_CLEAR:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 设置按钮是否可用
     */
    public void ableControl(boolean enable) {
        // All four buttons change together; they are disabled while a payment or save runs and
        // enabled again when a result arrives.
        int btn[] = new int[] {R.id.btnEnsure,  R.id.btnCancel, R.id.btnReSave, R.id.btnRefund};
        for (int j: btn) {
            this.findViewById(j).setEnabled(enable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LDDevice.logout();

        try {
            // Before any payment activity has returned there is no result in res to act on, and
            // each result is acted on once.
            if (!isBack) return;
            isBack = false;

            // 解锁按钮
            this.ableControl(ENABLE);

            // isRefund decides whether the returned result counts as a payment or a refund; paid
            // or refunded is set before the message is posted, so toFinish sees the new state.
            if (!isRefund) {
                if (res.has("code") && res.getInt("code") == 200) {
                    paid = true;
    
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } else {
                    // For code 0 the reason is empty, so only the prefix is shown.
                    Toast.makeText(this, "支付失败:" + res.get("erro"), Toast.LENGTH_LONG).show();
                }
            } else {
                if (res.has("code") && res.getInt("code") == 200) {
                    refunded = true;
    
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    Toast.makeText(this, "退款失败:" + res.get("erro"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message codes: 0 means payment succeeded and saving starts, 1 means refund succeeded and the
     * screen finishes, 2 means save succeeded, 3 means save failed with msg.obj carrying the HTTP
     * status or an error code, and 4 does nothing.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 支付成功
            if (msg.what == 0) {
                ableControl(DISABLE);

                //支付成功后 保存消费交易信息
                toSaveSellGas("支付成功，正在入账请稍等...");
                
            } else if (msg.what == 1) {
                // After a refund, refunded is true and isSaved is false, so toFinish closes
                // without setting RESULT_OK.
                toFinish();
            
            // 保存成功的回调
            } else if (msg.what == 2) {
                PayMessage.set( "入账成功，准备返回写卡...");
                // isSaved is already true here, so toFinish returns RESULT_OK with the callback.
                toFinish();
                
            // 保存失败的回调
            } else if (msg.what == 3) {
                alert("入账失败，请点击重新保存或退款返回...");
                PayMessage.set( "入账失败，请点击重新保存或退款返回..."+'('+msg.obj+')');
                // Re-enabling lets the user pick re-save or refund from the second panel that
                // toSaveSellGas showed.
                ableControl(ENABLE);
                
            } else if (msg.what == 4) {
                
            }
        }
    };

    public void alert(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Not cancelable, so only the OK button dismisses it.
        builder.setCancelable(false);
        // 创建一个AlertDialog对象
        AlertDialog ad = builder.create();
        // 显示对话框
        ad.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts to the key-down only, so one BACK press shows one confirmation dialog, and
        // consumes it, so only the dialog can close the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            verifyBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Closes only in allowed states: paid and saved returns RESULT_OK with the callback; paid but
     * neither saved nor refunded shows an alert and stays open; every other state finishes without
     * a result set, which the platform reports as RESULT_CANCELED.
     */
    public void toFinish() {

        if (paid) {
            if (isSaved) {
                Intent intent = new Intent();
                intent.putExtra("callback", callback);
                this.setResult(RESULT_OK, intent);
            } else {
                if (!refunded) {
                    alert("你的该笔账单尚未退款请先退款");
                    return;
                }
            }

        }

        this.finish();
    }

    public void verifyBack() {
        String text ="尚未支付，确认要返回吗？";
        // Confirming goes through toFinish, so its paid-but-unsaved guard also applies to the back
        // key and the cancel button.
        Dialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).setMessage(text).setTitle("提示").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    toFinish();
                }
            }).setNegativeButton("取消",null).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    
    /**
     * 重新保存按钮事件
     */
    public Command onReSave = new Command() {
        public void Invoke(View view, Object... args) {
            // A retry posts the same sellInfo again, with the trace and terminal ids from the
            // original payment.
            ableControl(DISABLE);
            toSaveSellGas("正在重新发起入账请求，请稍候...");
        }
    };

    /**
     * 保存消费交易记录
     */
    public void toSaveSellGas(String notice) {
        // Success requires both an HTTP 200 and a body code of 200; every other outcome shows the
        // second panel and posts message 3.
        PayMessage.set(notice);
            
        try {
            
            sellInfo.put("f_serial_id", TraceNo.get());
            sellInfo.put("f_terminal_id", TerminalId.get());
            
            // The base URL is read from the shared preference "cc_base_url".
            String url = CommUtil.getSharedPreference(MainActivity.context, "cc_base_url") + "/rs/logic/saveSellGas";
            HttpClient client = CommUtil.getTimeoutHttpClient();
            HttpPost post = new HttpPost(url);
            
            StringEntity se = new StringEntity(sellInfo.toString(), "utf-8");
            post.setEntity(se);
            
            HttpResponse response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            
            if (code == HttpStatus.SC_OK) {
                
                String result = EntityUtils.toString(response.getEntity(), "UTF8");
                JSONObject obj = new JSONObject(result); 
                
                // 返回成功
                if(obj.getInt("code") == 200) {
                    
                    // The saved record's id is exposed through a static field of MainActivity.
                    MainActivity.sellGasId = obj.get("id").toString();
                    
                    // 保存成功
                    isSaved = true;
                    
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                    
                    return;
                }
            }
            
            Control(R.id.btns2);
            
            Message msg = new Message();
            msg.what = 3;
            // A non-200 response passes its status, e.g. 500, which the failure message shows in
            // parentheses.
            msg.obj = code;
            mHandler.sendMessage(msg);
            
        } catch (JSONException e) {  // json 解析失败
            
            Control(R.id.btns2);
            Message msg = new Message();
            msg.what = 3;
            // Fixed error codes mark the failure type: "001" for JSON, "002" for I/O and "003" for
            // anything else.
            msg.obj = "001";
            mHandler.sendMessage(msg);
            
        } catch (IOException e) {  // 网络连接失败
            
            Control(R.id.btns2);
            Message msg = new Message();
            msg.what = 3;
            msg.obj = "002";
            mHandler.sendMessage(msg);
            
        } catch (Exception e) {  // 未知错误
            
            Control(R.id.btns2);
            Message msg = new Message();
            msg.what = 3;
            msg.obj = "003";
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * 接收回调回来的参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Marks that a result is waiting, so the onResume that follows processes res exactly once.
        isBack = true;

        int code = 0; String reason = "";

        // A cancel reads the reason extra, if an intent came back. Any other non-OK
        // code leaves code 0 and reason "", which onResume treats as a failure.
        switch (resultCode) {
        case RESULT_OK:
            code = 200;
            // These extras feed the later save request and any reversal that toPay builds.
            PayType.set(data.getStringExtra("type"));
            TraceNo.set(data.getStringExtra("traceNo"));
            TerminalId.set(data.getStringExtra("terminalId"));
            break;
        case RESULT_CANCELED:
            reason = data == null ? "" : data.getStringExtra("reason");
            code = 500;
            break;
        default:
        }

        try {
            // Overwriting both keys on every return keeps a stale code from an earlier attempt
            // from being read again.
            res.put("code", code);
            res.put("erro", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 整数转为字符串，长度不足补 0
     * @param num 整数
     * @param len 长度
     */
    private String int2StrByLength(int num, int len) {
        String ret = String.valueOf(num);
        while (ret.length() < len) {
            ret = "0" + ret;
        }
        
        return ret;
    }
    
    /**
     * 元转为分单位
     */
    private int yuan2Fen(Object obj) {
        if (obj == null) return 0;
        
        BigDecimal fee;
        fee = new BigDecimal(obj.toString());
        fee = fee.multiply(new BigDecimal(100));
        return fee.intValue();
    }

    /**
     * 确认支付按钮事件
     */
    public Command onEnsure = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            // Buttons are disabled before the external activity starts, which blocks double
            // presses until onResume enables them again.
            ableControl(DISABLE);

            // Blocks a second payment while one is paid and not refunded.
            if (paid && !refunded) {
                alert("已经支付成功，请不要重复支付");
            } else {
                toPay();
            }
        }
    };

    /**
     * 退款按钮事件
     */
    public Command onRefund = new Command() {

        @Override
        public void Invoke(View view, Object... args) {
            ableControl(DISABLE);

            if (!paid) {
                alert("没有支付记录无法退款");
            } else {
                // isRefund stays set, so onResume reads the next result as a refund and toPay
                // builds a reversal.
                isRefund = true;
                toPay();
            }
        }
    };

    /**
     * 取消校验事件
     */
    public Command onCancel = new Command() {

        @Override
        public void Invoke(View view, Object... args) {

            verifyBack();
        }
    };

    /**
     * 开始支付
     */
    public void toPay() {

        // Sale when nothing is paid and no refund is asked; otherwise a card sale ("消费") is voided
        // by its original trace number, and any other pay type is returned by amount.
        // onActivityResult ignores the request code 0.
        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.landicorp.android.unionpay", "com.landicorp.android.unionpay.MainActivity"));

        if (!paid && !isRefund) {
            intent.putExtra("transName", "消费");
            intent.putExtra("amount", amount);
        } else {
            if ("消费".equals(PayType.get())) {
                intent.putExtra("transName", "消费撤销");
                intent.putExtra("oldTrace", TraceNo.get());
            } else {
                intent.putExtra("transName", "扫码付消费退货");
                intent.putExtra("amount", amount);
            }
        }

        this.startActivityForResult(intent, 0);
    }
}
