/*
 * Builds the list once in onCreate from a directory listing rather than the media store, reading
 * each file's length with MediaMetadataRetriever. Tapping a cell stores the item in itemSelected
 * and opens a QuickAction menu whose choice acts on that item. Delete removes the file and refills
 * the adapter from listAllMyMVs, which stays the source for the grid. A banner loads with a
 * non-personalized request when SplashScreen.isNonePA is set, otherwise with a default one.
 */
package com.raltarix.mp4cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp4cutter.myvideos.MovieBean;
import com.raltarix.mp4cutter.myvideos.MyVideoAdapter;
import com.raltarix.mp4cutter.utils.RateUtils;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Opened after a cut: lists the videos in Mp4CutterActivity.filePathCutted, newest first, with
 * Play, Share, Rate and Delete on each, as CuttedVideosActivityFromHome does for the media store.
 */
public class CuttedVideosActivity extends Activity {

	/**
	 * Ids the menu listener uses to tell the actions apart.
	 */
	private static final int ID_PLAY = 1;
	private static final int ID_SHARE = 2;
	private static final int ID_RATE = 3;
	private static final int ID_DELETE = 4;

	/**
	 * Every listed video; the adapter is refilled from it after each delete.
	 */
	private final ArrayList<MovieBean> listAllMyMVs = new ArrayList<>();
	private MyVideoAdapter adapter;
	/**
	 * Set on each cell tap; every menu action and the delete dialog read it.
	 */
	private MovieBean itemSelected;
	AdRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_movie_act_after);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// listFiles gives null when the folder is missing or unreadable, leaving the list empty.
		File[] files = new File(Mp4CutterActivity.filePathCutted).listFiles();
		if (files != null) {
			Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (File file : files) {
				// Matches ".mp4" anywhere in the name and in any case, so "Clip.MP4" is listed.
				if (file.isFile() && ViewUtils.containsIgnoreCase(file.getName(), ".mp4")) {
					listAllMyMVs.add(toMovieBean(file));
				}
			}
		}
		adapter = new MyVideoAdapter(getApplicationContext());
		adapter.addAll(listAllMyMVs);
		GridView gridGallery = findViewById(R.id.gridGallery);
		gridGallery.setAdapter(adapter);
		// The empty message shows only when no video was found.
		findViewById(R.id.llNomedia).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

		final QuickAction quickAction = new QuickAction(this);
		quickAction.addActionItem(new ActionItem(ID_PLAY, "Play", ContextCompat.getDrawable(this, android.R.drawable.ic_menu_slideshow)));
		quickAction.addActionItem(new ActionItem(ID_SHARE, "Share", ContextCompat.getDrawable(this, android.R.drawable.ic_menu_share)));
		quickAction.addActionItem(new ActionItem(ID_RATE, "Rate", ContextCompat.getDrawable(this, android.R.drawable.ic_input_get)));
		quickAction.addActionItem(new ActionItem(ID_DELETE, "Delete", ContextCompat.getDrawable(this, android.R.drawable.ic_menu_delete)));
		quickAction.setOnActionItemClickListener((source, pos, actionId) -> {
			if (actionId == ID_PLAY) {
				// The player reads the path and Uri from these static fields, so they are set
				// before it starts.
				MyVideoPlayerAfterCut.filePathAfterCut = itemSelected.sdcardPath;
				MyVideoPlayerAfterCut.videoUri = itemSelected.uri;
				Intent intent = new Intent();
				intent.setClass(CuttedVideosActivity.this, MyVideoPlayerAfterCut.class);
				startActivity(intent);
			} else if (actionId == ID_SHARE) {
				shareVideo("Share Video", itemSelected.sdcardPath);
			} else if (actionId == ID_RATE) {
				RateUtils.openApp(getApplicationContext().getPackageName(), CuttedVideosActivity.this);
			} else if (actionId == ID_DELETE) {
				deleteFile();
			}
		});
		gridGallery.setOnItemClickListener((parent, v, position, id) -> {
			quickAction.show(v);
			// itemSelected is set in the same call, before any menu choice can arrive.
			itemSelected = adapter.getItem(position);
		});

		findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

		if (SplashScreen.isNonePA) {
			request = AdsRequestCreator.createNPA_Request();
		} else {
			request = new AdRequest.Builder().build();
		}
		((AdView) findViewById(R.id.adView)).loadAd(request);
	}

	private MovieBean toMovieBean(File file) {
		MovieBean item = new MovieBean();
		item.sdcardPath = file.getPath();
		item.title = file.getName();
		item.uri = Uri.fromFile(file);
		item.size = ViewUtils.formatFileSize(file.length());
		// Stays 0 when the metadata is missing or unparseable, and longToTime(0) gives "00:00".
		long duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			// The cell then shows no length.
		} finally {
			// release sits in its own try so a failure there can't escape toMovieBean.
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
		item.duration = ViewUtils.longToTime(duration);
		return item;
	}

	private void deleteFile() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.askDelete))
				.setPositiveButton(getString(R.string.sYes), (dialog, which) -> {
					// The list and grid change only when the file was really deleted.
					if (new File(itemSelected.sdcardPath).delete()) {
						listAllMyMVs.remove(itemSelected);
						// clear and addAll rebuild the grid from the remaining list, and addAll
						// reapplies the adapter's current filter.
						adapter.clear();
						adapter.addAll(listAllMyMVs);
						// The empty message returns once the last video is gone.
						findViewById(R.id.llNomedia).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
					} else {
						Toast.makeText(this, "File error! Please select another file", Toast.LENGTH_LONG).show();
					}
				})
				.setNeutralButton(getString(R.string.sCancel), (dialog, which) -> dialog.dismiss())
				.setCancelable(false).show();
	}

	public void shareVideo(final String title, String path) {
		// Scanning first yields a content Uri for the file, which the share Intent carries; the
		// chooser opens from the scan callback.
		MediaScannerConnection.scanFile(this, new String[]{path}, null, (scannedPath, uri) -> {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("video/*");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TITLE, title);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(Intent.createChooser(sendIntent, title));
		});
	}

	@Override
	public void onBackPressed() {
		// Back always leads to Home, then finishes.
		Intent intent = new Intent();
		intent.setClass(this, Home.class);
		startActivity(intent);
		super.onBackPressed();
	}
}
