/*
 * Example host activity that wires InterstitialAds to a listener: when an ad arrives it is shown
 * on the UI thread, and every arrival or failure counts one finished round. nextRound starts a
 * round with preLoad, and onPause pauses the ads. finishedRounds is what ExampleRun polls to know
 * a round is over.
 */
package com.ralsalin.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ralsalin.sdk.ads.InterstitialAds;
import com.ralsalin.sdk.callback.InterstitialAdListener;

/**
 * Example app: each round preloads an interstitial and shows it once received; pauses it at the end.
 */
public class ExampleActivity extends Activity {
    InterstitialAds ads;
    /**
     * This counter is written by the listener and read by the runner's thread, hence volatile.
     */
    volatile int finishedRounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ads = new InterstitialAds(this);
        ads.setListener(new InterstitialAdListener() {
            @Override
            public void onReceivedAd() {
                // The SDK may call back on its background thread, and showing a dialog needs the
                // UI thread, so the show is posted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("Example", "onReceivedAd, isLoaded() = " + ads.isLoaded());
                        ads.showInterstitial();
                        finishedRounds++;
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(int errorCode) {
                Log.i("Example", "onFailedToReceiveAd(" + errorCode + ")");
                // Failures only log and count, directly on whichever thread calls back.
                finishedRounds++;
            }
        });
    }

    void nextRound() {
        ads.preLoad();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the activity passes the pause on to the loaded ad.
        ads.pause();
    }
}
