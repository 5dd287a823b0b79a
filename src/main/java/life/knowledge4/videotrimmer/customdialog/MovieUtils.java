package life.knowledge4.videotrimmer.customdialog;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage, and emptying of a folder.
 */
public class MovieUtils {

    /** Deletes the files directly in folder; a missing folder is no error. */
    public static void deleteFilesInFolder(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /** The app's folder, with the trailing separator. */
    public static String getVideoFolder() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "MP4VideoCutter" + File.separator;
    }
}
