/*
 * Callbacks for reporting sync progress; the two notifyDone overloads take either a flag or a text
 * result.
 */
package com.taldalin.hybrid.sync;

/**
 * 同步进度通知
 */
public interface IProgressNotifier {
    void prelude();

    void notifyProgress(int progress);

    void notifyDone(boolean done);

    void notifyDone(String done);
}
