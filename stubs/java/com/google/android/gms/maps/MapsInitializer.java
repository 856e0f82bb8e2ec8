/*
 * Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps). The real one loads the
 * maps module from the Google Play services host, which this machine lacks; this one has nothing
 * to load, answers success (ConnectionResult.SUCCESS, 0) and calls the callback back at once.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }

    /** A null preference gets the legacy renderer, as with the real SDK. */
    public static synchronized int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer == null ? Renderer.LEGACY : preferredRenderer);
        }
        return 0;
    }
}
