package com.raltarix.mp4cutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The launcher. Asks the consent platform for the user's consent status, shows the consent form
 * where consent is required and a form is available, sets the ads flags and then opens Home.
 */
public class ConsentActivity extends Activity {

    /** True where consent applies to the user, so PrivacyActi offers to revoke it. */
    public static boolean isEEA = false;

    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params,
                () -> {
                    int status = consentInformation.getConsentStatus();
                    isEEA = status == ConsentInformation.ConsentStatus.REQUIRED
                            || status == ConsentInformation.ConsentStatus.OBTAINED;
                    if (status == ConsentInformation.ConsentStatus.REQUIRED && consentInformation.isConsentFormAvailable()) {
                        UserMessagingPlatform.loadConsentForm(this,
                                consentForm -> consentForm.show(this, formError -> goHome()),
                                formError -> goHome());
                    } else {
                        goHome();
                    }
                },
                formError -> goHome());
    }

    private void goHome() {
        SplashScreen.isNonePA = isEEA
                && consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED;
        Intent intent = new Intent();
        intent.setClass(this, Home.class);
        startActivity(intent);
        finish();
    }
}
