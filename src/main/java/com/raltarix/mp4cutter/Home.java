/*
 * Home is the start screen: it shows four tiles that open video cutting, cut videos, audio cutting
 * and cut audio, plus a privacy link. Below API 23 a tile opens its screen at once. From API 23
 * the click stores a tile code in the static field selected and checks a read permission:
 * READ_EXTERNAL_STORAGE below API 33, and READ_MEDIA_VIDEO or READ_MEDIA_AUDIO from API 33. A
 * granted permission goes to goNext. After a prior denial it shows a dialog that leads to app
 * settings; otherwise it asks for the permission, and onRequestPermissionsResult uses selected to
 * pick the screen. Every path that opens a screen finishes Home.
 */
package com.raltarix.mp4cutter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltarix.mp3cutter.FileSelector;
import com.raltarix.mp3cutter.result.ListAudioAfterCutFromHome;
import com.raltarix.mp4cutter.utils.RateUtils;

import life.knowledge4.videotrimmer.customdialog.MovieUtils;

public class Home extends Activity implements View.OnClickListener {

	/**
	 * Tile codes kept in selected so onRequestPermissionsResult knows which screen to open.
	 */
	public final static int GO_START_VIDEO = 100;
	public final static int GO_START_AUDIO = 200;
	public final static int GO_MY_VIDEO = 300;
	public final static int GO_MY_AUDIO = 400;

	/**
	 * These request codes tie each request to its result: REQUEST_WRITE_STORAGE is sent by the
	 * video request and REQUEST_READ_AUDIO by the audio one, and onRequestPermissionsResult
	 * switches on them.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;
	private static final int REQUEST_READ_AUDIO = 113;
	private RelativeLayout rlStartVideo, rlMyVideo, rlStartAudio, rlMyAudio;
	/**
	 * Holds the latest checkSelfPermission result. It is only read right after one of the two
	 * check methods sets it.
	 */
	private int permission;
	private static String TAG = "PermissionRequest";

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Passes the cache directory path to MovieUtils.deleteFilesInFolder each time Home is
		// created.
		MovieUtils.deleteFilesInFolder(getCacheDir().getPath());

		rlStartVideo = findViewById(R.id.rlStartVideo);
		rlMyVideo = findViewById(R.id.rlMyVideo);
		rlStartAudio = findViewById(R.id.rlStartAudio);
		rlMyAudio = findViewById(R.id.rlMyAudio);

		rlStartVideo.setOnClickListener(this);
		rlMyVideo.setOnClickListener(this);
		rlStartAudio.setOnClickListener(this);
		rlMyAudio.setOnClickListener(this);

