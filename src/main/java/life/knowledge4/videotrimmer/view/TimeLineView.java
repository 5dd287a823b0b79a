package life.knowledge4.videotrimmer.view;

/**
 * Holds the MediaStore id of the video that is being cut, set when a video is chosen.
 */
public class TimeLineView {
    public static String mVideoID;
}
