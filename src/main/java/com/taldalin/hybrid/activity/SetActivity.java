/*
 * Server settings screen bound to a SetModel: the address, port and application fields are
 * prefilled from DevConfig, and saving stays disabled until a check passes. checkinput validates
 * the three fields and reports problems through NOTICE. convertUrl builds the server URL into
 * model.url and does no checking of its own, so it relies on checkinput having passed.
 */
package com.taldalin.hybrid.activity;

import android.os.Bundle;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.modelview.SetModel;
import com.taldalin.hybrid.util.DevConfig;

import gueei.binding.app.BindingActivity;

/**
 * 服务器设置页面：填写地址、端口、应用，检测通过后保存
 */
public class SetActivity extends BindingActivity {
    private SetModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orientation = getIntent().getStringExtra("SCREEN_ORIENTATION");
        if (orientation != null) {
            setRequestedOrientation(Integer.parseInt(orientation));
        }
        model = new SetModel(this);
        model.IP.set(DevConfig.getIp());
        model.PORT.set(DevConfig.getPort());
        model.APPLICATION.set(DevConfig.getProduct());
        setAndBindRootView(R.layout.set, model);
        // 检测通过前不能保存
        enableControls(1, false);
    }

    /**
     * 检查输入，不通过时在 NOTICE 中提示
     */
    public boolean checkinput() {
        // Blank means empty after trimming, so a field holding only spaces fails this check.
        if (model.IP.get().trim().isEmpty() || model.PORT.get().trim().isEmpty()
                || model.APPLICATION.get().trim().isEmpty()) {
            model.NOTICE.set("服务器地址、端口、应用都不能为空");
            return false;
        }
        try {
            // The port is parsed only to validate it; the range is not checked, so "99999" or "-1"
            // passes.
            Integer.parseInt(model.PORT.get().trim());
        } catch (NumberFormatException e) {
            model.NOTICE.set("端口必须是数字");
            return false;
        }
        return true;
    }

    public void convertUrl() {
        model.url = (DevConfig.isHttps() ? "https" : "http") + "://" + model.IP.get().trim() + ":"
                + model.PORT.get().trim() + "/" + model.APPLICATION.get().trim();
    }

    /**
     * control 1: 保存按钮
     */
    public void enableControls(int control, boolean enable) {
        // Only control 1 (the save button) is handled; any other number is ignored.
        if (control == 1) {
            findViewById(R.id.btnSave).setEnabled(enable);
        }
    }

    public void cancel() {
        finish();
    }
}
