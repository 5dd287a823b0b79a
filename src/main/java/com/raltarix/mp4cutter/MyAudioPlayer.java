/*
 * Starts playback at once in onCreate with a synchronously prepared MediaPlayer and counts the
 * open in watchCounter for the ad rule. The button pauses and resumes that same player, and
 * onDestroy releases it.
 */
package com.raltarix.mp4cutter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Plays the audio file whose path is the Intent's data, with a play/pause control.
 */
public class MyAudioPlayer extends Activity {

    /**
     * Counted as MyVideoPlayer counts: each open adds one, and leaving shows an ad on even
     * counts.
     */
    public static int watchCounter = 1;

    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The Intent data as text, used as the file path.
        String path = getIntent().getData().toString();
        ((TextView) findViewById(R.id.tvFileName)).setText(new File(path).getName());
        final Button btnPlayPause = findViewById(R.id.btnPlayPause);
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Toast.makeText(this, "File error! Please select another file", Toast.LENGTH_LONG).show();
            // Finishing here skips the counter below, so a failed open is not counted.
            finish();
            return;
        }
        btnPlayPause.setOnClickListener(v -> {
            // The label follows isPlaying, so after playback completes a tap starts it again.
            if (player.isPlaying()) {
                player.pause();
                btnPlayPause.setText("Play");
            } else {
                player.start();
                btnPlayPause.setText("Pause");
            }
        });
        // Starting at 1, the first good open makes 2 and leaving shows an ad; the next makes 3 and
        // shows none.
        watchCounter++;
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only even counts show an interstitial.
        if (watchCounter % 2 == 0) {
            SplashScreen.showInterAds(MyAudioPlayer.this);
        }
        super.onBackPressed();
    }
}
