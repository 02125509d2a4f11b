package com.taldalin.hybrid.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class PlayersTwo {

    private static final String TAG = PlayersTwo.class.getName();
    public MediaPlayer sp;//声明一个MediaPlayer

    public void playByPathOnce(final Context context, String path) {
        if (sp == null) {
            sp = new MediaPlayer();
        }
        if (sp.isPlaying()) {
            sp.stop();
        }
        sp.reset();
        try{
            sp.setDataSource(path);
            sp.prepareAsync();
            sp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    sp.start();
                    Log.d(TAG, "onPrepared: 开始播放");
                    sp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            Log.d(TAG, "onCompletion: 播放完成");
                            if (sp.isPlaying()) {
                                sp.stop();
                            }
                            sp.release();
                            sp = null;
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "playByPathOnce: ",e );
        }
    }

    public void playByPath(final Context context, String path) {
        if (sp == null) {
            sp = new MediaPlayer();
        }
        if (sp.isPlaying()) {
            sp.stop();
        }
        sp.reset();
        sp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                return false;
            }
        });
        try{
            sp.setDataSource(path);
            sp.prepareAsync();
            sp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    sp.start();
                    // 播放完成后从头循环播放
                    sp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            sp.seekTo(0);
                            sp.start();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "playByPathOnce: ",e );
        }
    }

    public void stop(){
        try {
            if (sp != null) {
                sp.stop();
                sp.release();
            }
            sp = null;
        } catch (Exception e) {
            Log.e(TAG, "stop: ",e );
        }
    }
}
