/*
 * Lists the device's supported audio files from MediaStore in a searchable grid and lets the user
 * open one in the cutter or delete it. init loads the list into the adapter. A grid tap records
 * the tapped item in itemSelected and shows a quick-action menu, and the menu's choices read that
 * shared field. Selecting starts AudioCutterActivity directly with the file path, or on Android 10
 * first copies the file to the cache through CopyFileTask. Deleting runs DeleteTask after a
 * confirmation, and a permission prompt that DeleteTask raises comes back through
 * onActivityResult, which retries the delete.
 */
package com.raltarix.mp3cutter;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltarix.mp3cutter.soundfile.AudioBean;
import com.raltarix.mp3cutter.soundfile.SelectAudioAdapter;
import com.raltarix.mp3cutter.soundfile.SoundFile;
import com.raltarix.mp4cutter.AdsRequestCreator;
import com.raltarix.mp4cutter.Home;
import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.SplashScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class FileSelector extends Activity{

    /**
     * Action ids passed to QuickAction and compared in its click listener; REQUEST_DELETE is the
     * request code for the system delete prompt and is checked in onActivityResult.
     */
    private static final int ID_PLAY = 1;
    private static final int ID_SHARE = 2;
    private static final int ID_SELECT = 3;
    private static final int ID_DELETE = 4;
    private static final int REQUEST_DELETE = 200;

    /**
     * Item last tapped in the grid; every menu action, the retried delete and DeleteTask's list
     * update all act on it.
     */
    private AudioBean itemSelected;
    private Handler handler;
    private AdView mAdView;
    EditText mEtSearch;
    private GridView gridGallery;
    private SelectAudioAdapter adapter;
    private ImageView imgNoMedia;

    /**
     * Full unfiltered list from MediaStore; after a successful delete the adapter is rebuilt from
     * it.
     */
    private ArrayList<AudioBean> listAllMyMVs = new ArrayList<AudioBean>();
    private QuickAction mQuickAction;
    AdRequest request;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_select);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();

        mAdView = findViewById(R.id.adView);

        // Uses the non-personalized ad request when the splash screen set isNonePA, otherwise a
        // default request.
        if (SplashScreen.isNonePA){
            request=AdsRequestCreator.createNPA_Request();
        }else{
            request = new AdRequest.Builder()
                    .build();
        }
        mAdView.loadAd(request);

        ActionItem selectItem = new ActionItem(ID_SELECT, "Select",ContextCompat.getDrawable(this, android.R.drawable.ic_input_get));
        ActionItem deleteItem = new ActionItem(ID_DELETE, "Delete",ContextCompat.getDrawable(this, android.R.drawable.ic_menu_delete));

        mQuickAction = new QuickAction(this);
        mQuickAction.addActionItem(selectItem);
        mQuickAction.addActionItem(deleteItem);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_PLAY) {
                    try {
                        MediaScannerConnection.scanFile(FileSelector.this,	new String[]{itemSelected.sdcardPath}, null,new MediaScannerConnection.OnScanCompletedListener() {

                            public void onScanCompleted(String path, Uri uri){

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.setDataAndType(uri, "audio/*");

                                startActivity(Intent.createChooser(intent, "Open Audio"));
                            }
                        });

                    } catch (Exception e) {
                        runOnUiThread(new Runnable(){
                            public void run() {
                                Toast.makeText(getApplicationContext(),"Not found application to play",Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                } else if (actionId == ID_SELECT) {
                    // On Android 10 the file is copied to the cache first and edited from there
                    if (Build.VERSION.SDK_INT==Build.VERSION_CODES.Q){
                        String path = itemSelected.sdcardPath;
                        // Takes the text after the last dot as the extension, e.g.
                        // "/storage/Music/song.mp3" gives "mp3" and the copy becomes tmp.mp3 in
                        // the cache; a path with no dot yields the whole path.
                        String extension = path.substring(path.lastIndexOf(".")+1, path.length());
                        new CopyFileTask(itemSelected.uri,extension).execute();
                    }else{
                        try {
                            // Other versions pass the raw file path as the intent data for the
                            // editor to open.
                            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(itemSelected.sdcardPath));
                            intent.setClass(FileSelector.this,
                                    AudioCutterActivity.class);
                            startActivity(intent);
                        } catch (final Exception e) {
                            Log.e("Mp4Cutter", "Couldn't start editor");
                        }
                    }
                    // The selector closes right after the editor is started or the copy task is
                    // launched, in both branches.
                    FileSelector.this.finish();
                }
                else if (actionId == ID_DELETE) {
                    deleteFile() ;
                }
            }
        });

        mEtSearch = findViewById(R.id.etSearch);
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-filters the adapter with the trimmed text.
                adapter.searchFilter(s.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void init() {
        handler = new Handler();
        gridGallery = findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);

        adapter =new SelectAudioAdapter(getApplicationContext());
        gridGallery.setOnItemClickListener(mItemClickListener);
        gridGallery.setAdapter(adapter);

        imgNoMedia = findViewById(R.id.imgNoMedia);

        // The Handler was created in init on the UI thread, so the posted Runnable, including the
        // MediaStore query and the adapter update, runs on the UI thread. The new thread only runs
        // its own Looper until that Runnable quits it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listAllMyMVs = getAllMySounds();
                        adapter.addAll(listAllMyMVs);
                        checkImageStatus();

                        // An empty result shows a toast in addition to the no-media image set by
                        // checkImageStatus.
                        if(listAllMyMVs==null||listAllMyMVs.size()<=0)
                        {
                            Toast.makeText(getApplicationContext(), "You don't have any file", Toast.LENGTH_LONG).show();
                        }
                        // Ends the thread's loop below once the list is loaded.
                        looper.quit();
                    }
                });
                Looper.loop();
            };
        };
        thread.start();
    }

    /**
     * Shows the placeholder image only while the adapter has no items; called once loading has
     * filled the adapter.
     */
    private void checkImageStatus() {
        if (adapter.isEmpty()) {
            imgNoMedia.setVisibility(View.VISIBLE);
        } else {
            imgNoMedia.setVisibility(View.GONE);
        }
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // The menu only reports a choice on a later tap, and itemSelected is set by then.
            mQuickAction.show(v);
            itemSelected = adapter.getItem(position);
        }
    };

    /**
     * Queries the path and _ID of every external audio entry in ascending _ID order, builds an
     * AudioBean with a content Uri made from the _ID and the file name as display name, and keeps
     * only the entries SoundFile.isFilenameSupported accepts. The list is reversed at the end, so
     * the largest _ID comes first. An exception stops the loop, and the entries collected so far
     * are returned.
     */
    private ArrayList<AudioBean> getAllMySounds() {
        ArrayList<AudioBean> audios = new ArrayList<AudioBean>();

        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] columns = {MediaStore.Audio.AudioColumns.DATA,MediaStore.Audio.AudioColumns._ID};
        final String orderBy = MediaStore.Audio.AudioColumns._ID;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, columns, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    AudioBean audio = new AudioBean();
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    audio.id = cursor.getString(idIndex);
                    audio.sdcardPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    audio.uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,cursor.getLong(idIndex));
                    File file = new File(audio.sdcardPath);
                    audio.displayName = file.getName();
                    if (SoundFile.isFilenameSupported(audio.sdcardPath))
                        audios.add(audio);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If the query returned null, close throws and the empty catch absorbs it.
                cursor.close();
            } catch (Exception e) {
            }
        }
        Collections.reverse(audios);
        return audios;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user approved the system prompt that DeleteTask raised, so the delete is retried for
        // the same item. itemSelected must not have changed in between.
        if (resultCode == Activity.RESULT_OK && requestCode==REQUEST_DELETE){
            new DeleteTask(Long.parseLong(itemSelected.id),getApplicationContext()).execute();
        }
    }

    /**
     * Asks for confirmation; only "Yes" starts DeleteTask for itemSelected's _ID, and
     * setCancelable(false) keeps back or an outside tap from dismissing the dialog.
     */
    private void deleteFile() {
        new AlertDialog.Builder(this)
                .setTitle(net.londatiga.android.R.string.app_name)
                .setMessage(getString(R.string.askDelete))
                .setPositiveButton(getString(R.string.sYes), new DialogInterface.OnClickListener() {
                    @SuppressLint({ "NewApi", "InlinedApi" })
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteTask(Long.parseLong(itemSelected.id),getApplicationContext()).execute();
                    }
                })
                .setNeutralButton(getString(R.string.sCancel),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @SuppressLint("NewApi")
	@Override
    public void onBackPressed() {
        // Back opens Home explicitly before the default handling finishes this activity.
        Intent in=new Intent();
        in.setClass(FileSelector.this, Home.class);
        startActivity(in);
        super.onBackPressed();
    }

    /**
     * Deletes one MediaStore audio row by _ID on a background thread and reports success as its
     * result.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        long id;
        Context context;

        @Override
        protected void onPostExecute (Boolean result){
            // On success removes itemSelected, not a row looked up by id, from the full list, then
            // clears and refills the adapter from that list.
            if (result){
                listAllMyMVs.remove(itemSelected);
                adapter.clear();
                adapter.addAll(listAllMyMVs);
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }

        public DeleteTask(long id,Context context){
            this.id=id;
            this.context=context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                // The returned row count is not examined, so any delete call that does not throw
                // counts as success.
                context.getContentResolver().delete(uri, null,null);
                return true;
            }catch ( SecurityException e ){
                // Seek confirmation from the user
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        e instanceof RecoverableSecurityException) {

                    // The exception's action intent is launched as the system confirmation prompt.
                    // The task still returns false, and the actual delete happens when
                    // onActivityResult sees REQUEST_DELETE with RESULT_OK.
                    RecoverableSecurityException exception = (RecoverableSecurityException) e;
                    try {
                        FileSelector.this.startIntentSenderForResult(exception.getUserAction().getActionIntent().getIntentSender(),REQUEST_DELETE,null,0,0,0,null);
                    }catch ( Exception ex ){
                        Log.e("xxxxx",ex.getMessage()+"");
                    }
                }
                return false;
            }
        }


    }


    /**
     * Copies the selected audio into the cache directory and opens it in the editor.
     */
    class CopyFileTask extends AsyncTask<Void, Void, Boolean> {
        Uri uri;
        String destinationFilename;
        String extension;


        public CopyFileTask(Uri uri, String extension) {
            this.uri=uri;
            this.extension=extension;
        }

        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The destination name depends only on the extension, so each copy overwrites the
            // previous tmp file with the same extension.
            destinationFilename=FileSelector.this.getCacheDir().getPath()+ File.separatorChar+"tmp."+extension;

            // Try-with-resources closes output, input and the descriptor in that order. Any
            // failure, including a null descriptor, makes the task return false, and then no
            // editor opens.
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri,"r");
                 FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream output = new FileOutputStream(destinationFilename)) {
                FileChannel inC = input.getChannel();
                FileChannel outC = output.getChannel();
                // Copies inC.size() bytes starting at position 0 in a single transferTo call.
                inC.transferTo(0, inC.size(), outC);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                // The editor receives the cache path as a plain parsed Uri, the same form used on
                // other versions.
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(destinationFilename));
                intent.setClass(FileSelector.this, AudioCutterActivity.class);
                startActivity(intent);
            }
            super.onPostExecute(result);
        }
    }
}
