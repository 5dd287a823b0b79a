/*
 * Plays one video in EasyVideoPlayer from the static filePath, which the caller sets before
 * starting this screen. Playback starts on its own, loops and keeps its controls shown, and on API
 * 29 the static videoUri is used instead of the path. Each creation raises watchCounter. Leaving
 * by the submit control or Back calls SplashScreen.showInterAds and sets
 * CuttedVideosActivityFromHome.isJustShowAds whenever the counter is even.
 */
package com.raltarix.mp4cutter;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;

import java.io.File;

public class MyVideoPlayer extends AppCompatActivity implements
		EasyVideoCallback {
	private EasyVideoPlayer player;
	public static String filePath;
	Uri targetUri;
	/**
	 * Starts at 1, and onCreate raises it before any exit check. The first play makes it 2 (even,
	 * so showInterAds runs on leaving), the second makes it 3 (odd, no call), the third makes it
	 * 4, and so on.
	 */
	public static int watchCounter = 1;
	public static Uri videoUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_video_player);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		player = findViewById(R.id.player);

		player.setCallback(this);


		// A null filePath makes the File constructor throw, and the raw string is then tried as a
		// URI. If that also fails, a toast is posted and finish is requested.
		try {
			targetUri = Uri.fromFile(new File(filePath));
		} catch (Exception e) {
			try
			{
				targetUri = Uri.parse(filePath);
			}catch (Exception ee)
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "File error! Please select another file", Toast.LENGTH_LONG).show();
						finish();
						
						
					}
				});
			}
		}
		// On API 29 (Q) alone, videoUri replaces whatever the path produced, whether it succeeded
		// or not.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			targetUri = videoUri;
		}
		player.setSource(targetUri);
		player.setAutoPlay(true);
		player.setLoop(true);
		player.setHideControlsOnPlay(false);
		watchCounter++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing in onPause stops playback while the screen is hidden.
		player.pause();

	}

	@Override
	public void onStarted(EasyVideoPlayer player) {
	}

	@Override
	public void onPaused(EasyVideoPlayer player) {
	}

	@Override
	public void onPreparing(EasyVideoPlayer player) {
		Log.d("EVP-Sample", "onPreparing()");
	}

	@Override
	public void onPrepared(EasyVideoPlayer player) {
		Log.d("EVP-Sample", "onPrepared()");

	}

	@Override
	public void onBuffering(int percent) {
		Log.d("EVP-Sample", "onBuffering(): " + percent + "%");
	}

	@Override
	public void onError(EasyVideoPlayer player, Exception e) {
		Log.d("EVP-Sample", "onError(): " + e.getMessage());
	}

	@Override
	public void onCompletion(EasyVideoPlayer player) {
		Log.d("EVP-Sample", "onCompletion()");
	}

	@Override
	public void onRetry(EasyVideoPlayer player, Uri source) {
		Toast.makeText(this, "Retry", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSubmit(EasyVideoPlayer player, Uri source) {
		// The parity check uses the counter as onCreate left it. Setting isJustShowAds lets
		// CuttedVideosActivityFromHome know showInterAds was just called.
		if (watchCounter % 2 == 0) {
			SplashScreen.showInterAds(MyVideoPlayer.this);
			CuttedVideosActivityFromHome.isJustShowAds = true;
		}

		finish();
	}

	@Override
	public void onClickVideoFrame(EasyVideoPlayer player) {
	}

	@Override
	public void onBackPressed() {
		if (watchCounter % 2 == 0) {
			SplashScreen.showInterAds(MyVideoPlayer.this);
			CuttedVideosActivityFromHome.isJustShowAds = true;
		}
		super.onBackPressed();
	}

}
