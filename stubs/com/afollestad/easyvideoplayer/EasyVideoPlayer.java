/*
 * Unlike the library's player, this one has no seek bar and no play or pause control, and it never
 * calls onBuffering or onRetry; hideControlsOnPlay only toggles its single Done button.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Stand-in for EasyVideoPlayer: a small player over android.widget.VideoView with a "Done"
 * control. It reports preparing, prepared, started, paused, completion and errors to its
 * callback, a tap on the video as onClickVideoFrame and "Done" as onSubmit.
 */
public class EasyVideoPlayer extends FrameLayout {
    private final VideoView videoView;
    private final Button doneButton;
    private EasyVideoCallback callback;
    private Uri source;
    private boolean autoPlay;
    private boolean loop;
    private boolean hideControlsOnPlay = true;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        doneButton = new Button(context);
        doneButton.setText("Done");
        addView(doneButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        doneButton.setOnClickListener(v -> callback.onSubmit(this, source));
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.onClickVideoFrame(this);
            }
            return true;
        });
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(loop);
            callback.onPrepared(this);
            if (autoPlay) {
                start();
            }
        });
        videoView.setOnCompletionListener(mp -> {
            doneButton.setVisibility(View.VISIBLE);
            callback.onCompletion(this);
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            callback.onError(this, new Exception("Playback error " + what + ", " + extra));
            return true;
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        this.source = source;
        callback.onPreparing(this);
        videoView.setVideoURI(source);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setHideControlsOnPlay(boolean hide) {
        hideControlsOnPlay = hide;
    }

    private void start() {
        videoView.start();
        doneButton.setVisibility(hideControlsOnPlay ? View.GONE : View.VISIBLE);
        callback.onStarted(this);
    }

    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            doneButton.setVisibility(View.VISIBLE);
            callback.onPaused(this);
        }
    }
}
