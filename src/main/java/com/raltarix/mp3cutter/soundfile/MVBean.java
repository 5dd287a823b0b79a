/*
 * Plain mutable holder pairing an id and sdcard path with a selection flag.
 */
package com.raltarix.mp3cutter.soundfile;

public class MVBean {
    public String id;
    /**
     * New instances start unselected.
     */
    public boolean isSelected = false;
    public String sdcardPath;
}
