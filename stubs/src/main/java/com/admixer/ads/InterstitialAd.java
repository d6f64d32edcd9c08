/*
 * Stand-in for the AdMixer interstitial ad, not the AdMixer SDK: it takes the keys, loads at once,
 * "shows" once by logging it, and reports through its listener. No network, no screen.
 */
package com.admixer.ads;

import android.util.Log;

public class InterstitialAd {
    public interface Listener {
        void onReceived();

        void onShown();
    }

    public boolean hasInterstitial;
    private final String mMediaKey;
    private final String mAdUnitId;
    private final Listener mListener;

    public InterstitialAd(String mediaKey, String adUnitId, Listener listener) {
        mMediaKey = mediaKey;
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public void loadInterstitial() {
        hasInterstitial = true;
        Log.i("AdMixerStandIn", "loaded " + mMediaKey + "/" + mAdUnitId);
        mListener.onReceived();
    }

    public void startInterstitial() {
        loadInterstitial();
        showInterstitial();
    }

    public void showInterstitial() {
        if (!hasInterstitial) return;
        hasInterstitial = false;
        Log.i("AdMixerStandIn", "shown " + mMediaKey + "/" + mAdUnitId);
        mListener.onShown();
    }

    public void onPause() {
        Log.i("AdMixerStandIn", "paused " + mMediaKey + "/" + mAdUnitId);
    }
}
