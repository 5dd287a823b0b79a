package com.raltarix.mp4cutter;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds the non-personalized ads flag that ConsentActivity sets, and shows interstitials with the
 * same rule as the banners.
 */
public class SplashScreen {

    /** Google's published sample interstitial unit. */
    private static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-3940256099942544/1033173712";

    public static boolean isNonePA = false;

    public static void showInterAds(final Activity activity) {
        AdRequest request = isNonePA ? AdsRequestCreator.createNPA_Request() : new AdRequest.Builder().build();
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitialAd.show(activity);
            }
        });
    }
}
