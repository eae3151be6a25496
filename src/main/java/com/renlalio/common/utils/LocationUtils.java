/*
 * Asks the LocationManager whether the GPS or the network provider is enabled; a missing location
 * service counts as off.
 */
package com.renlalio.common.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location service state.
 */
public class LocationUtils {

    /** Whether GPS or network location is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only these two providers are checked.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
