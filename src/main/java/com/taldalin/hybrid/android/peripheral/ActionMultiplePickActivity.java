/*
 * Lets the user pick one to nine gallery images and returns their paths, inserted into a
 * caller-supplied callback template, as this activity's result. onCreate reads a JSON "param"
 * extra for that template and a request code, then opens the picture selector with the same code.
 * onActivityResult recognises that code to build the result. A Luban compression engine is
 * registered that reports each source's compressed file path, or null on failure, back to the
 * selector.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.util.CommUtil;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * 多选器
 *
 */
public class ActionMultiplePickActivity extends Activity {
    /**
     * Used both to launch the selector and to recognise its answer; it stays 0 when param cannot
     * be parsed.
     */
    private int pickRequestCode;
    /**
     * Format template whose placeholder receives the JSON text of the selected paths.
     */
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        Intent intent = getIntent();
        // With no intent the selector is never opened and the activity just shows its layout.
        if (intent == null) {
            return;
        }
        try {
            Bundle bundle = intent.getExtras();
            // param must be JSON with a string "callback" and an int "requestCode"; a
            // JSONException is only logged, so the selector is not opened.
            JSONObject jo = new JSONObject(bundle.getString("param"));
            callback = jo.getString("callback");
            pickRequestCode = jo.getInt("requestCode");
            startPictureSelector();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startPictureSelector() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())  //图片选择
                .setImageEngine(GlideEngine.createGlideEngine()) //设置选择图片的加载方式
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    // Luban leaves files under the 300 KB threshold uncompressed.
                    Luban.with(context).load(source).ignoreBy(300)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {

                                }
                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    // The selector may pass no callback, in which case the result
                                    // is dropped.
                                    if (call != null) {
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }

                                }
                                @Override
                                public void onError(String source, Throwable e) {
                                    if (call != null) {
                                        // A null path tells the selector that compression failed
                                        // for this source.
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                })
                .isDisplayCamera(false)
                .setImageSpanCount(3)
                .setMaxSelectNum(9)            //设置最大选中数量
                .setMinSelectNum(1)      //设置图片最小选择数量
                .forResult(this.pickRequestCode);   //选择图片
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector's own request code with RESULT_OK builds a result and finishes this
        // activity; any other answer to it (the user cancelled) finishes it cancelled.
        if (requestCode == this.pickRequestCode && resultCode == Activity.RESULT_OK) {
            // 图片选择结果回调
            String httpImg = CommUtil.getSharedPreference(this, "httpImg");

            Intent intent = new Intent();
            List<LocalMedia> selectedImages = PictureSelector.obtainSelectorList(data);
            JSONArray array = new JSONArray();
            for (LocalMedia media : selectedImages) {
                String path = media.getRealPath();
                System.out.println(path);
                if("".equals(httpImg)) {
                    array.put("file://" + path);
                }else{
                    array.put("http://newimg" + path);
                }
            }
            // A template such as onPick(%s) becomes a call with the whole JSON array as its
            // argument.
            intent.putExtra("callback", String.format(callback, array));
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (requestCode == this.pickRequestCode) {
            finish();
        }
    }
}
