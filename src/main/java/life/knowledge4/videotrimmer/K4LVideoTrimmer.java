/*
 * Lets the user pick part of a video with two seek bars and writes that part to a new MP4 file.
 * Both bars count milliseconds once the player is prepared. They share one change listener, which
 * keeps the part within the longest allowed length and shows both times. Save reads the bars on
 * the UI thread, cuts on a new thread with mp4parser, and posts onTrimStarted and then getResult
 * or onError to the listener on the main thread. The listener, video URI and destination folder
 * must be set before Save or Cancel is pressed.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.interfaces.ISaveVideo;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Shows a video with a start and an end control over its length. Save cuts the chosen part into a
 * new .mp4 in the destination folder, off the UI thread, and reports it to the listener.
 */
public class K4LVideoTrimmer extends FrameLayout implements ISaveVideo {
    private final VideoView videoView;
    private final SeekBar sbStart;
    private final SeekBar sbEnd;
    private final TextView tvTimes;
    private OnTrimVideoListener listener;
    private Uri videoUri;
    private String destinationPath;
    /**
     * Longest part in milliseconds. The difference of two int progress values can never exceed the
     * default, so without setMaxDuration the bars move freely.
     */
    private long maxDurationMs = Long.MAX_VALUE;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_trimmer, this);
        videoView = findViewById(R.id.videoLoader);
        sbStart = findViewById(R.id.sbStart);
        sbEnd = findViewById(R.id.sbEnd);
        tvTimes = findViewById(R.id.tvTimes);
        SeekBar.OnSeekBarChangeListener keepWithinMax = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The part never grows past the longest one allowed: the other end follows.
                if (sbEnd.getProgress() - sbStart.getProgress() > maxDurationMs) {
                    // The bar that moved stays put and the other one is dragged. With a 10 000 ms
                    // limit, moving the start to 2000 while the end is at 15 000 sets the end to
                    // 12 000. Moving the end to 20 000 with the start at 5000 sets the start to 10
                    // 000. That setProgress call runs this listener again for the other bar, where
                    // the span now equals the limit, so nothing more moves.
                    if (seekBar == sbStart) {
                        sbEnd.setProgress((int) (progress + maxDurationMs));
                    } else {
                        sbStart.setProgress((int) (progress - maxDurationMs));
                    }
                }
                tvTimes.setText(ViewUtils.longToTime(sbStart.getProgress()) + " - " + ViewUtils.longToTime(sbEnd.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbStart.setOnSeekBarChangeListener(keepWithinMax);
        sbEnd.setOnSeekBarChangeListener(keepWithinMax);
        // Both maxima are set to the player's duration, so progress is in milliseconds. The end
        // starts at the limit or the full length, whichever is shorter.
        videoView.setOnPreparedListener(mp -> {
            int duration = mp.getDuration();
            sbStart.setMax(duration);
            sbEnd.setMax(duration);
            sbEnd.setProgress((int) Math.min(duration, maxDurationMs));
        });
        findViewById(R.id.btnCancel).setOnClickListener(v -> listener.cancelAction());
        // The folder and the name are joined with no separator, so destinationPath must end with
        // one, as MovieUtils.getVideoFolder's result does.
        findViewById(R.id.btnSave).setOnClickListener(
                v -> doSave(destinationPath + "MP4Cutter_" + System.currentTimeMillis() + ".mp4"));
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
        videoView.setVideoURI(videoUri);
    }

    public void setMaxDuration(int seconds) {
        // The multiplication is done as a long, so 30 s gives 30 000 ms. Only the prepared handler
        // applies it to the end bar, so it must be set before the video is prepared to limit the
        // first part.
        maxDurationMs = seconds * 1000L;
    }

    public void setDestinationPath(String folder) {
        destinationPath = folder;
    }

    /** Cuts the chosen part into path; an empty part gives getResult(null). */
    @Override
    public void doSave(final String path) {
        // Both values are read here on the UI thread before the worker starts, so moving the bars
        // later doesn't change the cut.
        final long startMs = sbStart.getProgress();
        final long endMs = sbEnd.getProgress();
        // A part of zero or negative length gives a null result, with no onTrimStarted and no
        // thread.
        if (endMs <= startMs) {
            listener.getResult(null);
            return;
        }
        listener.onTrimStarted();
        // Callbacks go through a main-looper handler, so the listener runs on the UI thread
        // whether the cut succeeds or fails.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Milliseconds become seconds, so 2500 ms is 2.5. Any exception, I/O included,
                // reaches onError with its message.
                cut(videoUri.getPath(), path, startMs / 1000.0, endMs / 1000.0);
                mainHandler.post(() -> listener.getResult(Uri.fromFile(new File(path))));
            } catch (Exception e) {
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        }).start();
    }

    /**
     * Keeps the samples from start to end of each track. The start moves back to the video's key
     * frame before it, so that the part can be decoded from its first frame.
     */
    private static void cut(String source, String destination, double start, double end) throws IOException {
        Movie movie = MovieCreator.build(source);
        // The tracks are copied out and the movie is emptied, so only the cropped tracks added
        // below are written.
        List<Track> tracks = new ArrayList<>(movie.getTracks());
        movie.setTracks(new ArrayList<>());
        for (Track track : tracks) {
            // Sync sample numbers are 1-based, hence the walk from 1. The loop stops at the first
            // sample that starts after start and keeps the time of the last key sample it met.
            // With timescale 1000, 500-tick samples and key samples 1 and 5 (times 0 and 2.0), a
            // start of 2.3 becomes 2.0. Each track with key samples moves start again from the
            // value already moved.
            long[] syncSamples = track.getSyncSamples();
            if (syncSamples != null && syncSamples.length > 0) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                long ticks = 0;
                int next = 0;
                double keyFrameTime = 0;
                for (int sample = 1; sample <= durations.length && ticks / timescale <= start; sample++) {
                    if (next < syncSamples.length && syncSamples[next] == sample) {
                        keyFrameTime = ticks / timescale;
                        next++;
                    }
                    ticks += durations[sample - 1];
                }
                start = keyFrameTime;
            }
        }
        // For each track, from is the first sample starting at or after start, and to is the first
        // starting at or after end, or the sample count if none does. With 0.5 s samples, start
        // 2.0 and end 4.0 give samples 4 up to, but not including, 8.
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            long ticks = 0;
            long from = -1;
            long to = durations.length;
            for (int sample = 0; sample < durations.length; sample++) {
                if (from < 0 && ticks / timescale >= start) {
                    from = sample;
                }
                if (ticks / timescale >= end) {
                    to = sample;
                    break;
                }
                ticks += durations[sample];
            }
            // A track with no sample in the range is left out.
            if (from >= 0 && from < to) {
                movie.addTrack(new CroppedTrack(track, from, to));
            }
        }
        DefaultMp4Builder builder = new DefaultMp4Builder();
        // Its default fragmenter gives no chunk to a track with a single key frame.
        builder.setFragmenter(new DefaultFragmenterImpl(2));
        Container container = builder.build(movie);
        try (FileOutputStream out = new FileOutputStream(destination)) {
            container.writeContainer(out.getChannel());
        }
        // The source tracks are closed only after writing, because the cropped tracks read their
        // samples from them while the container is written.
        for (Track track : tracks) {
            track.close();
        }
    }
}
