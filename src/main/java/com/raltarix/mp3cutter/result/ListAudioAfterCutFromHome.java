/*
 * Shows, newest first, the MediaStore audio files whose path contains "MP4VideoCutter" in a grid,
 * and offers share, play, rate and delete from a popup opened by tapping an item. The tap stores
 * the item in itemSelected, and every popup action, the delete task and the permission result read
 * that shared field. Deleting goes from a confirmation dialog to DeleteTask. On Android 10 and
 * later, DeleteTask may raise a system access prompt, and onActivityResult then runs the delete
 * again. Playing opens MyAudioPlayer with the file path, except on Android 10, where CopyFileTask
 * first copies the content into the cache and the player gets the copy's path.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

/**
 * The activity keeps listAllMyMVs and the adapter's contents in step: each load or successful
 * delete refills the adapter from the list.
 */
public class ListAudioAfterCutFromHome extends Activity {
    /**
     * Backing list of the shown items. The load replaces it, and a delete removes one entry from
     * it before the adapter is rebuilt from it.
     */
    private ArrayList<AudioBean> listAllMyMVs = new ArrayList<>();
    private Handler handler;
    private GridView gridGallery;
    private ImageView imgNoMedia;
    /**
     * Set on each grid tap. Read later by the popup actions, DeleteTask.onPostExecute and
     * onActivityResult.
     */
    private AudioBean itemSelected;
    private SelectAudioAdapter adapter;
    private QuickAction mQuickAction;
    AdRequest request;
    /**
     * Action ids are given to the ActionItems and compared in onItemClick. The popup's order comes
     * from the addActionItem calls, not from these values.
     */
    private static final int ID_PLAY = 1;
    private static final int ID_SHARE = 2;
    private static final int ID_DELETE = 4;
    private static final int ID_RATE = 3;
    private AdView mAdView;

