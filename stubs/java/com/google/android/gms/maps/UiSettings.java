/*
 * Stand-in for the Google Maps SDK's UiSettings (play-services-maps), whose real map needs the
 * Google Play services host that this machine lacks. It only keeps the switches the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomControls;
    private boolean mMyLocationButton = true;
    private boolean mGestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }
    public void setAllGesturesEnabled(boolean enabled) { mGestures = enabled; }

    public boolean isZoomControlsEnabled() { return mZoomControls; }
    public boolean isMyLocationButtonEnabled() { return mMyLocationButton; }
    public boolean isScrollGesturesEnabled() { return mGestures; }
}
