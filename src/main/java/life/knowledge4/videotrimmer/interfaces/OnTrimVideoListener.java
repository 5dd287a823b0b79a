package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

/**
 * What K4LVideoTrimmer reports: a cut that starts, its result (null for an empty part), a cancel
 * and an error.
 */
public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
