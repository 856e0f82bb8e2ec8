/*
 * Stand-in for the Google Maps SDK's MapView (play-services-maps). The real view draws tiles through
 * the Google Play services host, which this machine lacks (under Robolectric it never calls back).
 * This one is a plain view filled with one solid colour, not a picture of a map; it holds one
 * GoogleMap stand-in and hands it to getMapAsync callbacks on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xFFE5E3DF);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mMainHandler.post(() -> {
            if (mMap == null) {
                mMap = new GoogleMap();
            }
            callback.onMapReady(mMap);
        });
    }

    // The lifecycle the real view needs forwarded; nothing to do here.
    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onLowMemory() { }
}
