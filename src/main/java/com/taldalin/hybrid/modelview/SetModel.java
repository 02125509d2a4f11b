/*
 * Backs a server-settings screen through data binding, with bound commands to cancel, test a
 * server URL, and download a global configuration file. Network work runs on short-lived threads
 * that never touch views. Those threads report through numbered messages to mHandler, which
 * updates the NOTICE text and the activity. Both network commands read the url field from their
 * worker threads, so it must hold the server base before they run.
 */
package com.taldalin.hybrid.modelview;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.taldalin.hybrid.activity.SetActivity;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.OkhttpUtil;

import gueei.binding.Command;
import gueei.binding.observables.StringObservable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public class SetModel {
    /**
     * Server base URL. The worker threads append "/" for the check and "/rs/dir/global" for the
     * download, and message 4 persists it as sync_url.
     */
    public String url = "";
    private final SetActivity mContext;
    public StringObservable IP = new StringObservable("");
    public StringObservable PORT = new StringObservable("");
    public StringObservable APPLICATION = new StringObservable("");
    public StringObservable NOTICE = new StringObservable("");

    public SetModel(SetActivity context){
        mContext = context;
    }


    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs SetModel; that thread must be a looper thread such as the UI thread. Codes: 0
     * means the check got a non-200 status (carried in obj), 1 the check passed, 2 the check hit
     * an IOException, 3 the download failed, 4 the download finished.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                NOTICE.set("连接失败，code=" + msg.obj+",请检查网络连接和配置后重新检测");
            } else if (msg.what == 1) {
                NOTICE.set("检测通过，请保存配置");
                // The activity's controls are enabled only after a 200 response.
                mContext.enableControls(1,true);
            } else if (msg.what == 2){
                NOTICE.set("连接失败，请检查配置后重新检测");
            } else if (msg.what == 3){
                NOTICE.set("下载配置文件失败， ");
            } else if (msg.what == 4){
                Toast.makeText(mContext, "配置文件下载成功，准备下载/更新", Toast.LENGTH_SHORT).show();
                // The URL is saved only after globals.txt is written, and then the screen is left.
                CommUtil.setSharedPreference(mContext, "sync_url", url);
                mContext.onBackPressed();
            }
        }
    };

    public Command onCancel = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            mContext.cancel();
        }
    };

    public Command onCheck = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Nothing runs when checkinput rejects the form. convertUrl runs on the calling thread
            // before the worker starts.
            if (mContext.checkinput()) {
                mContext.convertUrl();
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Response response = OkhttpUtil.post(url+"/");
                            int code = response.code();
                            // The response is closed right after reading its code, since the body
                            // is unused and an open OkHttp response holds its connection.
                            response.close();
                            // Any status other than 200 counts as failure; for example, 404 sends
                            // message 0 with obj 404.
                            if(code != 200) {
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = code;
                                mHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                            }
                        } catch (IOException e) {
                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
                th.start();
            }
        }
    };

    public Command onEnsure = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            Thread th = new Thread(new Runnable() {
                public void run() {
                    OutputStream os = null;
                    String fileurl = "";
                    String filesPath = mContext.getFilesDir().toString();
                    String downfilePath = filesPath+"/globals.txt";
                    InputStream inputStream = null;
                    // The target is always filesDir/globals.txt, and FileOutputStream truncates
                    // any existing file.
                    File file = new File(downfilePath);
                    if (file.exists()){
                       File filesDir = new File(filesPath);
                       filesDir.mkdirs();
                    }
                    try {
                        file.createNewFile();
                        fileurl = url+"/rs/dir/global";
                        os = new FileOutputStream(file);
                        inputStream = OkhttpUtil.postDownLoad(fileurl, "");
                        byte[] buffer = new byte[1024];
                        int numread;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((numread = inputStream.read(buffer)) != -1) {
                            os.write(buffer, 0, numread);
                        }
                        inputStream.close();
                        os.flush();
                        Log.d("download and safe file:", file.getAbsolutePath());
                        os.close();
                    } catch (IOException e) {
                        // Close errors are ignored. The partial file is then deleted so no
                        // truncated config remains, and message 3 replaces the success message.
                        try {
                            if (os != null) os.close();
                            if (inputStream != null) inputStream.close();
                        } catch (IOException closing) {
                        }
                        if(file.exists()){
                            file.delete();
                        }
                        Message msg = new Message();
                        msg.what = 3;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    Message msg = new Message();
                    msg.what = 4;
                    mHandler.sendMessage(msg);
                }
            });
            th.start();
        }
    };

}
