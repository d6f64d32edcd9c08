/*
 * Host app's events for an interstitial; codes seen here are 103 and 500.
 */
package com.ralsalin.sdk.callback;

public interface InterstitialAdListener {
    void onReceivedAd();

    void onFailedToReceiveAd(int errorCode);
}
