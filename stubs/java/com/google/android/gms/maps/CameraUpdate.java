/*
 * Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps), whose real map needs the
 * Google Play services host that this machine lacks. It turns the camera it is applied to into
 * the new one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    private final UnaryOperator<CameraPosition> mMove;

    CameraUpdate(UnaryOperator<CameraPosition> move) {
        mMove = move;
    }

    CameraPosition apply(CameraPosition current) {
        return mMove.apply(current);
    }
}
