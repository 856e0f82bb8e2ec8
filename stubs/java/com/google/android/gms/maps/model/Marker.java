/*
 * Stand-in for the Google Maps SDK's Marker (play-services-maps), whose real SDK needs the Google
 * Play services host that this machine lacks. GoogleMap.addMarker makes it from its options.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mVisible;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mVisible = options.mVisible;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mInfoWindowShown = false;
        }
    }

    /** As with the real marker, only a marker with a title has an info window to show. */
    public void showInfoWindow() {
        mInfoWindowShown = mTitle != null && mVisible;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public LatLng getPosition() { return mPosition; }
    public String getTitle() { return mTitle; }
    public String getSnippet() { return mSnippet; }
    public boolean isVisible() { return mVisible; }
    public boolean isInfoWindowShown() { return mInfoWindowShown; }

    @Override
    public String toString() {
        return "Marker{" + mPosition + ", title=" + mTitle + ", icon=" + mIcon + ", anchor=" + mAnchorU + "," + mAnchorV + "}";
    }
}
