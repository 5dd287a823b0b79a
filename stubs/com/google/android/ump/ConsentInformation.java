package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's consent information. There is no consent server
 * here: an update answers "consent not required, no form" unless a test's own call to setAnswer
 * gives another status and form availability.
 */
public class ConsentInformation {

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int answerStatus = ConsentStatus.NOT_REQUIRED;
    private boolean answerFormAvailable;
    private int consentStatus = ConsentStatus.UNKNOWN;
    private boolean formAvailable;

    /** Sets what the next updates answer; only tests call it. */
    public void setAnswer(int status, boolean formAvailable) {
        answerStatus = status;
        answerFormAvailable = formAvailable;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        consentStatus = answerStatus;
        formAvailable = answerFormAvailable;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public int getConsentStatus() {
        return consentStatus;
    }
}
