/*
 * Robolectric tests of the grid screens that list videos and audio from the media store, plus the
 * audio player. A content provider under the media authority serves rows set before each screen
 * opens. open waits until the grid holds the expected count, and choose picks an action on the
 * grid's first item. The tests check filtering by extension and folder, newest-first order, search
 * and the screen each action starts. They also check deletion through the content resolver, the
 * empty view, the copy made on Android 10 and the selector's loading thread.
 */
package com.raltarix.mp4cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.raltarix.mp3cutter.AudioCutterActivity;
import com.raltarix.mp3cutter.FileSelector;
import com.raltarix.mp3cutter.result.ListAudioAfterCut;
import com.raltarix.mp3cutter.result.ListAudioAfterCutFromHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Each row is an id and a file path. Video screens keep .mp4 paths in any case, and the
     * results screens keep only those under MP4VideoCutter; audio works the same way with .mp3 and
     * .wav.
     */
    private static final Object[][] VIDEO_ROWS = {{1L, "/sdcard/Movies/a.mp4"}, {2L, "/sdcard/Movies/b.avi"},
            {3L, "/sdcard/MP4VideoCutter/c.mp4"}, {4L, "/sdcard/Movies/D.MP4"}, {5L, "/sdcard/MP4VideoCutter/e.mp4"}};
    private static final Object[][] AUDIO_ROWS = {{1L, "/sdcard/Music/a.mp3"}, {2L, "/sdcard/Music/b.ogg"},
            {3L, "/sdcard/MP4VideoCutter/c.wav"}, {4L, "/sdcard/Music/D.MP3"}, {5L, "/sdcard/MP4VideoCutter/e.mp3"}};

    @Before
    public void registerMediaStore() {
        // Rows, deletions and the content served for opening are static in the provider, so they
        // are reset before each test.
        Robolectric.setupContentProvider(TestScreens.MediaStoreRows.class, "media");
        TestScreens.MediaStoreRows.deleted.clear();
        TestScreens.MediaStoreRows.content = null;
    }

    /** Opens the screen over the media store's rows and waits until its grid holds count items. */
    private <T extends Activity> T open(Class<T> screen, Uri store, Object[][] rows, int count) throws Exception {
        if (store == VIDEOS) {
            TestScreens.MediaStoreRows.videos = rows;
        } else {
            TestScreens.MediaStoreRows.audio = rows;
        }
        T activity = Robolectric.buildActivity(screen).setup().get();
        GridView grid = activity.findViewById(R.id.gridGallery);
        // The grid fills asynchronously, so the looper runs until the count is reached rather than
        // the count being checked right after setup.
        TestScreens.idleUntil(() -> grid.getAdapter().getCount() == count);
        return activity;
    }

    private static List<String> shown(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridGallery);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Reads each item's name by having the adapter build its view.
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private static Intent choose(Activity activity, String action) {
        TestScreens.chooseAction(activity.findViewById(R.id.gridGallery), 0, action);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The text is cleared after the check, so later choose calls act on the unfiltered first item.
     */
    private static void search(Activity activity, String text, String... expected) {
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
        assertEquals(List.of(expected), shown(activity));
        ((EditText) activity.findViewById(R.id.etSearch)).setText("");
    }

    /** Delete on the first item: Cancel keeps it, Yes deletes its row through the content resolver. */
    private void deleteFirst(Activity activity, Uri store, long id) throws Exception {
        // Cancel is the neutral button: the count stays and nothing is deleted. Yes is the
        // positive button: one item leaves the grid, and exactly one URI, the store URI with the
        // item's id appended, reaches the provider's delete.
        GridView grid = activity.findViewById(R.id.gridGallery);
        int count = grid.getAdapter().getCount();
        choose(activity, "Delete");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, grid.getAdapter().getCount());
        assertTrue(TestScreens.MediaStoreRows.deleted.isEmpty());

        choose(activity, "Delete");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScreens.idleUntil(() -> grid.getAdapter().getCount() == count - 1);
        assertEquals(List.of(ContentUris.withAppendedId(store, id)), TestScreens.MediaStoreRows.deleted);
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void assertStorePage(Intent intent) {
        assertEquals("market://details?id=com.raltarix.mp4cutter", intent.getDataString());
    }

    @Test
    public void myVideosListsMp4sSearchesCutsAndDeletes() throws Exception {
        MyVideosActivity videos = open(MyVideosActivity.class, VIDEOS, VIDEO_ROWS, 4);
        // Rows come highest id first. b.avi is left out, and D.MP4 matches in upper case.
        assertEquals(List.of("e.mp4", "D.MP4", "c.mp4", "a.mp4"), shown(videos));
        search(videos, "d", "D.MP4");
        assertOpens(Mp4CutterActivity.class, choose(videos, "Cut It"));
        assertEquals("[Cut It, Share, Delete]", TestScreens.actionTitles());
        // The search was cleared, so the first item is e.mp4, and its path becomes the cutter's
        // file URI.
        assertEquals(Uri.fromFile(new java.io.File("/sdcard/MP4VideoCutter/e.mp4")), Mp4CutterActivity.fileURI);
        assertTrue(videos.isFinishing());

        // e.mp4 leads the list, hence id 5.
        deleteFirst(open(MyVideosActivity.class, VIDEOS, VIDEO_ROWS, 4), VIDEOS, 5);
    }

    @Test
    public void cutVideosFromHomeListsResultsPlaysRatesAndDeletes() throws Exception {
        // Only the two files in MP4VideoCutter count as cut results.
        CuttedVideosActivityFromHome videos = open(CuttedVideosActivityFromHome.class, VIDEOS, VIDEO_ROWS, 2);
        assertEquals(List.of("e.mp4", "c.mp4"), shown(videos));
        assertOpens(MyVideoPlayer.class, choose(videos, "Play"));
        assertEquals("[Play, Share, Rate, Delete]", TestScreens.actionTitles());
        assertEquals("/sdcard/MP4VideoCutter/e.mp4", MyVideoPlayer.filePath);
        assertStorePage(choose(videos, "Rate"));
        deleteFirst(videos, VIDEOS, 5);
    }

    @Test
    public void fileSelectorListsMp3AndWavSearchesSelectsAndDeletes() throws Exception {
        FileSelector selector = open(FileSelector.class, AUDIO, AUDIO_ROWS, 4);
        assertEquals(List.of("e.mp3", "D.MP3", "c.wav", "a.mp3"), shown(selector));
        // Search ignores case on the extension too, so .WAV finds c.wav.
        search(selector, ".WAV", "c.wav");
        Intent edit = choose(selector, "Select");
        assertEquals("[Select, Delete]", TestScreens.actionTitles());
        assertOpens(AudioCutterActivity.class, edit);
        // The editor gets the chosen file's path as the intent data, the same form AudioCutTest
        // builds.
        assertEquals("/sdcard/MP4VideoCutter/e.mp3", edit.getDataString());
        assertTrue(selector.isFinishing());

        deleteFirst(open(FileSelector.class, AUDIO, AUDIO_ROWS, 4), AUDIO, 5);
    }

    @Test
    public void audioResultListsPlayRateAndDelete() throws Exception {
        for (Class<? extends Activity> screen : List.of(ListAudioAfterCutFromHome.class, ListAudioAfterCut.class)) {
            // deleteFirst expects a single deleted entry, so the list is cleared between the two
            // screens.
            TestScreens.MediaStoreRows.deleted.clear();
            Activity list = open(screen, AUDIO, AUDIO_ROWS, 2);
            assertEquals(List.of("e.mp3", "c.wav"), shown(list));
            Intent play = choose(list, "Play");
            assertEquals("[Share, Play, Rate, Delete]", TestScreens.actionTitles());
            assertOpens(MyAudioPlayer.class, play);
            assertEquals("/sdcard/MP4VideoCutter/e.mp3", play.getDataString());
            assertStorePage(choose(list, "Rate"));
            deleteFirst(list, AUDIO, 5);
        }
    }

    @Test
    public void myAudioPlayerPlaysTheFileItIsGiven() {
        String path = "/sdcard/MP4VideoCutter/e.mp3";
        // A 2000 ms file with no preparation delay, so the player can start playing on creation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MyAudioPlayer player = Robolectric.buildActivity(MyAudioPlayer.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(path))).setup().get();
        assertTrue(player.player.isPlaying());
        player.findViewById(R.id.btnPlayPause).performClick();
        // The same control pauses playback.
        assertTrue(!player.player.isPlaying());
    }

    @Test
    public void anEmptyStoreShowsTheNoMediaView() throws Exception {
        Object[][] none = {};
        for (Class<? extends Activity> screen : List.of(MyVideosActivity.class, CuttedVideosActivityFromHome.class)) {
            // With no rows, each list shows its empty view; the view's id differs between video
            // and audio screens.
            Activity list = open(screen, VIDEOS, none, 0);
            TestScreens.idleUntil(() -> list.findViewById(R.id.llNomedia).isShown());
        }
        for (Class<? extends Activity> screen : List.of(FileSelector.class, ListAudioAfterCutFromHome.class, ListAudioAfterCut.class)) {
            Activity list = open(screen, AUDIO, none, 0);
            TestScreens.idleUntil(() -> list.findViewById(R.id.imgNoMedia).isShown());
        }
    }

    @Test
    public void onAndroid10OnlyAWholeCopyOfTheContentOpens() throws Exception {
        // SDK_INT is set to Android 10 and AsyncTasks run inline, so the copy made for opening
        // happens within the click.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File song = TestScreens.copyMedia("song.mp3", new File(Environment.getExternalStorageDirectory(), "Music"));
        TestScreens.MediaStoreRows.content = song;
        ListAudioAfterCut audio = open(ListAudioAfterCut.class, AUDIO, AUDIO_ROWS, 2);
        Intent play = choose(audio, "Play");
        assertOpens(MyAudioPlayer.class, play);
        // The started intent points at a copy of the served content, checked by equal length.
        assertEquals(song.length(), new File(play.getDataString()).length());

        // The media store then can't open the content: neither the last copy nor a missing one opens.
        TestScreens.MediaStoreRows.content = null;
        assertNull(choose(audio, "Play"));
        MyVideosActivity videos = open(MyVideosActivity.class, VIDEOS, VIDEO_ROWS, 4);
        assertNull(choose(videos, "Cut It"));
        // Cut It starts nothing either, and the video list stays open.
        assertFalse(videos.isFinishing());
    }

    @Test
    public void theFileSelectorsThreadEndsOnceTheListIsLoaded() throws Exception {
        // Threads alive before opening are recorded. Any new thread of a class nested in
        // FileSelector must end within 5 seconds once the list is full.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        open(FileSelector.class, AUDIO, AUDIO_ROWS, 4);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getClass().getEnclosingClass() == FileSelector.class) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
