package com.taldalin.hybrid.android.peripheral;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.util.common.AndroidInfoTools;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class AudioClipActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private String fileName;

	private Button btnRecord;
	private Button btnPlay;
	private Button btnReturn;

	/**
	 * One recorder serves every take; it is reset after each one and released in onDestroy.
	 */
	private MediaRecorder mRecorder = new MediaRecorder();

	private MediaPlayer mPlayer = new MediaPlayer();

	/**
	 * Set by a stop press, a failed recorder start, or onDestroy; read by the countdown loop
	 * before each tick.
	 */
	private boolean shouldStop;

	private String callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioclip);
		// A touch outside the window cannot close it, so the result is set only through Return or
		// Back.
		setFinishOnTouchOutside(false);
		// The permission request does not wait for an answer, so a recording attempted before it
		// is granted fails at start and ends through the catch below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		}
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);

		btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label "开始录音" means idle; any other label means a recording is running.
				if (btnRecord.getText().equals("开始录音")) {
					shouldStop = false;
					btnPlay.setEnabled(false);
					btnReturn.setEnabled(false);
					btnRecord.setText("停止录音");
					try {
						// Countdown of at most 60 one-second ticks, each sending the seconds left.
						// A stop press, or a recorder that fails to start, takes effect at the next
						// tick. -1 is always sent at the end so the recorder is stopped on the main
						// thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								int secondsLeft = 60;
								// Labels count down from 60; a stop pressed during the sleep at 45
								// still sends 45, then the loop exits and -1 follows, so stopping
								// can lag by up to a second.
								while (!shouldStop && secondsLeft > 0) {
									try {
										Thread.sleep(1000);
										Message msg = new Message();
										msg.what = secondsLeft;
										mHandler.sendMessage(msg);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									secondsLeft--;
								}
								Message msg = new Message();
								msg.what = -1;
								mHandler.sendMessage(msg);
							}
						}).start();
						// The order source, format, encoder, output file, prepare, start is the
						// sequence MediaRecorder requires.
						mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mRecorder.setOutputFile(fileName);
						mRecorder.prepare();
						mRecorder.start();
					} catch (IOException | RuntimeException e) {
						e.printStackTrace();
						// The countdown sees the flag at its next check and sends -1, which resets
						// the recorder and re-enables the buttons.
						shouldStop = true;
					}
				} else {
					shouldStop = true;
				}
			}
		});

		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btnPlay.getText().equals("放音")) {
					File file = new File(fileName);
					// Before any recording exists, pressing play does nothing.
					if (!file.exists()) {
						return;
					}
					btnRecord.setEnabled(false);
					btnReturn.setEnabled(false);
					btnPlay.setText("停止放音");
					try {
						mPlayer.reset();
						mPlayer.setDataSource(fileName);
						// Playback starts in onPrepared once this asynchronous prepare completes.
						mPlayer.prepareAsync();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mPlayer.stop();
					btnPlay.setText("放音");
					btnRecord.setEnabled(true);
					btnReturn.setEnabled(true);
				}
			}
		});

		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goBack must run first so the result is set before finishing.
				goBack();
				finish();
			}
		});

		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		try {
			Bundle bundle = intent.getExtras();
			JSONObject jo = new JSONObject(bundle.getString("param"));
			String baseDir = String.valueOf(AndroidInfoTools.getSafecheckDirectory(this));
			String target = baseDir + File.separator + jo.getString("file");
			// Canonical paths resolve ".." and links; for example, "../x.3gp" resolves outside the
			// base directory and is rejected.
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			// The separator is added so that a sibling such as /data/ab does not pass as lying
			// inside the base /data/a.
			if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
				throw new IllegalArgumentException("file is outside of directory: " + jo.getString("file"));
			}
			// fileName and callback stay null if param parsing or the path check fails, and the
			// screen then closes cancelled.
			fileName = target;
			callback = jo.getString("callback");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private final String[] permissions = new String[]{
			Manifest.permission.RECORD_AUDIO,
	};

	/**
	 * 检查权限
	 */
	public void checkPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissions, 1);
		} else {
			Log.i("tag", "已申请权限");
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
		// The result is set before the default Back handling finishes the activity.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A recording still running (Back pressed) ends with the screen.
		shouldStop = true;
		mRecorder.release();
		mPlayer.release();
		super.onDestroy();
	}

	private void goBack() {
		File file = new File(fileName);
		if (file.exists()) {
			Intent intent = new Intent();
			intent.putExtra("callback", String.format(callback, "file://" + fileName));
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Restores the idle state when playback reaches its end.
		btnPlay.setText("放音");
		btnRecord.setEnabled(true);
		btnReturn.setEnabled(true);
	}

	/**
	 * Created during construction on the main thread, so it handles the countdown thread's
	 * messages on that thread, where the recorder and views may be touched.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Positive values are seconds left. Anything else ends recording, and reset lets the
			// next press configure the recorder again; once the screen is destroyed the recorder is
			// released and left alone.
			if (msg.what > 0) {
				btnRecord.setText("停止录音" + "  " + msg.what);
			} else if (!isDestroyed()) {
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					// thrown when the recorder never started or recorded nothing
					e.printStackTrace();
				}
				mRecorder.reset();
				btnRecord.setText("开始录音");
				btnPlay.setEnabled(true);
				btnReturn.setEnabled(true);
			}
		}
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
