/*
 * Stand-in for the Google Maps SDK's Polyline (play-services-maps), whose real SDK needs the Google
 * Play services host that this machine lacks. GoogleMap.addPolyline makes it from its options.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final boolean mGeodesic;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
        mGeodesic = options.mGeodesic;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(mPoints); }
    public float getWidth() { return mWidth; }
    public int getColor() { return mColor; }
    public boolean isGeodesic() { return mGeodesic; }
}