		// The privacy screen opens without finishing Home, so Back from it returns here.
		findViewById(R.id.imgPrivacy).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, PrivacyActi.class);
						startActivity(intent);
					}
				});

	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		// Every tile follows the same pattern. Below API 23 it starts its screen and finishes
		// Home. From API 23 it records its code in selected and goes through a permission check.
		switch (v.getId()) {
		case R.id.rlStartVideo:
			// Runtime permissions exist only from API 23 (M), so older devices need no check.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

				Log.i(TAG, "Not request permission with SDK < M");
				intent.setClass(Home.this, MyVideosActivity.class);
				startActivity(intent);
				finish();

			} else {
				// selected must be set before the check, because the permission result arrives
				// later in a separate callback that reads it.
				selected = GO_START_VIDEO;
				checkPermissionOfApp(MyVideosActivity.class);
			}

			break;
		case R.id.rlMyVideo:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

				Log.i(TAG, "Not request permission with SDK < M");
				// visitCount is bumped on every path, here, in goNext and in the permission result,
				// before the list opens.
				CuttedVideosActivityFromHome.visitCount++;
				intent.setClass(Home.this, CuttedVideosActivityFromHome.class);
				startActivity(intent);
				finish();

			} else {
				selected = GO_MY_VIDEO;
				checkPermissionOfApp(CuttedVideosActivityFromHome.class);
			}

			break;
		case R.id.rlStartAudio:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

				Log.i(TAG, "Not request permission with SDK < M");
				intent.setClass(Home.this, FileSelector.class);
				startActivity(intent);
				finish();

			} else {
				selected = GO_START_AUDIO;
				checkPermissionAudioOfApp(FileSelector.class);
			}

			break;
		case R.id.rlMyAudio:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

				Log.i(TAG, "Not request permission with SDK < M");
				// The audio list path sets MyAudioPlayer.watchCounter to 1, as goNext and the
				// audio permission result also do.
				MyAudioPlayer.watchCounter = 1;
				intent.setClass(Home.this, ListAudioAfterCutFromHome.class);
				startActivity(intent);
				finish();

			} else {
				selected = GO_MY_AUDIO;
				checkPermissionAudioOfApp(ListAudioAfterCutFromHome.class);
			}

			break;
		}

	}

	@Override
	public void onBackPressed() {
		// The dialog offers three choices: the positive button calls RateUtils.openApp with this
		// package and finishes, the neutral button only dismisses, and the negative button
		// finishes. setCancelable(false) means Back or a touch outside cannot close it, so a
		// button must be chosen.
		new AlertDialog.Builder(Home.this)
				.setTitle(R.string.app_name)
				.setMessage(
						getResources().getString(
								R.string.askClose))
				.setPositiveButton(
						getResources().getString(
								R.string.sVote),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								RateUtils.openApp(getApplicationContext()
										.getPackageName(), Home.this);
								finish();

							}
						})

				.setNeutralButton(
						getResources().getString(
								R.string.sCancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {

								dialog.dismiss();

							}
						})

				.setNegativeButton(
						getResources().getString(
								R.string.sYes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();

							}
						}).setCancelable(false).show();
	}

	/**
	 * Three outcomes depend on the state of the permission: granted goes straight to goNext, a
	 * prior denial shows the settings dialog, and any other state makes a request whose answer
	 * comes back through onRequestPermissionsResult.
	 */
	private void checkPermissionOfApp(Class clas) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			permission = ContextCompat
					.checkSelfPermission(Home.this,
							Manifest.permission.READ_EXTERNAL_STORAGE);
		}else{
			permission = ContextCompat.checkSelfPermission(Home.this,
					Manifest.permission.READ_MEDIA_VIDEO);
		}
		if (permission != PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "Permission to record denied");

			// The rationale check uses the same permission chosen above for this API level. It
			// returns true after the user has denied once, and then no request is made from this
			// branch.
			if ((Build.VERSION.SDK_INT< Build.VERSION_CODES.TIRAMISU)?ActivityCompat.shouldShowRequestPermissionRationale(
					Home.this, Manifest.permission.READ_EXTERNAL_STORAGE):ActivityCompat.shouldShowRequestPermissionRationale(
							Home.this, Manifest.permission.READ_MEDIA_VIDEO)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
				builder.setMessage(
						"Permission to access the SD-CARD is required for this app to Read and Save Video.")
						.setTitle("Permission required")
						.setIcon(android.R.drawable.ic_dialog_alert);

				// This is the dialog's only button. Touching outside does not close it, but Back
				// still can, since the dialog stays cancelable.
				builder.setPositiveButton("Open Setting",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.e(TAG, "Clicked");
								Toast.makeText(Home.this,
										"Permission denied, you must enable to continue",
										Toast.LENGTH_LONG).show();

								// Opens this package's app details settings page, where the user
								// can grant the permission by hand.
								Intent intent = new Intent(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.parse("package:" + getPackageName()));

								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								startActivity(intent);
							}
						});

				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();


			} else {

				// The answer arrives in onRequestPermissionsResult under REQUEST_WRITE_STORAGE.
				makeRequest();

			}
		} else {
			goNext(clas);
		}
	}

	/**
	 * Sets the two lists' counters as the other paths to them do. Finishing here takes Home off the
	 * back stack of the screen it opens.
	 */
	void goNext(Class clas) {
		// The class is matched by identity, so only these two targets change a counter.
		// MyVideosActivity and FileSelector open with no counter change.
		if (clas == CuttedVideosActivityFromHome.class) {
			CuttedVideosActivityFromHome.visitCount++;
		} else if (clas == ListAudioAfterCutFromHome.class) {
			MyAudioPlayer.watchCounter = 1;
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), clas);
		startActivity(intent);
		finish();
	}

	/**
	 * This mirrors checkPermissionOfApp but checks READ_MEDIA_AUDIO from API 33 and requests
	 * through makeRequestAudio. The dialog shows the same text as the video path.
	 */
	private void checkPermissionAudioOfApp(Class clas) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			permission = ContextCompat
					.checkSelfPermission(Home.this,
							Manifest.permission.READ_EXTERNAL_STORAGE);

		}else{
			permission = ContextCompat.checkSelfPermission(Home.this,
					Manifest.permission.READ_MEDIA_AUDIO);
		}

		if (permission != PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "Permission to record denied");


			if ((Build.VERSION.SDK_INT< Build.VERSION_CODES.TIRAMISU)?ActivityCompat.shouldShowRequestPermissionRationale(
					Home.this, Manifest.permission.READ_EXTERNAL_STORAGE):ActivityCompat.shouldShowRequestPermissionRationale(
							Home.this, Manifest.permission.READ_MEDIA_AUDIO)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
				builder.setMessage(
						"Permission to access the SD-CARD is required for this app to Read and Save Video.")
						.setTitle("Permission required")
						.setIcon(android.R.drawable.ic_dialog_alert);

				builder.setPositiveButton("Open Setting",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.e(TAG, "Clicked");
								Toast.makeText(Home.this,
										"Permission denied, you must enable to continue",
										Toast.LENGTH_LONG).show();

								Intent intent = new Intent(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.parse("package:" + getPackageName()));

								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								startActivity(intent);
							}
						});

				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

			} else {

				makeRequestAudio();

			}
		} else {
			goNext(clas);
		}
	}

	private void makeRequest() {
		// Two permissions are requested: the read permission for this API level, then
		// WRITE_EXTERNAL_STORAGE. The result handler checks only grantResults[0], the read
		// permission.
		ActivityCompat.requestPermissions(Home.this, new String[] {
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)?Manifest.permission.READ_EXTERNAL_STORAGE:Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE },
				REQUEST_WRITE_STORAGE);
	}

	private void makeRequestAudio() {
		ActivityCompat.requestPermissions(Home.this, new String[] {
						(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)?Manifest.permission.READ_EXTERNAL_STORAGE:Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE },
				REQUEST_READ_AUDIO);
	}

	/**
	 * Static, so the last tile code survives the gap between the request and its result. Each
	 * permission check for a tile overwrites it first.
	 */
	static int selected;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE:
				// An empty result array means the request was interrupted. It is treated like a
				// denial: a toast appears and Home stays open.
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(
							Home.this,
							"Permission denied, you must enable to continue",
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();

					// Only the two video codes act here. If selected holds an audio code, nothing
					// opens and Home stays.
					switch (selected) {
						case GO_START_VIDEO:
							intent.setClass(Home.this, MyVideosActivity.class);
							startActivity(intent);
							finish();
							break;
						case GO_MY_VIDEO:
							CuttedVideosActivityFromHome.visitCount++;
							intent.setClass(Home.this, CuttedVideosActivityFromHome.class);
							startActivity(intent);
							finish();
							break;
					}


				}
				break;
			case REQUEST_READ_AUDIO:
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(
							Home.this,
							"Permission denied, you must enable to continue",
							Toast.LENGTH_LONG).show();
					// This break leaves the outer switch early, so a denial never reaches the
					// navigation below.
					break;
				}
				Intent intent = new Intent();

				// Only the two audio codes act here. Any other value leaves Home on screen.
				switch (selected) {
					case GO_START_AUDIO:
						intent.setClass(Home.this, FileSelector.class);
						startActivity(intent);
						finish();
						break;
					case GO_MY_AUDIO:
						MyAudioPlayer.watchCounter = 1;
						intent.setClass(Home.this, ListAudioAfterCutFromHome.class);
						startActivity(intent);
						finish();
						break;
				}


				break;
		}
	}

}
