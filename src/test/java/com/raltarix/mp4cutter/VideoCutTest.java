/*
 * Drives the cutter screen end to end under Robolectric, where nothing decodes video. Each test
 * first registers the clip's 6000 ms length for its exact URI, then builds Mp4CutterActivity and
 * hands its VideoView a prepared shadow MediaPlayer. After that, the seek bars pick a part and
 * save is pressed. The main test reads the written MP4 back with mp4parser, follows the started
 * intents to the cut list and its Play action, and ends in the player. The other tests cover an
 * empty part, cancel and a file that can't be read.
 */
package com.raltarix.mp4cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.raltarix.mp4cutter.myvideos.MovieBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoCutTest {
    /**
     * A copy of the test clip in external storage's Movies folder, made fresh before each test;
     * the unreadable-file test reuses its folder for a name that does not exist.
     */
    private File clip;

    /** Chooses the video as MyVideosActivity does, with the length a device would read from it. */
    @Before
    public void chooseVideo() throws Exception {
        clip = TestScreens.copyMedia("clip.mp4", new File(Environment.getExternalStorageDirectory(), "Movies"));
        MyVideosActivity.filePath = clip.getPath();
        // The cutter takes its video from these static fields, not from an intent, so they must be
        // set before the activity is built.
        Mp4CutterActivity.fileURI = Uri.fromFile(clip);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Mp4CutterActivity.fileURI);
        // Shadows have no decoder, so the length a device would read is registered for this exact
        // data source: 6000 ms for the retriever, and for the player 6000 ms with no preparation
        // delay.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    /** Opens the cutter and prepares its video, as the device's player would. */
    private Mp4CutterActivity openCutter() throws Exception {
        Mp4CutterActivity cutter = Robolectric.buildActivity(Mp4CutterActivity.class).setup().get();
        VideoView video = cutter.findViewById(R.id.videoLoader);
        assertEquals(Mp4CutterActivity.fileURI.toString(), shadowOf(video).getVideoURIString());
        // Robolectric's VideoView never prepares by itself. A shadow MediaPlayer prepared on the
        // same URI therefore picks up the registered 6000 ms and is handed to the cutter's own
        // prepared listener; only after this does the test expect sbEnd's max of 6000.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(cutter, Mp4CutterActivity.fileURI);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return cutter;
    }

    /**
     * Positions are in milliseconds; SeekBar clamps progress to 0..max, so an end past 6000 would
     * quietly become 6000.
     */
    private void choosePart(Mp4CutterActivity cutter, int startMs, int endMs) {
        ((SeekBar) cutter.findViewById(R.id.sbStart)).setProgress(startMs);
        ((SeekBar) cutter.findViewById(R.id.sbEnd)).setProgress(endMs);
        cutter.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void aChosenPartIsCutListedAndPlayed() throws Exception {
        // The clip has a key frame every second: a part that holds one only, and one that starts on one.
        Mp4CutterActivity cutter = null;
        File cut = null;
        // Each pass opens a fresh cutter, because a finished save finishes the activity.
        for (int[] part : new int[][]{{0, 1000}, {3000, 6000}}) {
            cutter = openCutter();
            assertEquals(6000, ((SeekBar) cutter.findViewById(R.id.sbEnd)).getMax());
            choosePart(cutter, part[0], part[1]);
            // The cut is written off the main thread, so the test alternates looper idles and
            // short sleeps until the cutter finishes.
            TestScreens.idleUntil(cutter::isFinishing);

            // The newest output is taken as the greatest path in lexicographic order, so the
            // second pass's file must sort after the first's; position 0 of the list is later
            // expected to be this file.
            cut = Collections.max(Arrays.asList(new File(Mp4CutterActivity.filePathCutted).listFiles()));
            Movie movie = MovieCreator.build(cut.getPath());
            assertEquals(2, movie.getTracks().size());
            for (Track track : movie.getTracks()) {
                double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
                // Every track must last the part's length within 0.1 s, e.g. (6000 - 3000) /
                // 1000.0 = 3.0 s; the handler is the failure message, so the failing track is
                // named.
                assertEquals(track.getHandler(), (part[1] - part[0]) / 1000.0, seconds, 0.1);
                for (Sample sample : track.getSamples()) {
                    // Each sample's stated size must equal the bytes actually readable, which
                    // catches sample data cut short in the written file.
                    assertEquals(sample.getSize(), sample.asByteBuffer().remaining());
                }
            }
        }

        // Only the last cutter's started activity is checked; it must be the list of cut videos.
        Intent next = shadowOf(cutter).getNextStartedActivity();
        assertEquals(CuttedVideosActivity.class.getName(), next.getComponent().getClassName());
        CuttedVideosActivity list = Robolectric.buildActivity(CuttedVideosActivity.class, next).setup().get();
        GridView grid = list.findViewById(R.id.gridGallery);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(cut.getPath(), ((MovieBean) grid.getAdapter().getItem(0)).sdcardPath);

        TestScreens.chooseAction(grid, 0, "Play");
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MyVideoPlayerAfterCut.class.getName(), play.getComponent().getClassName());
        assertEquals(cut.getPath(), MyVideoPlayerAfterCut.filePathAfterCut);

        // The player shows the cut file, and its Done control closes it.
        MyVideoPlayerAfterCut player = Robolectric.buildActivity(MyVideoPlayerAfterCut.class, play).setup().get();
        ViewGroup playerView = player.findViewById(R.id.player);
        // Child 0 of the player view is the stub player's VideoView and child 1 its Done button,
        // whose onSubmit must finish the activity.
        assertEquals(Uri.fromFile(cut).toString(), shadowOf((VideoView) playerView.getChildAt(0)).getVideoURIString());
        playerView.getChildAt(1).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void anEmptyPartAsksForASection() throws Exception {
        Mp4CutterActivity cutter = openCutter();
        // Equal start and end give an empty part, which must only raise a toast.
        choosePart(cutter, 2000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please select section to cut", ShadowToast.getTextOfLatestToast());
        // File.list gives null for a missing folder, so this needs the cut folder to exist and be
        // empty.
        assertEquals(0, new File(Mp4CutterActivity.filePathCutted).list().length);
    }

    @Test
    public void cancelOpensHome() throws Exception {
        Mp4CutterActivity cutter = openCutter();
        cutter.findViewById(R.id.btnCancel).performClick();
        assertEquals(Home.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void aFileThatCannotBeReadSaysSoAndGoesBack() {
        // No metadata is registered for this name, so the cutter cannot read a length from it.
        Mp4CutterActivity.fileURI = Uri.fromFile(new File(clip.getParentFile(), "missing.mp4"));
        MyVideosActivity.filePath = null;
        Mp4CutterActivity cutter = Robolectric.buildActivity(Mp4CutterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("File error! Please select another file", ShadowToast.getTextOfLatestToast());
        assertTrue(cutter.isFinishing());
    }
}
