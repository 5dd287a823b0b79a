package com.raltarix.mp4cutter;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds the ad request for users who have not agreed to personalized ads.
 */
public class AdsRequestCreator {

    public static AdRequest createNPA_Request() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
}
