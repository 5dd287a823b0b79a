/*
 * Lets the user pick a span of the opened audio with two seek bars counted in milliseconds,
 * preview it and save it. SoundFile parses the file once in onCreate, supplies the length that
 * bounds both bars, and later writes the chosen span. A fresh MediaPlayer plays each preview and
 * is polled on the main-thread handler until it reaches the end bar. Saving goes through
 * FileSaveDialog, whose answer returns to saveAs as a Message; saveAs checks the name and span,
 * writes the file, registers it with the media scanner and moves on to ListAudioAfterCut.
 */
package com.raltarix.mp3cutter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltarix.mp3cutter.result.ListAudioAfterCut;
import com.raltarix.mp3cutter.soundfile.SoundFile;
import com.raltarix.mp4cutter.Home;
import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.io.File;

import life.knowledge4.videotrimmer.customdialog.MovieUtils;

/**
 * Edits the audio file whose path is the Intent's data: a start and an end control over its
 * length, Play for the chosen part, and Save, which asks for a name in FileSaveDialog and writes
 * the part into the app's folder.
 */
public class AudioCutterActivity extends Activity {

    /**
     * Parsed once in onCreate; its length bounds both seek bars and its writeFile does the cut.
     */
    private SoundFile soundFile;
    /**
     * The Intent data as text, used directly as a file path by SoundFile and MediaPlayer and as
     * the source of the output's extension.
     */
    private String path;
    private SeekBar sbStart, sbEnd;
    private TextView tvStart, tvEnd;
    private Button btnPlay;
    /**
     * Non-null only while a preview runs; stopPlaying releases it and sets it back to null, and
     * both the toggle and the polling task test for that.
     */
    private MediaPlayer player;
    /**
     * Bound to the main looper so the polling task runs on the UI thread, where the player and
     * seek bars are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cutter);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        path = getIntent().getData().toString();
        try {
            // create throws for names not ending in .mp3 or .wav and for files with no frames or
            // PCM, so any of these ends in the toast and a return to Home.
            soundFile = SoundFile.create(path);
        } catch (Exception e) {
            Toast.makeText(this, "File error! Please select another file", Toast.LENGTH_LONG).show();
            // onBackPressed opens Home and finishes; the return keeps the rest of setup from
            // touching a null soundFile.
            onBackPressed();
            return;
        }
        ((TextView) findViewById(R.id.tvFileName)).setText(new File(path).getName());
        sbStart = findViewById(R.id.sbStart);
        sbEnd = findViewById(R.id.sbEnd);
        tvStart = findViewById(R.id.tvStart);
        tvEnd = findViewById(R.id.tvEnd);
        btnPlay = findViewById(R.id.btnPlay);
        // One listener serves both bars and redraws both labels, so whichever bar moves, both
        // times stay current.
        SeekBar.OnSeekBarChangeListener showTimes = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvStart.setText(ViewUtils.longToTime(sbStart.getProgress()));
                tvEnd.setText(ViewUtils.longToTime(sbEnd.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbStart.setOnSeekBarChangeListener(showTimes);
        sbEnd.setOnSeekBarChangeListener(showTimes);
        // Bar units are milliseconds: a three-minute file gives a max of 180000 on both bars.
        sbStart.setMax((int) soundFile.getDuration());
        sbEnd.setMax((int) soundFile.getDuration());
        // The end starts at the full length, so the default span is the whole file.
        sbEnd.setProgress((int) soundFile.getDuration());

        btnPlay.setOnClickListener(v -> playOrStop());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Stops any running preview before the dialog opens.
            stopPlaying();
            String name = new File(path).getName();
            // SoundFile only accepted names ending in .mp3 or .wav, so a dot exists and the
            // suggestion drops the extension: "song.mp3" gives "song". The Message targets a
            // main-looper Handler whose callback is saveAs, so the dialog's answer arrives on the
            // UI thread.
            new FileSaveDialog(this, getResources(), name.substring(0, name.lastIndexOf('.')),
                    Message.obtain(new Handler(Looper.getMainLooper(), this::saveAs))).show();
        });
    }

    /** Plays the chosen part, from start to end; a second tap stops it. */
    private void playOrStop() {
        // A running player means this tap is Stop.
        if (player != null) {
            stopPlaying();
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            // prepare has finished synchronously, so seeking to the start bar's milliseconds is
            // allowed here.
            player.seekTo(sbStart.getProgress());
            player.start();
            btnPlay.setText("Stop");
            // Checks every 50 ms and stops when playback ends by itself or the position reaches
            // the end bar; with the end at 30000 it stops at the first check at or after 30 s.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // stopPlaying may already have run from a Stop or Save tap, leaving a queued
                    // check with no player; this ends that chain.
                    if (player == null) {
                        return;
                    }
                    if (!player.isPlaying() || player.getCurrentPosition() >= sbEnd.getProgress()) {
                        stopPlaying();
                    } else {
                        handler.postDelayed(this, 50);
                    }
                }
            });
        } catch (Exception e) {
            // Releases a half-built player and restores the button label.
            stopPlaying();
            Toast.makeText(this, "File error! Please select another file", Toast.LENGTH_LONG).show();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        btnPlay.setText("Play");
    }

    /** FileSaveDialog's answer: obj holds the typed name. */
    private boolean saveAs(Message message) {
        // Every path returns true, which tells the Handler the message was handled.
        String name = message.obj.toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter a file name", Toast.LENGTH_LONG).show();
            return true;
        }
        // An end at or before the start leaves nothing to cut.
        if (sbEnd.getProgress() <= sbStart.getProgress()) {
            Toast.makeText(this, "Please select section to cut", Toast.LENGTH_LONG).show();
            return true;
        }
        // The output keeps the source's extension, so MP3 frames go into a .mp3 and a WAV header
        // plus PCM into a .wav.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        File out = new File(MovieUtils.getVideoFolder() + name + "." + extension);
        try {
            // mkdirs' result is not checked; a folder that can't be made surfaces as writeFile's
            // exception.
            out.getParentFile().mkdirs();
            soundFile.writeFile(out, sbStart.getProgress(), sbEnd.getProgress());
        } catch (Exception e) {
            Toast.makeText(this, "File error! Please select another file", Toast.LENGTH_LONG).show();
            return true;
        }
        // Registers the new file with the media scanner so media lists can find it.
        MediaScannerConnection.scanFile(this, new String[]{out.getPath()}, null, null);
        Intent intent = new Intent();
        intent.setClass(this, ListAudioAfterCut.class);
        startActivity(intent);
        // Finishing keeps this editor out of the back stack behind the result list.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases a preview still running when the activity goes away.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Opens Home before finishing, also when onCreate calls this after a bad file.
        Intent intent = new Intent();
        intent.setClass(this, Home.class);
        startActivity(intent);
        super.onBackPressed();
    }
}
