/*
 * Shows the bundled privacy policy in a WebView and, for users flagged by ConsentActivity.isEEA, a
 * button for revisiting ad consent. A tap on that button refreshes consent info through Google's
 * User Messaging Platform and loads the consent form when one is available. The form is shown only
 * if consent is already OBTAINED. Errors from the refresh or the form load appear as toasts.
 * loadForm reads consentInformation, which the click handler assigns before the success callback
 * can call it.
 */
package com.raltarix.mp4cutter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class PrivacyActi extends Activity {
    Button btnRevoke;

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WebView w = findViewById(R.id.webContent);
        // The policy page is read from the app's bundled assets.
        w.loadUrl("file:///android_asset/privacypolicy.html");
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRevoke = findViewById(R.id.btnRevoke);
        // INVISIBLE keeps the button's space in the layout, unlike GONE; a hidden button cannot be
        // tapped.
        if (ConsentActivity.isEEA) {
            btnRevoke.setVisibility(View.VISIBLE);
        } else {
            btnRevoke.setVisibility(View.INVISIBLE);
        }
        btnRevoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds new request parameters that mark the user as not under the age
                // of consent.
                ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();

                consentInformation = UserMessagingPlatform.getConsentInformation(PrivacyActi.this);
                // Consent info is refreshed on every tap. A failed update shows its message.
                consentInformation.requestConsentInfoUpdate(
                        PrivacyActi.this,
                        params,
                        new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                            @Override
                            public void onConsentInfoUpdateSuccess() {
                                // loadForm is called only when the refreshed info reports an
                                // available form; otherwise the tap has no visible effect.
                                if (consentInformation.isConsentFormAvailable()) {
                                    loadForm();
                                }
                            }
                        },
                        new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                            @Override
                            public void onConsentInfoUpdateFailure(FormError formError) {
                                Toast.makeText(PrivacyActi.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * Stores the loaded form in consentForm. It relies on consentInformation having been set by
     * the revoke click first.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    PrivacyActi.this.consentForm = consentForm;
                    // The form is shown only when consent was already obtained, so it serves to
                    // change an earlier choice, and isEEA is set to true.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                        ConsentActivity.isEEA = true;
                        consentForm.show(
                                PrivacyActi.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // The success toast appears only if the status is still
                                        // OBTAINED after the form closes; otherwise the form
                                        // closes without a message.
                                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                            Toast.makeText(PrivacyActi.this, "Update Success !", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                },
                formError -> {
                    Toast.makeText(PrivacyActi.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                }
        );
    }
}
