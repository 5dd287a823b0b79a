/*
 * Lists device audio whose file path contains "MP4VideoCutter" in a grid, newest MediaStore IDs
 * first, and offers share, play, rate and delete on a tapped item through a quick-action popup.
 * onCreate builds the layout, ad banner and popup, and init fills the grid from a MediaStore
 * query. A grid tap stores the item in itemSelected, which every popup action and onActivityResult
 * then read. Deletion runs in DeleteTask; on Android 10 and later a RecoverableSecurityException
 * leads to a consent prompt whose result reruns the task. On Android 10 exactly, playing goes
 * through CopyFileTask, which copies the audio into the cache first.
 */
package com.raltarix.mp3cutter.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp3cutter.soundfile.AudioBean;
import com.raltarix.mp3cutter.soundfile.SelectAudioAdapter;
import com.raltarix.mp4cutter.AdsRequestCreator;
import com.raltarix.mp4cutter.Home;
import com.raltarix.mp4cutter.MyAudioPlayer;
import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.SplashScreen;
import com.raltarix.mp4cutter.utils.RateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

public class ListAudioAfterCut extends Activity{

	/**
	 * Created in init on the UI thread, so runnables posted to it run on the UI thread, not on the
	 * helper thread that posts them.
	 */
	private Handler handler;
	private GridView gridGallery;
	private SelectAudioAdapter adapter;
	private ImageView imgNoMedia;
	/**
	 * Backing list for the grid; DeleteTask removes from it and then refills the adapter from it,
	 * so the two must stay in step.
	 */
	private ArrayList<AudioBean> listAllMyMVs = new ArrayList<AudioBean>();
	private QuickAction mQuickAction;
	/**
	 * Set on each grid tap and read by every popup action; it stays null until the first tap.
	 */
	private AudioBean itemSelected;
	private AdView mAdView;
	AdRequest request;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_select_after);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ListAudioAfterCut.this, Home.class);
				startActivity(i);
				finish();
			}
		});
		mAdView = findViewById(R.id.adView);
		// Uses AdsRequestCreator's request when SplashScreen.isNonePA is set, otherwise a default
		// AdRequest.
		if (SplashScreen.isNonePA) {
			request = AdsRequestCreator.createNPA_Request();
		} else {
			request = new AdRequest.Builder().
					build();
		}
		mAdView.loadAd(request);
		
		((TextView)findViewById(R.id.tvHeader)).setText("Audio After Cut");
		ActionItem play = new ActionItem(ID_PLAY, "Play", ContextCompat.getDrawable(this, android.R.drawable.ic_menu_slideshow));
		ActionItem share = new ActionItem(ID_SHARE, "Share", ContextCompat.getDrawable(this, android.R.drawable.ic_menu_share));
		ActionItem delete = new ActionItem(ID_DELETE, "Delete", ContextCompat.getDrawable(this, android.R.drawable.ic_menu_delete));
		ActionItem rate = new ActionItem(ID_RATE, "Rate", ContextCompat.getDrawable(this, android.R.drawable.ic_input_get));

		mQuickAction = new QuickAction(this);
		
		// The listener below matches on action IDs, not positions, so this order only changes how
		// the popup looks.
		mQuickAction.addActionItem(share);
		mQuickAction.addActionItem(play);
		mQuickAction.addActionItem(rate);
		mQuickAction.addActionItem(delete);
		
		mQuickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if(actionId == ID_PLAY){
					// On Android 10 the audio is copied into the cache before it is played
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
						String filePath=itemSelected.sdcardPath;
				    	// Takes the text after the last dot as the extension, e.g.
				    	// "/Music/cut.mp3" gives "mp3"; with no dot, lastIndexOf is -1 and the
				    	// whole path is used.
				    	String fileType = filePath.substring(filePath.lastIndexOf(".")+1, filePath.length());

				        CopyFileTask copyFileTask = new CopyFileTask(itemSelected.uri, fileType);
				        copyFileTask.execute();
					}else {
						try{
							Intent intent = new Intent(Intent.ACTION_EDIT, 
									Uri.parse(itemSelected.sdcardPath));

							intent.setClass(ListAudioAfterCut.this, MyAudioPlayer.class);
							startActivity(intent);
						}catch(Exception e){
							Log.e("Mp4Cutter", "Couldn't start editor");
						}
					}
					
				}else if(actionId == ID_SHARE){
		        	try{
		        		// Scanning the file yields a MediaStore content Uri in the callback, and
		        		// that Uri, not the raw path, is sent as the share stream.
		        		MediaScannerConnection.scanFile(ListAudioAfterCut.this, new String[] { 
								itemSelected.sdcardPath }, null, new OnScanCompletedListener() {
							
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Intent share = new Intent(Intent.ACTION_SEND);
								// Builds a store link from the package name, e.g.
								// id=com.raltarix.mp4cutter.
								share.putExtra(Intent.EXTRA_SUBJECT, "https://play.google.com/store/apps/details?id="+getPackageName());
								share.putExtra(Intent.EXTRA_TITLE, getString(net.londatiga.android.R.string.app_name));
								share.putExtra(Intent.EXTRA_TEXT, getString(net.londatiga.android.R.string.app_name));
								share.putExtra(Intent.EXTRA_STREAM, uri);
								share.setType("audio/*");
								startActivity(Intent.createChooser(share, "Share Audio"));
							}
						});
		        		
		        	}catch(Exception ex){
		        		// This catch only sees exceptions thrown by scanFile itself; the share
		        		// intent is started later inside the callback, outside this try.
		        		runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Not found application to share", Toast.LENGTH_LONG).show();
							}
						});
		        	}
				}else if(actionId == ID_DELETE){
					
					deleteFile();

				}else if(actionId == ID_RATE){
					RateUtils.openApp(getApplicationContext().getPackageName(), ListAudioAfterCut.this);
				}
			}
		});
	}

	private void init() {
		// Bound to the looper of the thread running init, which is the UI thread because onCreate
		// calls it.
		handler = new Handler();
		gridGallery = findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(true);
		adapter = new SelectAudioAdapter(getApplicationContext());
		gridGallery.setOnItemClickListener(mItemClickListener);
		gridGallery.setAdapter(adapter);
		imgNoMedia = findViewById(R.id.imgNoMedia);

		Thread thread = new Thread() {

			@Override
			public void run() {
				// Gives the helper thread its own looper only so that the UI-thread runnable has a
				// looper to quit; the query itself runs on the UI thread through handler.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				handler.post(new Runnable() {
					public void run() {
						listAllMyMVs = getAllMySounds();
						// The adapter is filled before checkImageStatus runs, so the empty check
						// sees the loaded data.
						adapter.addAll(listAllMyMVs);
						checkImageStatus();

						if (listAllMyMVs == null || listAllMyMVs.size() <= 0) {
							Toast.makeText(getApplicationContext(),	"You don't have any file", Toast.LENGTH_LONG).show();
						}
						looper.quit();
					}
				});
				// loop() returns when the Runnable above quits this looper, and the thread ends.
				Looper.loop();
			};
		};

		thread.start();
	}
	

	private void checkImageStatus() {
		// Shows the no-media image exactly when the adapter has no items, and hides it otherwise.
		if (adapter.isEmpty()) {
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			imgNoMedia.setVisibility(View.GONE);
		}
	}
	OnItemClickListener mItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {

			// Showing the popup before assigning itemSelected is harmless: both happen in this one
			// UI-thread call, before any action click can be handled.
			mQuickAction.show(v);
			itemSelected = adapter.getItem(position);
		
		}
	};
	
	/**
	 * Builds an AudioBean for each MediaStore audio row whose DATA path contains "MP4VideoCutter".
	 * Any exception ends the scan early and returns the beans gathered so far.
	 */
	private ArrayList<AudioBean> getAllMySounds() {
		ArrayList<AudioBean> audioList = new ArrayList<AudioBean>();
		Cursor cur = null;
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		try {
			String[] projection = {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.Media._ID};
			// Rows come back sorted by _ID ascending; the reverse at the end puts the highest IDs
			// first, e.g. IDs 5, 9, 12 are shown as 12, 9, 5.
			cur = getContentResolver().query(uri, projection, null, null,	MediaStore.Audio.Media._ID);
			if (cur != null) {
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {

						AudioBean audio = new AudioBean();

						int idIndex = cur.getColumnIndex(MediaStore.Audio.Media._ID);
				        audio.id = cur.getString(idIndex);

						audio.sdcardPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
				        audio.displayName = new File(audio.sdcardPath).getName();
				        // The content Uri is built from the same numeric _ID; CopyFileTask opens
				        // the audio through it.
				        audio.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cur.getLong(idIndex));
						Log.e("MyMV", "" + audio.sdcardPath);
						if(audio.sdcardPath.contains("MP4VideoCutter"))
						audioList.add(audio);
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try{
				// cur is still null if the query threw or returned null; the empty catch absorbs
				// the failing close in that case.
				cur.close();
			}catch(Exception ex){}
		}
		Collections.reverse(audioList);

		return audioList;
	}
	/**
	 * Action IDs compared in the popup listener; only their distinctness matters, not their order.
	 */
	private static final int ID_PLAY = 1;
	private static final int ID_SHARE = 2;
	private static final int ID_DELETE = 4;
	private static final int ID_RATE = 3;
	  /**
	   * Request code passed to startIntentSenderForResult in DeleteTask and matched in
	   * onActivityResult.
	   */
	  private static final int REQUEST_DELETE = 200;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The retry deletes whatever itemSelected holds when the result arrives.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_DELETE)
		{
			// The id string stored by getAllMySounds is parsed back to the numeric MediaStore _ID.
			new DeleteTask(Long.parseLong(itemSelected.id), getApplicationContext()).execute();
		}
	}
	private void deleteFile(){
		// Asks for confirmation before deleting. Because the dialog is not cancelable, only Yes or
		// Cancel closes it, and only Yes starts DeleteTask.
		new AlertDialog.Builder(this).setTitle(net.londatiga.android.R.string.app_name).setMessage(getString(R.string.askDelete)).setPositiveButton(getString(R.string.sYes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteTask(Long.parseLong(itemSelected.id), getApplicationContext()).execute();
				
			}
		}).setNeutralButton(getString(R.string.sCancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(false).show();
	}
	
	@Override
	public void onBackPressed() {
		// Starts Home before super.onBackPressed finishes this activity, matching the header back
		// button.
		Intent i = new Intent();
		i.setClass(ListAudioAfterCut.this, Home.class);
		startActivity(i);
		super.onBackPressed();
	}
	/**
	 * Deletes one MediaStore audio row by its _ID off the UI thread, then updates the grid on
	 * success. It returns true when the delete call throws no SecurityException, and false after
	 * one.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Boolean>{

		long id;
		Context context;
		public DeleteTask(long id, Context context) {
			this.id = id;
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				Uri contentUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(contentUri, null, null);
				
				return true;
			
			}catch(SecurityException e){
				// Ask the user for permission; the deletion is retried in onActivityResult
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
					try {
						// The consent prompt reports back under REQUEST_DELETE, so
						// onActivityResult can start a fresh DeleteTask once the user agrees.
						startIntentSenderForResult(((RecoverableSecurityException) e).getUserAction().getActionIntent()
								.getIntentSender(), REQUEST_DELETE, null, 0, 0, 0, null);
						
					} catch (Exception ex) {
						Log.e("xxxxx", ""+ex.getMessage());
					}
				}
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// Removes whatever itemSelected holds when the task finishes, not an item looked
				// up by this task's id, then rebuilds the adapter from the backing list.
				listAllMyMVs.remove(itemSelected);
				adapter.clear();
				adapter.addAll(listAllMyMVs);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Copies the audio behind a content Uri into the app cache on a background thread, then opens
	 * MyAudioPlayer on that copy.
	 */
	class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

	    Uri uri;
	    String extension;
	    String destinationFilename;

	    public CopyFileTask(Uri uri, String extension) {
	        this.uri = uri;
	        this.extension = extension;
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        // The name is always "tmp" plus the extension in the cache dir, e.g. cacheDir/tmp.mp3,
	        // so each copy replaces the previous one with the same extension.
	        destinationFilename = getCacheDir().getPath() + File.separatorChar + "tmp" + "." + extension;
	        try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
	             FileInputStream in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
	             FileOutputStream out = new FileOutputStream(destinationFilename)) {
	            FileChannel inChannel = in.getChannel();
	            FileChannel outChannel = out.getChannel();
	            // Copies from offset 0 for the full source size straight between the two channels.
	            inChannel.transferTo(0, inChannel.size(), outChannel);
	        } catch (Exception e) {
	            // The player then starts only on a whole copy, not a missing, partial or stale one.
	            return false;
	        }
	        return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (result) {
	        	// The plain cache path is parsed into a Uri, so MyAudioPlayer receives a file path
	        	// rather than a content Uri.
	        	Intent i = new Intent(Intent.ACTION_EDIT,
	                    Uri.parse(destinationFilename));
            	i.setClass(ListAudioAfterCut.this, MyAudioPlayer.class);
            	startActivity(i);
	        }
	        super.onPostExecute(result);
	    }
	}
}
