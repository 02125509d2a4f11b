/*
 * Plays one audio sample through a single-stream SoundPool that is built lazily on the first call
 * and shared by all play methods through sp and soundsMap. Each play method creates the pool and
 * registers a load listener, then loads the sample and stores its ID under key 1. The listener
 * looks that ID up and plays it, so sound starts only after the asynchronous load finishes. The
 * three methods differ in the loop count they pass to play(). stop() releases the pool, and the
 * next play call then rebuilds everything.
 */
package com.taldalin.hybrid.android.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class Player {
    /**
     * Null until a play method runs and again after stop(); every method checks it to decide
     * whether to build a new pool.
     */
    public SoundPool sp;//声明一个SoundPool
    private HashMap<Integer, Integer> soundsMap;//建立一个HashMap用于存放音频流的ID
    /**
     * Set false whenever a pool is built and true once the listener reports the load finished.
     */
    boolean isLoaded =false;
    public void playByPathOnce(final Context context, String path) {
        Log.i("Player","playByPathOnce: path = "+path);
        // When a pool already exists this method does nothing, so stop() must be called first to
        // play a different path.
        if(sp==null) {
            isLoaded =false;
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
            soundsMap = new HashMap<Integer, Integer>();//初始化HashMap对象
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    isLoaded = true;
                    int soundID =  soundsMap.get(1);
                    if(sp!=null) {
                        // Left and right volume 1, priority 1, loop 0 so the sample plays once,
                        // rate 1.
                        sp.play(soundID, 1, 1, 1, 0, 1);
                    }
                }
            });
            // load() returns the sample ID; the listener reads it back from key 1 rather than
            // using its sampleId argument.
            soundsMap.put(1, sp.load(path, 1));//把你的声音素材文件放到HashMap中，第一个参数用于播放时的索引
        }
    }

    public void playByPath(final Context context, String path) {
        if(sp==null) {
            isLoaded =false;
            //maxStreams：同时播放数据流的最大个数
            //AudioManager.STREAM_MUSIC：音频流类型
            //srcQuality：音频流的品质，目前尚未使用，一般使用0作为默认值
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundsMap = new HashMap<Integer, Integer>();//初始化HashMap对象
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    isLoaded = true;
                    int soundID =  soundsMap.get(1);
                    if(sp!=null) {
                        // Loop -1 repeats the sample until stop() releases the pool.
                        sp.play(soundID, 1, 1, 1, -1, 1);
                    }
                }
            });
            soundsMap.put(1, sp.load(path, 1));//把你的声音素材文件放到HashMap中，第一个参数用于播放时的索引
        }
    }

    public void play(final Context context,int rid){
        if(sp==null){
            isLoaded =false;
            //maxStreams：同时播放数据流的最大个数
            //AudioManager.STREAM_MUSIC：音频流类型
            //srcQuality：音频流的品质，目前尚未使用，一般使用0作为默认值
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundsMap = new HashMap<Integer, Integer>();//初始化HashMap对象
            //加载异步事件，在load后异步执行
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    isLoaded = true;
                    int soundID =  soundsMap.get(1);
                    if(sp!=null) {
                        // Loop count 1 repeats the sample once, so it is heard twice.
                        sp.play(soundID, 1, 1, 1, 1, 1);
                    }
                }
            });
            soundsMap.put(1, sp.load(context, rid, 1));//把你的声音素材文件放到HashMap中，第一个参数用于播放时的索引
        }else{
            // Replays the sample loaded on the first call; rid is not used in this branch, so a
            // different rid still plays the earlier sound.
            int soundID = soundsMap.get(1);
            sp.play(soundID, 1, 1, 1, 1, 1);
        }
    }

    public void stop(){
        if(sp!=null) {
            sp.release();
            // Nulling sp lets the next play call rebuild the pool with a fresh listener and map.
            sp =null;
        }
    }
}
