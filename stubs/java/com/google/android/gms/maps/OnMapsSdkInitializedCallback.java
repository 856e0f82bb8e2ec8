/*
 * Stand-in for the Google Maps SDK's OnMapsSdkInitializedCallback (play-services-maps): the real
 * SDK needs the Google Play services host, which this machine lacks.
 */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
