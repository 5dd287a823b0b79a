/*
 * Pins ViewUtils' formatting at its edges: minutes and seconds below an hour, file sizes in the
 * largest 1024-based unit that is at least one, and a substring test that ignores case and gives
 * false for null text.
 */
package com.raltarix.mp4cutter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewUtilsTest {

    @Test
    public void timesTurnToHoursFromAnHourOn() {
        assertEquals("00:00", ViewUtils.longToTime(999));
        assertEquals("59:59", ViewUtils.longToTime(3599999));
        // 3600000 ms is exactly one hour, the first value shown with hours.
        assertEquals("1:00:00", ViewUtils.longToTime(3600000));
    }

    @Test
    public void sizesTakeTheLargestWholeUnit() {
        assertEquals("1023 B", ViewUtils.formatFileSize(1023));
        assertEquals("1.0 KB", ViewUtils.formatFileSize(1024));
        assertEquals("1.5 MB", ViewUtils.formatFileSize(1572864));
        // GB is the top unit, so 2 TiB shows as 2048.0 GB.
        assertEquals("2048.0 GB", ViewUtils.formatFileSize(2199023255552L));
    }

    @Test
    public void matchingIgnoresCaseAndANullText() {
        assertTrue(ViewUtils.containsIgnoreCase("/Movies/CLIP.MP4", ".mp4"));
        assertFalse(ViewUtils.containsIgnoreCase(null, ".mp4"));
    }
}