    /**
     * Request code passed to startIntentSenderForResult and checked in onActivityResult to
     * recognise the delete-permission result.
     */
    private static final int REQUEST_DELETE = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.media_select_after);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
        ((TextView) findViewById(R.id.tvHeader)).setText("Audio After Cut");
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the header opens Home explicitly and then finishes this screen, like
                // onBackPressed.
                Intent i = new Intent();
                i.setClass(ListAudioAfterCutFromHome.this, Home.class);
                startActivity(i);
                finish();
            }
        });

        mAdView = findViewById(R.id.adView);
        // When SplashScreen.isNonePA is set, the ad request comes from
        // AdsRequestCreator.createNPA_Request instead of a default request.
        if (SplashScreen.isNonePA) {
            request = AdsRequestCreator.createNPA_Request();
        } else {
            request = new AdRequest.Builder().build();
        }
        mAdView.loadAd(request);

        final ActionItem itemPlay = new ActionItem(ID_PLAY, "Play",
                ContextCompat.getDrawable(ListAudioAfterCutFromHome.this, android.R.drawable.ic_menu_slideshow));
        ActionItem itemShare = new ActionItem(ID_SHARE, "Share",
                ContextCompat.getDrawable(ListAudioAfterCutFromHome.this, android.R.drawable.ic_menu_share));
        final ActionItem itemDelete = new ActionItem(ID_DELETE, "Delete",
                ContextCompat.getDrawable(ListAudioAfterCutFromHome.this, android.R.drawable.ic_menu_delete));
        ActionItem itemRate = new ActionItem(ID_RATE, "Rate",
                ContextCompat.getDrawable(ListAudioAfterCutFromHome.this, android.R.drawable.ic_input_get));
        // The popup shows Share, Play, Rate and Delete in the order they are added here.
        mQuickAction = new QuickAction(ListAudioAfterCutFromHome.this);
        mQuickAction.addActionItem(itemShare);
        mQuickAction.addActionItem(itemPlay);
        mQuickAction.addActionItem(itemRate);
        mQuickAction.addActionItem(itemDelete);
        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        if (actionId == ID_PLAY) {
                            // Compares with equality, so only API 29 takes the copy path; every
                            // other version passes the raw path to the player.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                // On Android 10 the file is copied to the cache before playing
                                String path = itemSelected.sdcardPath;
                                // Example: for "/x/MP4VideoCutter/a.mp3", lastIndexOf finds the
                                // final dot and the substring is "mp3". With no dot, i is -1 and
                                // the whole path becomes the extension.
                                int i = path.lastIndexOf(".");
                                String extension = path.substring(i + 1, path.length());
                                new CopyFileTask(itemSelected.uri, extension).execute();
                            } else {
                                //Play
                                try {
                                    // The raw file path, parsed as a Uri, is the intent data, and
                                    // setClass targets MyAudioPlayer directly.
                                    Intent intent = new Intent(
                                            Intent.ACTION_EDIT, Uri.parse(itemSelected.sdcardPath));
                                    intent.setClass(ListAudioAfterCutFromHome.this,
                                            MyAudioPlayer.class);
                                    startActivity(intent);
                                } catch (Exception failed) {
                                    Log.e("Mp4Cutter", "Couldn't start editor");
                                }
                            }
                        } else if (actionId == ID_SHARE) {
                            //SHARE
                            try {
                                // Scanning the path yields a content Uri in the callback, and that
                                // Uri is the stream attached to the share intent.
                                MediaScannerConnection.scanFile(ListAudioAfterCutFromHome.this, new String[]{itemSelected.sdcardPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(net.londatiga.android.R.string.app_name));
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(net.londatiga.android.R.string.app_name));
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        shareIntent.setType("audio/*");
                                        startActivity(Intent.createChooser(shareIntent, "Share Audio"));
                                    }
                                });
                            } catch (Exception e) {
                                // Only exceptions raised while starting the scan reach this catch.
                                // Code inside onScanCompleted runs later, outside this try.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Not found application to share", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else if (actionId == ID_DELETE) {
                            //Delete
                            deleteFile();
                        } else if (actionId == ID_RATE) {
                            //Rate
                            RateUtils.openApp(getApplicationContext()
                                    .getPackageName(), ListAudioAfterCutFromHome.this);
                        }
                    }
                });

    }

    private void init() {

        // The Handler is created here on the UI thread, so the Runnable posted to it below runs on
        // the UI thread, not on the new thread.
        handler = new Handler();
        gridGallery = findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);
        adapter = new SelectAudioAdapter(getApplicationContext());
        gridGallery.setOnItemClickListener(mItemClickListener);
        gridGallery.setAdapter(adapter);

        imgNoMedia = findViewById(R.id.imgNoMedia);

        // The thread prepares a Looper only so it has a loop to keep alive until the UI-thread
        // load has finished and quits it.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The query, adapter fill and visibility check all run inside the posted
                        // Runnable. An empty result also shows a toast.
                        listAllMyMVs = getAllMySounds();
                        adapter.addAll(listAllMyMVs);
                        checkImageStatus();
                        if (listAllMyMVs == null || listAllMyMVs.size() <= 0) {
                            Toast.makeText(getApplicationContext(), "You don't have any file", Toast.LENGTH_LONG).show();
                        }
                        // Ends the thread's loop below once the list is loaded.
                        looper.quit();
                    }
                });
                Looper.loop();
            }
        }.start();
    }

    private void checkImageStatus() {
        // The no-media image is visible only while the adapter holds no items.
        if (adapter.isEmpty()) {
            imgNoMedia.setVisibility(View.VISIBLE);
        } else {
            imgNoMedia.setVisibility(View.GONE);
        }
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // itemSelected is read later, when a popup action is clicked, so setting it after show
            // still happens in time.
            mQuickAction.show(view);
            itemSelected = adapter.getItem(position);
        }
    };

    /**
     * Asks MediaStore for DATA and _ID sorted by ascending _ID, keeps rows whose path contains
     * "MP4VideoCutter", and reverses them. Example: matching IDs 5, 9, 12 come back as 12, 9, 5.
     * If an exception is thrown, the rows collected so far are returned.
     */
    private ArrayList<AudioBean> getAllMySounds() {
        ArrayList<AudioBean> tmpList = new ArrayList<>();
        Cursor cursor = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        try {
            String[] projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID};
            cursor = getContentResolver().query(uri, projection, null, null,
                    MediaStore.Audio.Media._ID);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AudioBean audio = new AudioBean();
                    int idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    audio.id = cursor.getString(idCol);
                    int dataCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    audio.sdcardPath = cursor.getString(dataCol);
                    // The display name is the last path segment, such as "a.mp3".
                    audio.displayName = new File(audio.sdcardPath).getName();
                    // The content Uri is built from the row's _ID and is what CopyFileTask opens.
                    audio.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idCol));
                    Log.e("MyMV", audio.sdcardPath + "");
                    if (audio.sdcardPath.contains("MP4VideoCutter")) {
                        tmpList.add(audio);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Wrapped in its own try so that a null cursor, left when the query returns null
                // or throws, does not raise from the finally block.
                cursor.close();
            } catch (Exception e) {
            }
        }
        Collections.reverse(tmpList);
        return tmpList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries the delete after the user has granted access to the file. It assumes itemSelected
        // still refers to the item the prompt was raised for.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DELETE) {
            // id holds the MediaStore _ID as a string, so it is parsed back to a long for the
            // content Uri.
            new DeleteTask(Long.parseLong(itemSelected.id), getApplicationContext()).execute();
        }

    }

    private void deleteFile() {
        // The dialog cannot be dismissed by tapping outside. Only the Yes button starts a
        // DeleteTask; Cancel just closes it.
        AlertDialog.Builder b = new AlertDialog.Builder(ListAudioAfterCutFromHome.this);
        b.setTitle(net.londatiga.android.R.string.app_name).setMessage(getString(R.string.askDelete))
                .setPositiveButton(getString(R.string.sYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteTask(Long.parseLong(itemSelected.id), getApplicationContext()).execute();
                    }
                })
                .setNeutralButton(getString(R.string.sCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Deletes the MediaStore audio row whose _ID is id. It returns false when access was denied.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The -1 default is always replaced by the constructor argument.
         */
        long id = -1;
        Context context;

        public DeleteTask(long id, Context context) {
            this.id = id;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Uri uri = ContentUris
                        .withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                id);
                // The row count returned by delete is not checked, so the task reports true
                // whenever no SecurityException is thrown, even if no row matched.
                context.getContentResolver().delete(uri, null, null);
            } catch (SecurityException securityException) {
                // Ask the user for permission; the delete is retried in onActivityResult
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (securityException instanceof RecoverableSecurityException) {
                        try {
                            // The prompt is started from the task's background thread, and its
                            // outcome arrives in onActivityResult under REQUEST_DELETE.
                            startIntentSenderForResult(((RecoverableSecurityException) securityException).getUserAction().getActionIntent()
                                    .getIntentSender(), REQUEST_DELETE, null, 0, 0, 0, null);
                        } catch (Exception e) {
                            Log.e("xxxxx", e.getMessage() + "");
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // After a successful delete, the item is removed from the backing list. The
                // adapter is then cleared and refilled so the grid matches the list.
                listAllMyMVs.remove(itemSelected);
                adapter.clear();
                adapter.addAll(listAllMyMVs);
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Copies the audio behind a content Uri to "tmp.<extension>" in the app cache and opens
     * MyAudioPlayer on that copy. Each run overwrites the same file name, so only the latest copy
     * is kept.
     */
    class CopyFileTask extends AsyncTask<Void, Void, Boolean> {
        String destinationFilename;
        String extension;
        Uri uri;

        public CopyFileTask(Uri uri, String extension) {
            this.uri = uri;
            this.extension = extension;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Example: a cache dir of "/data/c" and extension "mp3" give "/data/c/tmp.mp3".
            destinationFilename = getCacheDir().getPath() + File.separatorChar + "tmp" + "." + extension;
            // Try-with-resources closes the descriptor and both streams. A failure to open,
            // including a null descriptor, lands in the catch and returns false.
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream out = new FileOutputStream(destinationFilename)) {
                FileChannel inChannel = in.getChannel();
                FileChannel outChannel = out.getChannel();
                // A single transferTo call copies from position 0 for the source's full size.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the copy fails, nothing is started and no message is shown.
            if (result) {
                Intent intent = new Intent(
                        Intent.ACTION_EDIT, Uri.parse(destinationFilename));
                intent.setClass(ListAudioAfterCutFromHome.this,
                        MyAudioPlayer.class);
                startActivity(intent);
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public void onBackPressed() {
        // Starts Home before super.onBackPressed, which finishes this activity.
        Intent i = new Intent();
        i.setClass(ListAudioAfterCutFromHome.this, Home.class);
        startActivity(i);
        super.onBackPressed();
    }
}
