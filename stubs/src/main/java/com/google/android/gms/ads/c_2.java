/*
 * Stand-in for the AdMob ad request and its builder (a_2, d() builds), under the names the SDK
 * calls; not Google's code.
 */
package com.google.android.gms.ads;

public class c_2 {
    public static class a_2 {
        public c_2 d() {
            return new c_2();
        }
    }
}
