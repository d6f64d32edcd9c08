/*
 * Stand-in for the AdMob interstitial ad, under the name the SDK calls; not Google's code. It takes
 * the keys, loads at once on c(), "shows" once on i() by logging it. No network, no screen.
 */
package com.google.android.gms.ads;

import android.util.Log;

public class f {
    public interface Listener {
        void onLoaded();
    }

    private final String mAppId;
    private final String mAdUnitId;
    private final Listener mListener;
    private boolean mLoaded;

    public f(String appId, String adUnitId, Listener listener) {
        mAppId = appId;
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    /** Whether an ad is loaded. */
    public boolean b() {
        return mLoaded;
    }

    /** Loads an ad for the request. */
    public void c(c_2 request) {
        mLoaded = true;
        Log.i("AdMobStandIn", "loaded " + mAppId + "/" + mAdUnitId);
        mListener.onLoaded();
    }

    /** Shows the loaded ad. */
    public void i() {
        if (!mLoaded) return;
        mLoaded = false;
        Log.i("AdMobStandIn", "shown " + mAppId + "/" + mAdUnitId);
    }
}
