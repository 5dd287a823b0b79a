/*
 * Parses the file once in create, then cuts it by time; the constructor is private, so create's
 * parse always fills the state writeFile reads. For MP3, readMp3 loads the whole file, walks frame
 * headers and records each audio frame's offset, length and start time; writeFile copies the
 * frames starting in the span, so cuts fall on frame edges. For WAV, readWav walks the RIFF chunks
 * for fmt and data, and writeFile copies a blockAlign-aligned byte range of the data chunk behind
 * a fresh 44-byte PCM header.
 */
package com.raltarix.mp3cutter.soundfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An MP3 or WAV file that can be cut. An MP3 is read as its MPEG audio frames (an ID3v2 tag at
 * the front and a Xing, Info or VBRI frame skipped), a WAV as the PCM of its data chunk; the
 * length comes from these.
 */
public class SoundFile {

    /**
     * Layer III kbps by bitrate index for MPEG 1; indexes 0 and 15 are rejected before lookup, so
     * the table stops at 14.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG 1 rates by index; MPEG 2 halves them and MPEG 2.5 quarters them.
     */
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private final File file;
    /**
     * Chosen by extension alone, not by the content.
     */
    private final boolean isWav;
    private long durationMs;

    /** MP3: each frame's offset, length and start time in ms. */
    private final List<long[]> frames = new ArrayList<>();

    /** WAV: the fmt chunk's fields and where the PCM lies. */
    private int channels, sampleRate, byteRate, blockAlign, bitsPerSample;
    /**
     * A dataOffset of 0 means no data chunk was found, since a real one lies past the 12-byte RIFF
     * header.
     */
    private long dataOffset, dataLength;

    public static boolean isFilenameSupported(String filename) {
        String name = filename.toLowerCase(Locale.ROOT);
        return name.endsWith(".mp3") || name.endsWith(".wav");
    }

    private SoundFile(File file) {
        this.file = file;
        this.isWav = file.getName().toLowerCase(Locale.ROOT).endsWith(".wav");
    }

    public static SoundFile create(String path) throws IOException {
        SoundFile soundFile = new SoundFile(new File(path));
        if (!isFilenameSupported(path)) {
            throw new IOException("Unsupported file " + path);
        }
        if (soundFile.isWav) {
            soundFile.readWav();
        } else {
            soundFile.readMp3();
        }
        return soundFile;
    }

    /** Length in ms. */
    public long getDuration() {
        return durationMs;
    }

