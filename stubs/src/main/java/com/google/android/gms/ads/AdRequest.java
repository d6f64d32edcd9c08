/*
 * Stand-in for the AdMob ad request and its builder, with the members the SDK calls; not Google's
 * code.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
