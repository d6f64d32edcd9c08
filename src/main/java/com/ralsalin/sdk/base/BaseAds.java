/*
 * Builds interstitials for two ad networks, each with an adapter listener that forwards its events
 * to the SDK's callbacks. AdMixer's onReceived and onShown map to InternalAdListener.onReceivedAd
 * and onShown, and AdMob's onLoaded maps to onReceivedAd. The objects are returned unloaded; the
 * caller starts loading and showing them.
 */
package com.ralsalin.sdk.base;

import android.app.Activity;

import com.admixer.ads.InterstitialAd;
import com.ralsalin.sdk.callback.InternalAdListener;
import com.ralsalin.sdk.callback.InterstitialAdListener;

/**
 * Builds the ad networks' interstitials and turns their events into the SDK's listener calls.
 */
public class BaseAds {
    protected InterstitialAd initInterstitialAdMixer(Activity activity, final InternalAdListener listener,
                                                     String mediaKey, String adUnitId, String gAppId) {
        // The ad does nothing until the caller loads it; the AdMixer class shown here calls
        // onReceived synchronously from inside loadInterstitial.
        return new InterstitialAd(mediaKey, adUnitId, new InterstitialAd.Listener() {
            @Override
            public void onReceived() {
                listener.onReceivedAd();
            }

            @Override
            public void onShown() {
                listener.onShown();
            }
        });
    }

    protected com.google.android.gms.ads.InterstitialAd initInterstitialAdMob(Activity activity,
            final InterstitialAdListener listener, String gAppId, String admobKey) {
        // The AdMob adapter forwards only the load event, as onReceivedAd.
        return new com.google.android.gms.ads.InterstitialAd(gAppId, admobKey,
                new com.google.android.gms.ads.InterstitialAd.Listener() {
                    @Override
                    public void onLoaded() {
                        listener.onReceivedAd();
                    }
                });
    }
}