    private void readMp3() throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The ID3v2 size is syncsafe, 7 bits from each of four bytes, and excludes the 10-byte
            // header; flag 0x10 adds a 10-byte footer. Size bytes 00 00 02 01 give 2*128+1 = 257,
            // so the scan starts at 267.
            int size = (data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f);
            pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        double timeMs = 0;
        while (pos + 4 <= data.length) {
            int header = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
            int version = header >> 19 & 3;        // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int layer = header >> 17 & 3;          // 1: Layer III
            int bitrateIndex = header >> 12 & 15;
            int rateIndex = header >> 10 & 3;
            // A frame needs 11 sync bits, a version other than reserved 1, Layer III and usable
            // indexes; anything else advances one byte to resync, which also skips junk between
            // frames.
            if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            // rateIndex 0 gives 44100 for MPEG 1, 22050 for MPEG 2 and 11025 for MPEG 2.5.
            int sampleRate = MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
            int samples = version == 3 ? 1152 : 576;
            // MPEG 1 at 128 kbps and 44100 Hz gives 1152/8 = 144, 144*128000/44100 = 417 bytes, or
            // 418 with the padding bit.
            int length = samples / 8 * bitrate / sampleRate + (header >> 9 & 1);
            // A frame cut short by the end of the file ends the scan.
            if (pos + length > data.length) {
                break;
            }
            // An encoder's Xing, Info or VBRI frame describes the file and holds no audio.
            boolean mono = (header >> 6 & 3) == 3;
            // Xing or Info follows the side info, 17 or 32 bytes for MPEG 1 mono or stereo and 9
            // or 17 for MPEG 2; VBRI sits at a fixed 32 bytes past the header.
            int tagAt = pos + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            // Requiring 40 bytes keeps every 4-byte tag read, which ends at most at pos+40, inside
            // the frame and so inside data.
            if (length >= 40 && (isTag(data, tagAt, "Xing") || isTag(data, tagAt, "Info") || isTag(data, pos + 36, "VBRI"))) {
                pos += length;
                continue;
            }
            frames.add(new long[]{pos, length, Math.round(timeMs)});
            // Time builds up as a double so per-frame rounding doesn't accumulate: an MPEG 1 frame
            // at 44100 Hz lasts 26.12 ms.
            timeMs += samples * 1000.0 / sampleRate;
            pos += length;
        }
        if (frames.isEmpty()) {
            throw new IOException("No MP3 frames in " + file);
        }
        durationMs = Math.round(timeMs);
    }

    private static boolean isTag(byte[] data, int offset, String tag) throws IOException {
        return new String(data, offset, 4, "US-ASCII").equals(tag);
    }

    private void readWav() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF") || !new String(riff, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("Not a WAV file " + file);
            }
            byte[] chunkHeader = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunkHeader);
                ByteBuffer header = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunkHeader, 0, 4, "US-ASCII");
                // Masking reads the size as unsigned, so values above 2^31 don't turn negative.
                long size = header.getInt(4) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    // Reads the 16 bytes every fmt chunk has, then seeks back so the skip below
                    // moves from the chunk's start by its full size.
                    in.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    channels = b.getShort(2);
                    sampleRate = b.getInt(4);
                    byteRate = b.getInt(8);
                    blockAlign = b.getShort(12);
                    bitsPerSample = b.getShort(14);
                    in.seek(in.getFilePointer() - 16);
                } else if (id.equals("data")) {
                    dataOffset = in.getFilePointer();
                    // Capped by what the file actually holds.
                    dataLength = Math.min(size, in.length() - dataOffset);
                    break;
                }
                // Skips the chunk body plus its pad byte when the size is odd.
                in.seek(in.getFilePointer() + size + (size & 1));
            }
        }
        // Without fmt, byteRate and blockAlign stay 0 and would be divisors; without data,
        // dataOffset stays 0.
        if (byteRate == 0 || blockAlign == 0 || dataOffset == 0) {
            throw new IOException("No PCM data in " + file);
        }
        // 44100 Hz stereo 16-bit has byteRate 176400, so 1764000 bytes give 10000 ms.
        durationMs = dataLength * 1000 / byteRate;
    }

    /**
     * Writes the part from startMs to endMs to out: for an MP3 the whole frames that start in it,
     * for a WAV its PCM under a new header.
     */
    public void writeFile(File out, long startMs, long endMs) throws IOException {
        try (FileOutputStream output = new FileOutputStream(out);
             FileChannel source = new RandomAccessFile(file, "r").getChannel()) {
            FileChannel target = output.getChannel();
            if (isWav) {
                // Milliseconds to bytes, floored to whole sample frames: at byteRate 176400 and
                // blockAlign 4, 3 ms gives 529 bytes, floored to 528.
                long from = startMs * byteRate / 1000 / blockAlign * blockAlign;
                long to = Math.min(endMs * byteRate / 1000 / blockAlign * blockAlign, dataLength);
                // Zero when the start lies past the capped end.
                long length = Math.max(0, to - from);
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size counts all bytes after its own 8: 36 header bytes plus the PCM.
                header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + length)).put("WAVE".getBytes("US-ASCII"));
                header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels)
                        .putInt(sampleRate).putInt(byteRate).putShort((short) blockAlign).putShort((short) bitsPerSample);
                header.put("data".getBytes("US-ASCII")).putInt((int) length);
                // flip makes write send the 44 bytes from position 0.
                header.flip();
                target.write(header);
                source.transferTo(dataOffset + from, length, target);
            } else {
                for (long[] frame : frames) {
                    // A frame is taken when its start time lies in [startMs, endMs), so boundaries
                    // land on frame starts, about 26 ms apart for MPEG 1 at 44100 Hz.
                    if (frame[2] >= startMs && frame[2] < endMs) {
                        source.transferTo(frame[0], frame[1], target);
                    }
                }
            }
        }
    }
}
