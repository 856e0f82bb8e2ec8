/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps): the real SDK needs
 * the Google Play services host, which this machine lacks.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
