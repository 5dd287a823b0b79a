/*
 * Works like MyVideoPlayer, playing the static filePathAfterCut with autoplay, looping and visible
 * controls, and using videoUri on API 29. It keeps its own counter, watchCounterAfterCut, and
 * calls SplashScreen.showInterAds on submit or Back when that counter is even. It never touches
 * CuttedVideosActivityFromHome.isJustShowAds. If both path conversions fail, onCreate returns
 * before setting a source or counting the view.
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

public class MyVideoPlayerAfterCut extends AppCompatActivity implements
		EasyVideoCallback {
	private EasyVideoPlayer player;
	public static String filePathAfterCut;
	Uri targetUri;
	/**
	 * Has no initializer, so it starts at 0. The first play makes it 1 (odd, no call), the second
	 * makes it 2 (even, so showInterAds runs on leaving), and every other play after that is even
	 * again.
	 */
	public static int watchCounterAfterCut;
	public static Uri videoUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_video_player);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		player = findViewById(R.id.player);

		player.setCallback(this);


		// A null filePathAfterCut makes File throw. URI parsing is tried next, and a toast with
		// finish follows if that throws too, with no playback set up.
		try {
			targetUri = Uri.fromFile(new File(filePathAfterCut));
		} catch (Exception e) {
			try
			{
				targetUri = Uri.parse(filePathAfterCut);
			}catch (Exception ee)
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "File error! Please select another file", Toast.LENGTH_LONG).show();
						finish();
						
						
					}
				});
				return;
			}
		}
		// On API 29 (Q), videoUri overrides the path-based URI. It is reached only when one of the
		// two conversions above succeeded.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			targetUri = videoUri;
		}
		player.setSource(targetUri);
		player.setAutoPlay(true);
		player.setLoop(true);
		player.setHideControlsOnPlay(false);
		// Raised only after setup succeeds, so a failed file does not move the ad parity.
		watchCounterAfterCut++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses playback whenever the screen is hidden, so it does not keep playing in the
		// background.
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
		// The same parity rule as Back: an even count calls showInterAds before finishing.
		if (watchCounterAfterCut % 2 == 0) {
			SplashScreen.showInterAds(MyVideoPlayerAfterCut.this);
		}

		finish();
	}

	@Override
	public void onClickVideoFrame(EasyVideoPlayer player) {
	}

	@Override
	public void onBackPressed() {
		if (watchCounterAfterCut % 2 == 0) {
			SplashScreen.showInterAds(MyVideoPlayerAfterCut.this);
		}
		super.onBackPressed();
	}

}
