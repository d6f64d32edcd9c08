package com.ralsalin.sdk.helper;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The SDK's settings, read from the host app's manifest meta-data.
 */
public class Paran {
    private static String sServer;

    public static void initialize(Context context) {
        try {
            sServer = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("PARAN_SERVER");
        } catch (Exception e) {
            sServer = null;
        }
    }

    /**
     * The ad server's base address, read on first use when initialize has not run yet.
     */
    public static String getServer(Context context) {
        if (sServer == null) initialize(context);
        return sServer;
    }
}
