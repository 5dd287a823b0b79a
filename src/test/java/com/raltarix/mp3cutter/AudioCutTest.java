/*
 * Robolectric tests of the audio editor's cut-and-save flow. cut copies a test file under Music
 * and opens AudioCutterActivity with an ACTION_EDIT intent on its path. It then selects 0 to 2000
 * ms, presses Save, types a name in the save dialog, presses the given button and drains the main
 * looper. The tests read the written file from MovieUtils' folder and check that the result list
 * opened. They also cover empty names, cancel, supported names and unreadable files.
 */
package com.raltarix.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.raltarix.mp3cutter.result.ListAudioAfterCut;
import com.raltarix.mp3cutter.soundfile.SoundFile;
import com.raltarix.mp4cutter.R;
import com.raltarix.mp4cutter.TestScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import life.knowledge4.videotrimmer.customdialog.MovieUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioCutTest {

    /** Opens the editor as FileSelector does, chooses 0 s to 2 s, presses Save and answers the name dialog. */
    private AudioCutterActivity cut(String media, String name, int button) throws Exception {
        File file = TestScreens.copyMedia(media, new File(Environment.getExternalStorageDirectory(), "Music"));
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()));
        AudioCutterActivity editor = Robolectric.buildActivity(AudioCutterActivity.class, intent).setup().get();
        ((SeekBar) editor.findViewById(R.id.sbStart)).setProgress(0);
        ((SeekBar) editor.findViewById(R.id.sbEnd)).setProgress(2000);
        editor.findViewById(R.id.btnSave).performClick();
        FileSaveDialog dialog = (FileSaveDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        dialog.findViewById(button).performClick();
        // Runs what the save posted to the main thread before the assertions look at its output.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private void assertListOpened(AudioCutterActivity editor) {
        assertEquals(ListAudioAfterCut.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anMp3PartKeepsWholeFramesOfTheChosenTime() throws Exception {
        AudioCutterActivity editor = cut("song.mp3", "part", R.id.save);
        byte[] data = Files.readAllBytes(new File(MovieUtils.getVideoFolder() + "part.mp3").toPath());
        int frames = 0;
        // Walks the file frame by frame: frames counts each header found, and pos jumps by that
        // frame's length.
        for (int pos = 0; pos < data.length; frames++) {
            // MPEG 1 Layer III, 64 kbit/s, 44100 Hz mono, as the test file was made, and no encoder's
            // Xing or Info frame: the source's first frame is one.
            assertEquals(0xff, data[pos] & 0xff);
            // The masks drop the protection bit, and in the third byte the padding and private
            // bits, which can change from frame to frame.
            assertEquals(0xfa, data[pos + 1] & 0xfe);
            assertEquals(0x50, data[pos + 2] & 0xfc);
            // Offset 21 lies just after the 4-byte header and the 17 bytes of MPEG 1 mono side
            // information, which is where such a tag would sit.
            assertFalse(new String(data, pos + 21, 4, "US-ASCII").matches("Xing|Info"));
            // Frame length is 144 × bitrate / sample rate plus the padding bit. 144 × 64000 /
            // 44100 is 208 in integer arithmetic, so each frame takes 208 or 209 bytes.
            pos += 144 * 64000 / 44100 + (data[pos + 2] >> 1 & 1);
        }
        // Each frame holds 1152 samples, about 26 ms at 44100 Hz. For example, 77 frames give 2011
        // ms, inside the 60 ms allowance for cutting on frame edges.
        assertEquals(2000, frames * 1152 * 1000 / 44100, 60);
        assertListOpened(editor);
    }

    @Test
    public void aWavPartKeepsThePcmOfTheChosenTimeUnderANewHeader() throws Exception {
        AudioCutterActivity editor = cut("tone.wav", "part", R.id.save);
        byte[] data = Files.readAllBytes(new File(MovieUtils.getVideoFolder() + "part.wav").toPath());
        // The canonical 44-byte header is little-endian.
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after the first 8 bytes and the data size everything
        // after the 44-byte header, so the header holds no extra chunks.
        assertEquals(data.length - 8, header.getInt(4));
        assertEquals("data", new String(data, 36, 4, "US-ASCII"));
        assertEquals(data.length - 44, header.getInt(40));
        assertEquals(2 * 8000 * 2, header.getInt(40)); // 2 s of 8 kHz, 16-bit mono
        assertListOpened(editor);
    }

    @Test
    public void anEmptyNameOrCancelWritesNothing() throws Exception {
        // A name of only spaces counts as empty: a toast asks for a name and the editor stays
        // open.
        AudioCutterActivity editor = cut("song.mp3", "  ", R.id.save);
        assertEquals("Please enter a file name", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        cut("song.mp3", "kept", R.id.cancel);
        String[] written = new File(MovieUtils.getVideoFolder()).list();
        // Neither the blank name nor Cancel leaves a file, and the folder may not exist at all,
        // hence the null check.
        assertTrue(written == null || written.length == 0);
    }

    @Test
    public void onlyMp3AndWavAreSupported() {
        assertTrue(SoundFile.isFilenameSupported("a.mp3"));
        assertTrue(SoundFile.isFilenameSupported("B.WAV"));
        assertFalse(SoundFile.isFilenameSupported("c.ogg"));
        // The check is on the extension in any case, not on a name that merely equals one.
        assertFalse(SoundFile.isFilenameSupported("mp3"));
    }

    @Test
    public void aFileWithoutAudioSaysSoAndGoesBack() throws Exception {
        for (String name : new String[]{"bad.mp3", "bad.wav"}) {
            File bad = new File(Environment.getExternalStorageDirectory(), name);
            // The bytes are text under a supported extension, so the editor must reject the
            // content rather than the name, show a toast and finish.
            Files.write(bad.toPath(), "no audio here".getBytes("US-ASCII"));
            AudioCutterActivity editor = Robolectric.buildActivity(AudioCutterActivity.class,
                    new Intent(Intent.ACTION_EDIT, Uri.parse(bad.getPath()))).setup().get();
            assertEquals("File error! Please select another file", ShadowToast.getTextOfLatestToast());
            assertTrue(editor.isFinishing());
        }
    }
}
