/*
 * Records microphone audio to a file inside the app data directory and deletes such files.
 * startAudioClip starts a timer thread and then the recorder. Each second the thread polls shared
 * preferences for a stop flag and a delete request and posts the remaining seconds to mHandler;
 * the thread's final -1 message makes mHandler stop and release the recorder. Stopping and
 * deleting are requested through those preference keys, not through a method here.
 */
package com.taldalin.hybrid.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.taldalin.hybrid.application.AFApplication;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioClipUtil {
    /**
     * One recorder per instance; the timer thread and mHandler both stop and reset this same
     * object, and mHandler releases it when the recording ends.
     */
    private MediaRecorder mRecorder = new MediaRecorder();
    /**
     * Static, so shared by every instance; each start clears it and each tick reloads it from the
     * stored flag.
     */
    private static boolean shouldStop;

    public void delAudioClipFile(String path) {
        if(path.startsWith("file://")) {
            path = path.substring("file://".length());
        }

        int index = path.indexOf("?");
        if(index > 0) {
            path = path.substring(0, index);
        }

        File audioClipFile = new File(path);

        try {
            // Paths outside app data, or that cannot be resolved, are ignored silently.
            if (!isInAppData(audioClipFile)) {
                return;
            }
        } catch (IOException e) {
            return;
        }

        audioClipFile.delete();
    }

    private static boolean isInAppData(File file) throws IOException {
        // Canonical paths resolve ".." and links, so "APP_DATA/../x" fails; the trailing separator
        // keeps base "/d/data" from matching "/d/data2/a".
        String base = new File(AFApplication.APP_DATA).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * 开始录音
     * @param activity
     * @param fileName 录音文件名称
     * @throws Exception
     */
    public void startAudioClip(final Activity activity, String fileName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(activity);
        }

        if (fileName.isEmpty()) {
            throw new Exception("fileName为null");
        }

        // Plain concatenation; the check below rejects a name that climbs out of APP_DATA.
        fileName = AFApplication.APP_DATA + fileName;

        if (!isInAppData(new File(fileName))) {
            throw new Exception("fileName不合法");
        }

        // 最多录音3600秒(60分钟)
        final int maxSecond = 60 * 60;
        shouldStop = false;
        CommUtil.setSharedPreference(activity, new JSONObject().put("audioClipThisFile", fileName));
        // Clearing the stored flag keeps a stop request left from an earlier recording from ending
        // this one on the first tick.
        CommUtil.setSharedPreference(activity, new JSONObject().put("audioClipShouldStop", false));
        new Thread(new Runnable() {
            @Override
            public void run() {
                int secondsLeft = maxSecond;
                // About one pass per second, so maxSecond passes last about an hour. Ticks carry
                // secondsLeft, which is at least 1, so only the final -1 stops the recorder: at 1
                // the tick sends 1, the count drops to 0 and -1 follows.
                while(!shouldStop && secondsLeft > 0) {
                    try {
                        String shouldStopStr = CommUtil.getSharedPreference(activity, "audioClipShouldStop");
                        shouldStop = Boolean.parseBoolean(shouldStopStr);
                        String audioFile = CommUtil.getSharedPreference(activity, "audioClipThisFile");


                        String isDelThisFileAudioClip = CommUtil.getSharedPreference(activity, "isDelThisFileAudioClip");
                        // Needs a stored name, a stop request and the exact marker text;
                        // overwriting the marker first limits each request to one deletion.
                        if(!audioFile.isEmpty() && shouldStop && isDelThisFileAudioClip.equals("删除当前录音文件")) {
                            CommUtil.setSharedPreference(activity, new JSONObject().put("isDelThisFileAudioClip", "已删除当前录音文件"));
                            delAudioClipFile(audioFile);
                            LogUtil.i("删除录音文件", "删除录音文件" + audioFile);
                        }

                        Thread.sleep(1000);
                        Message msg = new Message();
                        msg.what = secondsLeft;
                        mHandler.sendMessage(msg);
                    } catch (InterruptedException | JSONException e) {
                        e.printStackTrace();
                        mRecorder.stop();
                        mRecorder.reset();
                    }
                    secondsLeft--;
                }
                Message msg = new Message();
                msg.what = -1;
                mHandler.sendMessage(msg);
            }
        }).start();

        // 从麦克风采集
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        //设置保存文件格式
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        //设置输出文件
        mRecorder.setOutputFile(fileName);

        // 编码
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // The timer thread is already running at this point; prepare and start failures reach the
        // caller, and the timer's final stop then finds no recording.
        mRecorder.prepare();
        // MediaRecorder requires the order above: source, then format, then output file and
        // encoder, then prepare, then start.
        mRecorder.start();
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this class must
     * be built on a thread that has one, and messages run there.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Zero or negative ends the recording and releases the recorder.
            if(msg.what > 0) {
                LogUtil.i("录音", "开始");
            } else {
                try {
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    // thrown when the recorder never started or recorded nothing
                    e.printStackTrace();
                }
                mRecorder.reset();
                // A released recorder cannot be reused and mRecorder is never replaced, so each
                // instance records once.
                mRecorder.release();
                LogUtil.i("录音", "结束");
            }

        }
    };

    private final String[] permissions = new String[] {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * 检查并申请录音的权限
     */
    public void checkPermission(Activity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: this start is refused, and the page may start again
            // once the user allows it.
            ActivityCompat.requestPermissions(activity, permissions, 0x1);
            throw new SecurityException("未获得录音权限");
        } else {
            Log.i("tag", "已申请权限");
        }
    }
}
