package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's consent form: showing it displays nothing, counts
 * the showing in shownCount and reports the dismissal at once.
 */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public static int shownCount;

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        shownCount++;
        listener.onConsentFormDismissed(null);
    }
}
