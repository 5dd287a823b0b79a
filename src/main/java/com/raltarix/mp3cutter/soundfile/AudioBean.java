package com.raltarix.mp3cutter.soundfile;

import android.net.Uri;

/**
 * An audio file of a list: MVBean's id and path, plus its content Uri and the name its cell shows.
 */
public class AudioBean extends MVBean {
    public Uri uri;
    public String displayName;
}
