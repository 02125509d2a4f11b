/*
 * Passes hint messages from a business script to the GenericAsyncTask it was built with.
 */
package com.taldalin.hybrid.android.task;

/**
 * 提示插件：业务脚本通过 hint.hint(msg) 更新等待框的提示内容
 */
public class HintPlugin {
    private final GenericAsyncTask task;

    public HintPlugin(GenericAsyncTask task) {
        this.task = task;
    }

    public void hint(String msg) {
        task.hint(msg);
    }
}
