/*
 * Stand-in for the fused location provider (play-services-location), which needs the Google Play
 * services app on a device. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
