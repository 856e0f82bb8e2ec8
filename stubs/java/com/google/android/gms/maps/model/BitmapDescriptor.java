/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps), whose real SDK needs the
 * Google Play services host that this machine lacks. Nothing is drawn here, so it only says which
 * icon was asked for.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String mIcon;

    BitmapDescriptor(String icon) {
        mIcon = icon;
    }

    @Override
    public String toString() {
        return mIcon;
    }
}
