/*
 * Each check looks only at the single active network, reached through the application context's
 * ConnectivityManager, and tests its type and its state.
 */
package com.renlalio.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state tests beside CommonUtils.isNetworkAvailable and CommonUtils.isWifiConnected:
 * "connected" means the link is up, "available" that it can be brought up.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null, which every check reads as
        // false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Because only the active network is checked, this is false while mobile data is active,
        // even if a Wi-Fi network is in range.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isAvailable();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
    }

    public static boolean isMobileAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isAvailable();
    }
}
