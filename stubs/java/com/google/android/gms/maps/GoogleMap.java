/*
 * Stand-in for the Google Maps SDK's GoogleMap (play-services-maps). The real SDK only works
 * through the Google Play services host, which this machine lacks (under Robolectric a real MapView
 * never calls back). This map draws nothing: it keeps its markers, polylines, camera and map type,
 * and its driver (clickMarker, clickMap, clickInfoWindow, drag, changeMyLocation) fires the
 * listeners the app registered, as a tap or a new fix on the real map would.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mMarkerClick;
    private OnInfoWindowClickListener mInfoWindowClick;
    private OnMapClickListener mMapClick;
    private OnCameraChangeListener mCameraChange;
    private OnCameraIdleListener mCameraIdle;
    private OnCameraMoveStartedListener mCameraMoveStarted;
    private OnMyLocationChangeListener mMyLocationChange;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.apply(mCamera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** No animation here: the camera is at its target at once, the listeners and callback follow on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveTo(update.apply(mCamera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    private void moveTo(CameraPosition position, int reason, CancelableCallback callback) {
        mCamera = position;
        mMainHandler.post(() -> {
            if (mCameraMoveStarted != null) mCameraMoveStarted.onCameraMoveStarted(reason);
            if (mCameraChange != null) mCameraChange.onCameraChange(mCamera);
            if (callback != null) callback.onFinish();
            if (mCameraIdle != null) mCameraIdle.onCameraIdle();
        });
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { mMarkerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { mInfoWindowClick = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mMapClick = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { mCameraChange = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { mCameraIdle = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { mCameraMoveStarted = listener; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { mMyLocationChange = listener; }

    /** Nothing to render here, so the map counts as loaded as soon as the callback is set. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) mMainHandler.post(callback::onMapLoaded);
    }

    // ---- driver: what a person's tap, drag or a new fix would do on the real map ----

    /** A tap on the marker: the listener's true consumes it; otherwise its info window opens and the camera centres on it. */
    public void clickMarker(Marker marker) {
        if (mMarkerClick != null && mMarkerClick.onMarkerClick(marker)) return;
        for (Marker m : mMarkers) m.hideInfoWindow();
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
    }

    /** A tap on the map outside markers: closes open info windows. */
    public void clickMap(LatLng point) {
        for (Marker m : mMarkers) m.hideInfoWindow();
        if (mMapClick != null) mMapClick.onMapClick(point);
    }

    public void clickInfoWindow(Marker marker) {
        if (mInfoWindowClick != null) mInfoWindowClick.onInfoWindowClick(marker);
    }

    /** The user drags the map until its centre is at target. */
    public void drag(LatLng target) {
        moveTo(new CameraPosition(target, mCamera.zoom, mCamera.tilt, mCamera.bearing), OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    /** A new fix of the my-location layer, which reports only while it is enabled. */
    public void changeMyLocation(Location location) {
        if (mMyLocationEnabled && mMyLocationChange != null) mMyLocationChange.onMyLocationChange(location);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }
}
