/*
 * Stand-in for fused location's LocationServices (play-services-location). The real fused provider
 * lives in the Google Play services host, which this machine lacks; this one asks Android's
 * LocationManager instead (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
