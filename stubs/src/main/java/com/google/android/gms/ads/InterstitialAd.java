/*
 * Stand-in for the AdMob interstitial ad, with the members the SDK calls; not Google's code. It takes
 * the keys, loads at once on loadAd(), "shows" once on show() by logging it. No network, no screen.
 */
package com.google.android.gms.ads;

import android.util.Log;

public class InterstitialAd {
    public interface Listener {
        void onLoaded();
    }

    private final String mAppId;
    private final String mAdUnitId;
    private final Listener mListener;
    private boolean mLoaded;

    public InterstitialAd(String appId, String adUnitId, Listener listener) {
        mAppId = appId;
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    /** Whether an ad is loaded. */
    public boolean isLoaded() {
        return mLoaded;
    }

    /** Loads an ad for the request. */
    public void loadAd(AdRequest request) {
        mLoaded = true;
        Log.i("AdMobStandIn", "loaded " + mAppId + "/" + mAdUnitId);
        mListener.onLoaded();
    }

    /** Shows the loaded ad. */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        Log.i("AdMobStandIn", "shown " + mAppId + "/" + mAdUnitId);
    }
}
