/*
 * Robolectric tests of the consent flow, the privacy page and ad personalization. answer sets the
 * consent status and form availability before a screen starts. The launcher ConsentActivity reads
 * them, may show the form, sets the shared isEEA and isNonePA flags and opens Home. PrivacyActi
 * shows its revoke control for EEA users, and MyVideosActivity builds its ad request from
 * isNonePA.
 */
package com.raltarix.mp4cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest {

    @Before
    public void resetConsent() {
        // The static flags and the form counter outlive an activity. Each test therefore starts
        // from not-EEA, personalized ads, no form shown and a NOT_REQUIRED answer.
        ConsentActivity.isEEA = false;
        SplashScreen.isNonePA = false;
        ConsentForm.shownCount = 0;
        answer(ConsentStatus.NOT_REQUIRED, false);
    }

    private void answer(int status, boolean formAvailable) {
        UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication()).setAnswer(status, formAvailable);
    }

    private void launchAndExpectHome() {
        ConsentActivity launcher = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertEquals(Home.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    private PrivacyActi privacyPage() {
        return Robolectric.buildActivity(PrivacyActi.class).setup().get();
    }

    @Test
    public void withTheDefaultAnswerTheLauncherOpensHomeAndRevokeStaysHidden() {
        launchAndExpectHome();
        assertFalse(ConsentActivity.isEEA);
        assertFalse(SplashScreen.isNonePA);
        assertEquals(0, ConsentForm.shownCount);
        assertEquals(View.INVISIBLE, privacyPage().findViewById(R.id.btnRevoke).getVisibility());
    }

    @Test
    public void requiredConsentShowsTheFormAndAsksForNonPersonalizedAds() {
        // REQUIRED with an available form shows the form once and marks the user as EEA with
        // non-personalized ads. A later OBTAINED keeps EEA but turns non-personalized ads off
        // again.
        answer(ConsentStatus.REQUIRED, true);
        launchAndExpectHome();
        assertEquals(1, ConsentForm.shownCount);
        assertTrue(ConsentActivity.isEEA);
        assertTrue(SplashScreen.isNonePA);

        answer(ConsentStatus.OBTAINED, false);
        launchAndExpectHome();
        assertTrue(ConsentActivity.isEEA);
        assertFalse(SplashScreen.isNonePA);
    }

    @Test
    public void revokeShowsTheFormOnlyWhenOneIsAvailable() {
        // With EEA set the revoke control is visible. With no form available a click does nothing,
        // not even a toast; with a form it shows the form and toasts success.
        ConsentActivity.isEEA = true;
        answer(ConsentStatus.OBTAINED, false);
        PrivacyActi page = privacyPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnRevoke).getVisibility());
        page.findViewById(R.id.btnRevoke).performClick();
        assertEquals(0, ConsentForm.shownCount);
        assertNull(ShadowToast.getLatestToast());

        answer(ConsentStatus.OBTAINED, true);
        page.findViewById(R.id.btnRevoke).performClick();
        assertEquals(1, ConsentForm.shownCount);
        assertEquals("Update Success !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePrivacyPageLoadsThePolicyAndItsBackControlClosesIt() {
        PrivacyActi page = privacyPage();
        assertEquals("file:///android_asset/privacypolicy.html",
                shadowOf((WebView) page.findViewById(R.id.webContent)).getLastLoadedUrl());
        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void bannersAreNonPersonalizedOnlyWhenAsked() {
        // Without isNonePA the request carries no AdMob extras; with it the extras hold npa set to
        // "1".
        assertNull(Robolectric.buildActivity(MyVideosActivity.class).setup().get().request
                .getNetworkExtrasBundle(AdMobAdapter.class));
        SplashScreen.isNonePA = true;
        assertEquals("1", Robolectric.buildActivity(MyVideosActivity.class).setup().get().request
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
