/*
 * Writes info lines to logcat under the fixed tag ParanSDK.
 */
package com.ralsalin.sdk.utils;

import android.util.Log;

public class NLog {
    public static void i(String msg) {
        Log.i("ParanSDK", msg);
    }
}
