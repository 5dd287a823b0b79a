package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob adapter class, the key under which a request carries its extras bundle.
 */
public class AdMobAdapter {
}
