package com.raltarix.mp4cutter.myvideos;

import android.net.Uri;

/**
 * One video of a list: its MediaStore id, path, content Uri and the texts its cell shows.
 */
public class MovieBean {
    public long id;
    public String sdcardPath;
    public String duration;
    public String size;
    public String title;
    public Uri uri;
}
