/*
 * Lists the MediaStore videos whose file path contains "MP4VideoCutter" in a grid, newest first,
 * loading them off the UI thread with MovieLoader. Tapping a tile stores it in itemSelected and
 * opens a QuickAction popup, and every popup action reads that field. Deletes run in DeleteTask.
 * On Android 10+ a RecoverableSecurityException opens the system consent prompt, and
 * onActivityResult then repeats the delete for the same item. Both the back button and system back
 * start Home and clear isJustShowAds. A banner ad loads with a non-personalized request when
 * SplashScreen.isNonePA is set.
 */
package com.raltarix.mp4cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp4cutter.myvideos.MovieBean;
import com.raltarix.mp4cutter.myvideos.MyVideoAdapter;
import com.raltarix.mp4cutter.utils.RateUtils;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class CuttedVideosActivityFromHome extends Activity {

	public static int visitCount = 1;
	private GridView gridGallery;
	private MyVideoAdapter adapter;
	private LinearLayout llNoMedia;

	/**
	 * Replaced by the MovieLoader result, then edited by DeleteTask, which rebuilds the adapter
	 * from it after each successful delete.
	 */
	private ArrayList<MovieBean> listAllMyMVs = new ArrayList<MovieBean>();

	private static final int ID_PLAY = 1;
	private static final int ID_SHARE = 2;
	private static final int ID_RATE = 3;
	private static final int ID_DELETE = 4;
	/**
	 * Request code for the delete-consent prompt, matched in onActivityResult to retry the delete.
	 */
	private static final int REQUEST_DELETE = 200;

	private QuickAction mQuickAction;
	/**
	 * Last tapped tile, read by every popup action, the delete dialog, onActivityResult and
	 * DeleteTask.onPostExecute.
	 */
	private MovieBean itemSelected;

	/**
	 * Cleared whenever this screen navigates back to Home.
	 */
	public static boolean isJustShowAds = false;
	private RelativeLayout btnBack;

	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_movie_act_after);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// execute() runs onPreExecute synchronously on this thread, so the grid and adapter are
		// wired up before the rest of onCreate continues.
		new MovieLoader().execute();

		// Action Item QuickAction
		ActionItem playItem = new ActionItem(ID_PLAY, "Play",
				ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_slideshow, null));
		ActionItem shareItem = new ActionItem(ID_SHARE, "Share",
				ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_share, null));
		ActionItem deleteItem = new ActionItem(ID_DELETE, "Delete",
				ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_delete, null));
		ActionItem rateItem = new ActionItem(ID_RATE, "Rate", ContextCompat.getDrawable(this, android.R.drawable.ic_input_get));

		// Popup entries appear in the order they are added: Play, Share, Rate, Delete.
		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(playItem);
		mQuickAction.addActionItem(shareItem);
		mQuickAction.addActionItem(rateItem);
		mQuickAction.addActionItem(deleteItem);

		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// itemSelected is set by the grid click listener when the popup is opened, so it
				// always refers to the tapped tile here.
				if (actionId == ID_PLAY) {
					// The player reads these static fields, so they must be set before the
					// activity starts.
					MyVideoPlayer.filePath = itemSelected.sdcardPath;
					MyVideoPlayer.videoUri = itemSelected.uri;
					Intent intent = new Intent();
					intent.setClass(CuttedVideosActivityFromHome.this, MyVideoPlayer.class);
					CuttedVideosActivityFromHome.this.startActivity(intent);
				} else if (actionId == ID_SHARE) {
					shareVideo("Share Video", itemSelected.sdcardPath);
				} else if (actionId == ID_RATE) {
					// Passes this app's own package name to RateUtils.
					RateUtils.openApp(getApplicationContext().getPackageName(), CuttedVideosActivityFromHome.this);
				} else if (actionId == ID_DELETE) {
					deleteFile();
				}
			}
		});

		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(CuttedVideosActivityFromHome.this, Home.class);
				CuttedVideosActivityFromHome.this.startActivity(intent);
				// Home is started before this activity finishes, so the user lands there rather
				// than on whatever was underneath.
				finish();
				isJustShowAds = false;
			}
		});

		mAdView = findViewById(R.id.adView);
		// The flag chooses between a non-personalized request and a default one.
		if (SplashScreen.isNonePA) {
			request = AdsRequestCreator.createNPA_Request();
		} else {
			request = new AdRequest.Builder().build();
		}
		mAdView.loadAd(request);

	}
 
	/**
	 * Assigned in onCreate just before the banner loads.
	 */
	AdRequest request;

	/**
	 * Scans MediaStore on a background thread, then fills the adapter and toggles the empty-state
	 * layout on the UI thread.
	 */
	class MovieLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			gridGallery = findViewById(R.id.gridGallery);
			gridGallery.setFastScrollEnabled(true);
			adapter = new MyVideoAdapter(getApplicationContext());
			gridGallery.setOnItemClickListener(mItemClickListener);
			gridGallery.setAdapter(adapter);
			llNoMedia = findViewById(R.id.llNomedia);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The field is replaced here and is read only after the background work finishes, in
			// onPostExecute.
			listAllMyMVs = getGalleryMovies();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.addAll(listAllMyMVs);
			// Runs after the adapter is filled, so the no-media layout reflects the loaded result.
			checkImageStatus();
			if (listAllMyMVs == null || listAllMyMVs.size() <= 0) {
				Toast.makeText(CuttedVideosActivityFromHome.this, "You don't have Video.", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Shows llNoMedia only when the adapter holds no items, so it must be called after any change
	 * to the adapter's contents.
	 */
	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			llNoMedia.setVisibility(View.VISIBLE);
		} else {
			llNoMedia.setVisibility(View.GONE);
		}
	}

	/**
	 * Queries all external videos sorted by _ID ascending and keeps those whose path contains
	 * "MP4VideoCutter". It then reverses the list so the highest ID comes first. For example,
	 * matching IDs 5, 9 and 12 are returned as 12, 9, 5.
	 */
	private ArrayList<MovieBean> getGalleryMovies() {
		ArrayList<MovieBean> mvList = new ArrayList<MovieBean>();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.ALBUM };
			cursor = this.getContentResolver().query(uri, projection, null, null, MediaStore.Video.Media._ID);
			// A null or empty cursor skips the loop and yields an empty list.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					MovieBean item = new MovieBean();
					int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
					item.id = cursor.getLong(columnIndex);
					item.sdcardPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					item.duration = ViewUtils
							.longToTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
					item.size = ViewUtils.formatFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
					// Content URI built from the same _ID, used by the player.
					item.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(columnIndex));
					item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM));
					Log.e("xxxxxx", "tt " + item.title);
					// A null DATA value throws here and is caught below, which ends the scan and
					// keeps the items gathered so far.
					if (item.sdcardPath.contains("MP4VideoCutter")) {
						mvList.add(item);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("xxxxx", ex.toString());
			ex.printStackTrace();
		} finally {
			// close is wrapped so that a cursor left null by a failed query does not throw out of
			// the finally block.
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Collections.reverse(mvList);
		return mvList;
	}

	/**
	 * Both lines run on the UI thread, so itemSelected is set before any popup action can be
	 * clicked.
	 */
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			mQuickAction.show(v);
			itemSelected = adapter.getItem(position);

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The user granted the delete, so it is retried for the same itemSelected.
		if (resultCode == RESULT_OK && requestCode == REQUEST_DELETE) {
			new DeleteTask(itemSelected.id, getApplicationContext()).execute();
		}
	}

	/**
	 * Deletes one MediaStore video by ID and returns true only when the resolver call completes
	 * without a SecurityException.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		long id;
		Context context;

		public DeleteTask(long id, Context context) {
			this.id = id;
			this.context = context;
		}

		protected Boolean doInBackground(Void... unused) {

			try {
				Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(uri, null, null);
				return true;
			} catch (SecurityException e) {
				// On Android 10+ ask the user for permission to delete, then retry in onActivityResult
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
					try {
						// The result is delivered to onActivityResult with REQUEST_DELETE.
						startIntentSenderForResult(((RecoverableSecurityException) e).getUserAction().getActionIntent()
								.getIntentSender(), REQUEST_DELETE, null, 0, 0, 0, null);
						return false;
					} catch (Exception ex) {
					}
				}
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				// Relies on itemSelected still being the item that was deleted. The adapter is
				// rebuilt from the updated list.
				listAllMyMVs.remove(itemSelected);
				// The adapter is cleared and refilled so that it exactly mirrors listAllMyMVs.
				adapter.clear();
				adapter.addAll(listAllMyMVs);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Asks for confirmation before deleting itemSelected. The dialog is not cancelable, so only
	 * Yes or Cancel closes it.
	 */
	private void deleteFile() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.askDelete))
				.setPositiveButton(getString(R.string.sYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new DeleteTask(itemSelected.id, getApplicationContext()).execute();
					}
				}).setNeutralButton(getString(R.string.sCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();

	}

	@Override
	public void onBackPressed() {
		// Starts Home before the default back handling finishes this activity, matching the back
		// button.
		Intent intent = new Intent();
		intent.setClass(this, Home.class);
		startActivity(intent);
		isJustShowAds = false;
		super.onBackPressed();
	}

	/**
	 * Scans the path first so the scanner supplies a content URI. Only then is the send chooser
	 * opened with that URI as the stream. The title is used as the subject, the title extra and
	 * the chooser heading.
	 */
	public void shareVideo(final String title, String path) {
		MediaScannerConnection.scanFile(this,
				new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri)
					{

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("video/*");
						sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
						sendIntent.putExtra(Intent.EXTRA_TITLE, title);
						sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(Intent.createChooser(sendIntent, title));
					}
				});
	}
}
