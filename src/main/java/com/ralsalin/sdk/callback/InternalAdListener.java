package com.ralsalin.sdk.callback;

/**
 * Events of an ad network's interstitial, as BaseAds hands them on.
 */
public interface InternalAdListener extends InterstitialAdListener {
    void onClosed();

    void onShown();
}
