/*
 * Hosts a K4LVideoTrimmer for the video in the static fileURI, reading its duration first through
 * MediaMetadataRetriever, with fallbacks to MyVideosActivity.filePath and MediaPlayer. The trimmer
 * calls back through OnTrimVideoListener: onTrimStarted shows a saving dialog, getResult indexes
 * the output, and cancelAction returns to Home. After a cut, indexFile clears the cache folder,
 * dismisses the dialog and, below Android 10, waits for a media scan before goNext opens
 * CuttedVideosActivity. Output goes to the folder from getDesPath, which is also kept in
 * filePathCutted. A source that cannot be read shows a toast and goes back.
 */
package com.raltarix.mp4cutter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.customdialog.MovieUtils;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class Mp4CutterActivity extends Activity implements OnTrimVideoListener {

    final String TAG = Mp4CutterActivity.class.getSimpleName();
    /**
     * Must be set before this activity starts, because onCreate reads it for the metadata, the
     * trimmer and the player fallback.
     */
    public static Uri fileURI;
    /**
     * Holds the destination folder, not the path of a specific output file.
     */
    public static String filePathCutted;
    private Dialog saveprogress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutter);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        K4LVideoTrimmer mVideoTrim = findViewById(R.id.videoTimeLine);

        int durationInt;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {

            // The content URI is tried first, and the stored file path is the second choice.
            retriever.setDataSource(this, fileURI);

        } catch (Exception ex) {
            try {
                retriever.setDataSource(MyVideosActivity.filePath);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(Mp4CutterActivity.this, "File error! Please select another file", Toast.LENGTH_LONG).show();
                    }
                });
                // The retriever is released here because this try block has no finally, and the
                // method returns before the trimmer is configured.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                onBackPressed();
                return;
            }
        }

        try {
            // The cast applies to the parsed milliseconds before the integer division. For
            // example, "65432" gives 65, which becomes 1065 below. A null metadata value throws
            // and falls through to MediaPlayer.
            durationInt = (int) Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            durationInt += 1000;

        } catch (Exception e) {
            try {

                // MediaPlayer.create returns null when it cannot open the URI, so getDuration then
                // throws into the error branch.
                MediaPlayer mediaPlayer = MediaPlayer.create(this, fileURI);


                durationInt = mediaPlayer.getDuration() / 1000;
                mediaPlayer.release();

                durationInt += 1000;

            } catch (Exception ex) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Mp4CutterActivity.this, "File error! Please select another file", Toast.LENGTH_LONG).show();
                    }
                });

                onBackPressed();
                return;
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        // Used only for the log line below.
        File f = new File(fileURI.getPath());

        mVideoTrim.setOnTrimVideoListener(this);

        mVideoTrim.setVideoURI(fileURI);

        mVideoTrim.setMaxDuration(durationInt);

        Log.d(TAG, "Edited file save name: " + f.getAbsolutePath());

        String desPath = getDesPath();
        mVideoTrim.setDestinationPath(desPath);

        // Recorded statically so that other screens can read the output folder.
        filePathCutted = desPath;
    }


    @Override
    public void onTrimStarted() {
        // The dialog is built on the UI thread, and indexFile later dismisses it through the
        // saveprogress field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveprogress = new Dialog(Mp4CutterActivity.this);
                saveprogress.setContentView(R.layout.dialog_save);
                saveprogress.setTitle(getString(R.string.saveTitle));
                saveprogress.setCanceledOnTouchOutside(false);
                saveprogress.show();
            }
        });
    }


    @Override
    public void getResult(final Uri extra) {
        // A null result means no output file was produced, so the user is asked to choose a
        // section.
        if (extra == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(Mp4CutterActivity.this, "Please select section to cut", Toast.LENGTH_LONG).show();
                }
            });
        } else {

            indexFile(extra.getPath());
        }

    }


    @Override
    public void cancelAction() {
        Intent intent = new Intent();
        intent.setClass(this, Home.class);
        startActivity(intent);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Home is started before the ad is shown and this activity is finished.
                SplashScreen.showInterAds(Mp4CutterActivity.this);
            }
        });
        this.finish();
    }


    @Override
    public void onError(final String message) {

    }


    private Locale getLocale() {
        Configuration config = getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getSystemLocale(config) : getSystemLocaleLegacy(config);
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * Returns the first entry of the configured locale list, which is the highest-priority locale.
     */
    @TargetApi (Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales()
                .get(0);
    }

    /**
     * Clears the cache folder first, then dismisses the saving dialog only if it is showing and
     * the activity is not finishing.
     */
    private void indexFile(final String path) {

        MovieUtils.deleteFilesInFolder(getCacheDir().getPath());

        try {

            if (saveprogress != null && saveprogress.isShowing() && !isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            saveprogress.dismiss();
                        } catch (Exception v) {

                        }


                    }
                });
            }
        } catch (Exception e) {

        }


        // Below Android 10 the output is scanned into MediaStore before CuttedVideosActivity runs
        // its query. On Android 10+ the output is in the app-specific folder, so goNext runs
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri)
                {


                    goNext();
                }
            });

        } else {


            goNext();

        }


    }

    /**
     * Resets MyVideoPlayerAfterCut.watchCounterAfterCut to 1, opens the cut-videos list, shows an
     * interstitial and finishes this screen.
     */
    void goNext() {

        Intent intent = new Intent();

        intent.setClass(this, CuttedVideosActivity.class);

        startActivity(intent);

        MyVideoPlayerAfterCut.watchCounterAfterCut = 1;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashScreen.showInterAds(Mp4CutterActivity.this);

            }
        });
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(this, Home.class);
        startActivity(intent);

        SplashScreen.showInterAds(Mp4CutterActivity.this);

        super.onBackPressed();
    }

    /**
     * On Android 10+ it returns the app-specific Movies directory with a trailing separator.
     * Otherwise it returns MovieUtils' video folder, which mkdir creates as a single level if it
     * is missing.
     */
    String getDesPath() {
        String path;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath() + File.separator;

        } else {

            File editVideoFolder = new File(MovieUtils.getVideoFolder());

            if (!editVideoFolder.exists()) {
                editVideoFolder.mkdir();
            }

            path = MovieUtils.getVideoFolder();

        }

        return path;
    }

}
