/*
 * Lists the device's MP4 videos from the shared video collection in a searchable grid, and lets
 * the user cut, share or delete the tapped one through a pop-up action menu. MovieLoader fills the
 * adapter off the UI thread. A grid tap stores the chosen MovieBean in itemSelected, and every
 * menu action reads it from there. Cutting hands the video to Mp4CutterActivity through the static
 * filePath, Mp4CutterActivity.fileURI and TimeLineView.mVideoID; on API 29 the video is first
 * copied into the cache directory by CopyFileTask. Deletion goes through the content resolver and,
 * when the system demands the user's approval, resumes in onActivityResult.
 */
package com.raltarix.mp4cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp4cutter.myvideos.MovieBean;
import com.raltarix.mp4cutter.myvideos.MyVideoAdapter;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import life.knowledge4.videotrimmer.customdialog.MovieUtils;
import life.knowledge4.videotrimmer.view.TimeLineView;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class MyVideosActivity extends Activity {
    private MyVideoAdapter adapter;
    private GridView gridGallery;
    /**
     * Full, unfiltered result of the last media query. MovieLoader replaces it, DeleteTask removes
     * entries from it, and the adapter is refilled from it after a delete.
     */
    private ArrayList<MovieBean> listAllMyMVs = new ArrayList<>();
    private LinearLayout llNoMedia;
    /**
     * Static so Mp4CutterActivity can read the chosen source path after this activity has
     * finished. It holds the DATA column path, or the cache copy's path on API 29.
     */
    public static String filePath = null;
    EditText mEtSearch;

    /**
     * Ids that QuickAction passes back to onItemClick to say which menu item was tapped.
     */
    private static final int ID_CUT = 1;
    private static final int ID_SHARE = 2;
    private static final int ID_RATE = 3;
    private static final int ID_DELETE = 4;

    private QuickAction mQuickAction;

    /**
     * The MovieBean last tapped in the grid. Cut, share, delete, the delete retry and DeleteTask's
     * list removal all read this field.
     */
    private MovieBean itemSelected;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_movie_act);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // execute() runs onPreExecute synchronously on this thread, so the grid and adapter exist
        // before the TextWatcher below can call adapter.searchFilter.
        new MovieLoader().execute();
        ActionItem cutItem = null;

        // Picks the cut icon by API level: ic_cut_vt on Lollipop and later, ic_cut before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cutItem = new ActionItem(ID_CUT, "Cut It", ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cut_vt, null));
        } else {
            cutItem = new ActionItem(ID_CUT, "Cut It", ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cut, null));
        }
        ActionItem shareItem = new ActionItem(ID_SHARE, "Share", ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_share, null));
        ActionItem deleteItem = new ActionItem(ID_DELETE, "Delete", ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_delete, null));
        mQuickAction = new QuickAction(this);

        mQuickAction.addActionItem(cutItem);
        mQuickAction.addActionItem(shareItem);
        mQuickAction.addActionItem(deleteItem);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_CUT) {

                    // Only on API 29 is the DATA path not opened directly. The video is copied
                    // through its content URI, and CopyFileTask starts the cutter once the copy is
                    // done. The extension is the text after the last dot, e.g. "/x/clip.MP4" gives
                    // "MP4".
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        String sdpath = itemSelected.sdcardPath;
                        final String ext = sdpath.substring(sdpath.lastIndexOf(".") + 1, sdpath.length());
                        new CopyFileTask(itemSelected.uri, ext).execute();
                        // mVideoID is set to the MediaStore id as a string at once, before the
                        // copy finishes.
                        TimeLineView.mVideoID = "" + itemSelected.id;
                    } else {
                        // On every other API level the DATA path goes straight to the cutter.
                        filePath = itemSelected.sdcardPath;
                        TimeLineView.mVideoID = "" + itemSelected.id;
                        // Uri.fromFile is tried first and Uri.parse is the fallback. Only if both
                        // throw is a toast shown and the cutter not opened.
                        try {
                            Mp4CutterActivity.fileURI = Uri.fromFile(new File(itemSelected.sdcardPath));
                        } catch (Exception e) {
                            try {
                                Mp4CutterActivity.fileURI = Uri.parse(itemSelected.sdcardPath);
                            } catch (Exception e2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MyVideosActivity.this, "File error! Please select another file", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                        }
                        Intent it = new Intent();
                        it.setClass(MyVideosActivity.this, Mp4CutterActivity.class);
                        startActivity(it);
                        // Finishing here makes the cutter replace this screen instead of stacking
                        // on top of it.
                        finish();
                    }
                } else if (actionId == ID_SHARE) {
                    shareVideo("Share Video", itemSelected.sdcardPath);
                } else if (actionId == ID_RATE) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + MyVideosActivity.this.getApplicationContext().getPackageName()));

                    startActivity(marketIntent);
                } else if (actionId == ID_DELETE) {
                    deleteFile();
                }
            }
        });

        mEtSearch = findViewById(R.id.etSearch);
        // Each text change filters the adapter by the trimmed query; listAllMyMVs itself is left
        // as it is.
        mEtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.searchFilter(cs.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        mAdView = findViewById(R.id.adView);
        // Uses a non-personalized ad request when SplashScreen.isNonePA is set, otherwise a
        // default request.
        if (SplashScreen.isNonePA) {
            request = AdsRequestCreator.createNPA_Request();
        } else {
            request = new AdRequest.Builder().build();
        }
        mAdView.loadAd(request);
    }

    /**
     * Shows the llNoMedia placeholder only while the adapter has no rows. Only
     * MovieLoader.onPostExecute calls it, so it reflects the adapter right after loading.
     */
    private void checkImageStatus() {
        if (adapter.isEmpty()) {
            llNoMedia.setVisibility(View.VISIBLE);
        } else {
            llNoMedia.setVisibility(View.GONE);
        }
    }

    /**
     * itemSelected is assigned after show(), but menu clicks arrive later on the UI thread, so the
     * listener always sees the tapped item.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            mQuickAction.show(v);
            itemSelected = adapter.getItem(position);
        }
    };

    /**
     * onPreExecute wires a fresh adapter into the grid on the UI thread. doInBackground clears the
     * cache folder and runs the media query. onPostExecute fills the adapter and updates the empty
     * state.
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
        protected Void doInBackground(Void... arg0) {
            // The cache folder, where CopyFileTask writes its tmp copy, is passed to
            // MovieUtils.deleteFilesInFolder before the query runs.
            MovieUtils.deleteFilesInFolder(getCacheDir().getPath());
            listAllMyMVs = getGalleryMovies();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            adapter.addAll(listAllMyMVs);
            checkImageStatus();
            // An empty result shows this toast in addition to the llNoMedia placeholder.
            if (listAllMyMVs == null || listAllMyMVs.size() <= 0) {
                Toast.makeText(MyVideosActivity.this, "You don't have Video.", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Queries MediaStore for the path, id, duration, size and album, ordered by ascending _ID. It
     * keeps the .mp4 rows and then reverses the list, so ids 3, 7 and 9 come out as 9, 7, 3.
     */
    private ArrayList<MovieBean> getGalleryMovies() {
        ArrayList<MovieBean> mvList = new ArrayList<MovieBean>();
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.Media.ALBUM};

            cursor = getContentResolver().query(video, projection, null, null, MediaStore.Video.VideoColumns._ID);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MovieBean item = new MovieBean();

                    // The _ID index is looked up once and reused for both the id and the content
                    // URI.
                    int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    item.id = cursor.getLong(idx);
                    item.sdcardPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    // Duration and size are stored already formatted as display strings by
                    // ViewUtils, not as raw numbers.
                    item.duration = ViewUtils.longToTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
                    item.size = ViewUtils.formatFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)));
                    // Content URI of this row, e.g. id 42 gives the external video URI with "/42"
                    // appended; CopyFileTask opens it on API 29.
                    item.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idx));
                    int albumIndex = cursor.getColumnIndex(MediaStore.Video.Media.ALBUM);
                    // title holds the ALBUM column, not a file name.
                    item.title = cursor.getString(albumIndex);
                    Log.e("xxxxxx", "tt " + cursor.getString(albumIndex));
                    // Rows are kept only when ViewUtils.containsIgnoreCase matches ".mp4" against
                    // the full path.
                    if (ViewUtils.containsIgnoreCase(item.sdcardPath, ".mp4")) {
                        mvList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Any query error is logged, and the rows collected before it are still returned.
            Log.e("xxxxx", e.toString());
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(mvList);
        return mvList;
    }

    private AdView mAdView;
    AdRequest request;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached after the user approves the system delete prompt raised by DeleteTask. The retry
        // uses itemSelected, so it must still be the item that raised the prompt.
        if (resultCode == RESULT_OK && requestCode == REQUEST_DELETE)
            new DeleteTask(itemSelected.id, getApplicationContext()).execute();
    }

    /**
     * Request code that links the system delete-approval prompt started in DeleteTask back to
     * onActivityResult.
     */
    private static final int REQUEST_DELETE = 200;

    /**
     * Deletes one MediaStore video by id in the background. It returns true when delete()
     * completes without a SecurityException, and false otherwise.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        long id;
        Context context;

        public DeleteTask(long id, Context context) {
            this.id = id;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The URI is rebuilt from the id passed to the constructor, not taken from
                // itemSelected.
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                context.getContentResolver().delete(uri, null, null);
                return true;
            } catch (SecurityException e) {
                // On API 29 and later, a RecoverableSecurityException carries a system prompt for
                // deleting a video the app does not own. Other security errors, and failures to
                // launch the prompt, end quietly with false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (e instanceof RecoverableSecurityException) {
                        try {
                            RecoverableSecurityException rse = (RecoverableSecurityException) e;

                            // Ask the user for permission; the delete is retried in onActivityResult
                            startIntentSenderForResult(rse.getUserAction().getActionIntent().getIntentSender(), REQUEST_DELETE, null, 0, 0, 0, null);
                        } catch (Exception ex) {

                        }
                    }
                }
                // With false, onPostExecute leaves the list untouched; an approved prompt later
                // starts a new DeleteTask.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Removes itemSelected as read at this moment, not the id passed to the task, then
                // rebuilds the adapter from the full list.
                listAllMyMVs.remove(itemSelected);
                adapter.clear();
                adapter.addAll(listAllMyMVs);
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shows a confirmation dialog where only Yes starts DeleteTask. setCancelable(false) stops
     * back presses and outside taps from closing it, so the user must pick a button.
     */
    private void deleteFile() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(getString(R.string.askDelete)).setPositiveButton(getString(R.string.sYes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new DeleteTask(itemSelected.id, getApplicationContext()).execute();
                            }
                        })
                .setNeutralButton(getString(R.string.sCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Starts Home before the default back handling finishes this activity.
     */
    public void onBackPressed() {
        Intent it = new Intent();
        it.setClass(this, Home.class);
        startActivity(it);
        super.onBackPressed();
    }

    /**
     * Scans the path first so the callback receives a content URI for it. The share chooser is
     * then built in that callback, with the URI as EXTRA_STREAM and the title used as subject,
     * extra title and chooser caption.
     */
    public void shareVideo(final String title, String filelocation) {

        MediaScannerConnection.scanFile(this, new String[]{filelocation}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Intent vshareIntent = new Intent(Intent.ACTION_SEND);
                vshareIntent.setType("video/*");
                vshareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                vshareIntent.putExtra(Intent.EXTRA_TITLE, title);
                vshareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // These flags launch the chooser in a new task and clear that task.
                vshareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(Intent.createChooser(vshareIntent, title));
            }
        });
    }

    /**
     * Shows a progress dialog, copies the content URI into the cache as "tmp." plus the extension,
     * and on success points filePath and fileURI at the copy and opens the cutter.
     */
    class CopyFileTask extends AsyncTask<Void, Void, Boolean> {
        Uri uri;
        String destinationFilename;
        String extension;
        private Dialog saveprogress;

        public CopyFileTask(Uri uri, String extension) {
            this.uri = uri;
            this.extension = extension;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            saveprogress = new Dialog(MyVideosActivity.this);
            saveprogress.setContentView(R.layout.dialog_save);
            saveprogress.setTitle(getString(R.string.saveTitle));
            saveprogress.setCanceledOnTouchOutside(false);
            saveprogress.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The name is fixed, so each copy overwrites the last one; extension "mp4" gives
            // "<cache>/tmp.mp4".
            destinationFilename = getCacheDir().getPath() + File.separatorChar + "tmp." + extension;
            // try-with-resources closes the descriptor and both streams even when the copy throws.
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream outputStream = new FileOutputStream(destinationFilename)) {

                FileChannel src = inputStream.getChannel();
                FileChannel dst = outputStream.getChannel();
                // Copies the whole source, from position 0 up to its size, into the destination
                // channel in a single call.
                src.transferTo(0, src.size(), dst);
            } catch (Exception e) {
                // onPostExecute then opens no cutter on a missing or partial copy.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The dialog is dismissed only while it is showing and the activity is not
                // finishing. Errors during dismissal are ignored.
                if (saveprogress != null && saveprogress.isShowing()) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    saveprogress.dismiss();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            }

            // On failure the dialog closes and the user stays on this screen with no message.
            if (result) {
                filePath = destinationFilename;
                Log.e("input file", "" + filePath);
                try {
                    Mp4CutterActivity.fileURI = Uri.fromFile(new File(destinationFilename));
                } catch (Exception e) {
                    try {
                        Mp4CutterActivity.fileURI = Uri.parse(destinationFilename);
                    } catch (Exception e2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyVideosActivity.this, "File error! Please select another file", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                }
                Intent it = new Intent();
                it.setClass(MyVideosActivity.this, Mp4CutterActivity.class);
                startActivity(it);
                MyVideosActivity.this.finish();
            }
            super.onPostExecute(result);
        }
    }
}
