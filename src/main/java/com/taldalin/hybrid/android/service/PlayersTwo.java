/*
 * Plays an audio file through one shared MediaPlayer, which is created on demand and reused across
 * calls. Each play method stops any current playback and resets the player to idle. It then sets
 * the new path and prepares it asynchronously. Playback starts in the prepared callback.
 * playByPathOnce releases and nulls the player when the track completes, while playByPath seeks
 * back to the start so the track loops. stop() ends either mode and drops the player so the next
 * call builds a new one.
 */
package com.taldalin.hybrid.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class PlayersTwo {

    private static final String TAG = PlayersTwo.class.getName();
    public MediaPlayer player;//声明一个MediaPlayer

    public void playByPathOnce(final Context context, String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        if (player.isPlaying()) {
            player.stop();
        }
        // reset() returns the player to the idle state, which setDataSource needs after any
        // earlier use.
        player.reset();
        try{
            player.setDataSource(path);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The completion listener is registered only after start(), inside the
                    // prepared callback.
                    player.start();
                    Log.d(TAG, "onPrepared: 开始播放");
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            Log.d(TAG, "onCompletion: 播放完成");
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            player.release();
                            // After a one-shot track the field is null, so the next play call
                            // constructs a new MediaPlayer.
                            player = null;
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "playByPathOnce: ",e );
        }
    }

    public void playByPath(final Context context, String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false leaves the error unhandled, so the player goes on to call any
                // completion listener that is set.
                return false;
            }
        });
        try{
            player.setDataSource(path);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    player.start();
                    // 播放完成后从头循环播放
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Seeking to 0 and starting again gives continuous looping until
                            // stop() is called.
                            player.seekTo(0);
                            player.start();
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
            if (player != null) {
                // stop() followed by release() frees the native player; any exception thrown along
                // the way is logged instead of propagating.
                player.stop();
                player.release();
            }
            player = null;
        } catch (Exception e) {
            Log.e(TAG, "stop: ",e );
        }
    }
}
