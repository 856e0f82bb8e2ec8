/*
 * Shows the server's last search result as markers on a Google map, with an info panel for the
 * tapped app. Each view gets its own MapView. onCreateView wires the marker and map-click
 * listeners when the map arrives. onViewCreated then enables location or requests permission and
 * positions the camera. update redraws the markers and frames them. The fragment's lifecycle calls
 * are forwarded to the MapView, and the camera position is kept in a field across view
 * destruction. A marker tap sets a shared current-app field that the panel and share popup read,
 * and a map tap clears it.
 */
package com.cyvibex.app;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvibex.core.helper.AppUI;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Server;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for both the info panel and its share button; onClick tells them
 * apart by view type.
 */
public class SearchMapFragment extends Fragment implements View.OnClickListener {
    /**
     * Camera saved in onDestroyView and restored when the next view's map is ready; it takes
     * precedence over moving to the user's fix.
     */
    private CameraPosition mCamera;
    /**
     * App shown in the info panel: set by a marker tap, cleared by a map tap, and read by onClick
     * and the share popup.
     */
    private App mCurrentInfoWindowApp = null;
    private ImageButton mImageButtonInfoWindow;
    private ImageView mImageViewInfoWindow;
    private GoogleMap mMap;
    /**
     * Looks up the App for a tapped marker; update adds an entry for each marker it draws.
     */
    private Map<Marker, App> mMapMarkers;
    private MapView mMapView;
    /**
     * Menu of the most recent share popup, passed to AppUI when one of its items is picked.
     */
    private Menu mMenu;
    /**
     * Non-null only while a bounds update has failed its first animation attempt and waits for a
     * camera change.
     */
    private CameraUpdate mPendingCameraUpdate;
    private TextView mTextViewDistanceInfoWindow;
    private TextView mTextViewInfoWindow;
    private TextView mTextViewNoResults;
    private View mViewInfoWindow;

    /**
     * Either fine or coarse location is enough. Returns false when detached, so after a true result
     * callers can use getActivity().
     */
    private boolean checkLocationPermission() {
        if (getActivity() == null) {
            return false;
        }
        return getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Centers the camera on the last known fix at zoom 16, tilt 45 and bearing 0. It does nothing
     * without permission, and it leaves the camera alone when there is no fix or when either
     * coordinate is exactly zero.
     */
    private void moveMapToUserPosition() {
        if (checkLocationPermission()) {
            Criteria criteria = new Criteria();
            // The true passed to getBestProvider limits the choice to enabled providers, and null
            // means none is enabled.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider == null) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.cyvibex_location_manager_no_provider_title).setMessage(R.string.cyvibex_location_manager_no_provider_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                return;
            }
            Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
            if (lastKnownLocation == null || lastKnownLocation.getLatitude() == 0.0d || lastKnownLocation.getLongitude() == 0.0d) {
                return;
            }
            this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 16.0f, 45.0f, 0.0f)));
        }
    }

    private boolean onPopupMenuItemClick(MenuItem menuItem) {
        // Reads the current app's default content id, so the popup must have been opened while a
        // marker's app was set.
        return AppUI.onOptionsItemSelected(getActivity(), this.mMenu, menuItem, this.mCurrentInfoWindowApp, this.mCurrentInfoWindowApp.getDefaultContentId(), null);
    }

    @Override
    public void onClick(View view) {
        // The share button is the only ImageButton given this listener; any other view reaching
        // here is the panel itself.
        if (view instanceof ImageButton) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.inflate(R.menu.share_popup);
            AppUI.configureMenu(popupMenu.getMenu(), this.mCurrentInfoWindowApp);
            // Kept so onPopupMenuItemClick passes AppUI the same menu that configureMenu prepared.
            this.mMenu = popupMenu.getMenu();
            popupMenu.setOnMenuItemClickListener(this::onPopupMenuItemClick);
            popupMenu.show();
            return;
        }
        // A panel tap is sent as a local OPEN_APP broadcast with the app's public id, the same
        // action and extra that SearchPluginFragment sends for js-app links.
        Intent intent = new Intent("OPEN_APP");
        intent.putExtra("OPEN_APP_PUBLIC_ID", this.mCurrentInfoWindowApp.getPublicId());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search_map, container, false);
        this.mTextViewInfoWindow = view.findViewById(R.id.infowindow_textview_title);
        this.mTextViewDistanceInfoWindow = view.findViewById(R.id.infowindow_textview_distance);
        this.mTextViewNoResults = view.findViewById(R.id.map_textview_no_results);
        this.mImageViewInfoWindow = view.findViewById(R.id.infowindow_imageview);
        this.mViewInfoWindow = view.findViewById(R.id.infowindow_view);
        this.mImageButtonInfoWindow = this.mViewInfoWindow.findViewById(R.id.infowindow_imagebutton_cyvibex);
        this.mImageButtonInfoWindow.setOnClickListener(this);
        this.mTextViewInfoWindow.setMaxLines(1);
        // The panel stays hidden until a marker is tapped.
        this.mViewInfoWindow.setVisibility(View.GONE);
        // Taps on the panel body reach onClick, which opens the current app.
        this.mViewInfoWindow.setClickable(true);
        this.mViewInfoWindow.setOnClickListener(this);
        this.mMapView = view.findViewById(R.id.map);
        try {
            // Initialization failures are swallowed; the MapView is still created and asked for
            // its map.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception ignored) {
        }
        // MapView needs each lifecycle call forwarded. The other calls are passed on in onResume,
        // onPause, onLowMemory and onDestroyView, which ends each view's map with its view.
        this.mMapView.onCreate(savedInstanceState);
        this.mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stored before the null check, so a null map leaves mMap null and update does
                // nothing.
                SearchMapFragment.this.mMap = googleMap;
                if (googleMap != null) {
                    SearchMapFragment.this.mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            // The panel is filled from the App that update mapped to this marker.
                            SearchMapFragment.this.mCurrentInfoWindowApp = SearchMapFragment.this.mMapMarkers.get(marker);
                            SearchMapFragment.this.mViewInfoWindow.setVisibility(View.VISIBLE);
                            SearchMapFragment.this.mTextViewInfoWindow.setText(SearchMapFragment.this.mCurrentInfoWindowApp.getTitle());
                            SearchMapFragment.this.mTextViewDistanceInfoWindow.setText(SearchMapFragment.this.mCurrentInfoWindowApp.getDistance());
                            if (!SearchMapFragment.this.mCurrentInfoWindowApp.getImageUrl().isEmpty()) {
                                // The image URL is used as a format string that receives 320 and
                                // 60. The image is cached in memory and on disk and fades in over
                                // 100 ms, and the view is reset first so the previous app's image
                                // is not left showing.
                                ImageLoader.getInstance().displayImage(String.format(SearchMapFragment.this.mCurrentInfoWindowApp.getImageUrl(), 320, 60), SearchMapFragment.this.mImageViewInfoWindow, new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(100)).build());
                            } else {
                                // Without an image, the image view gets a white background.
                                SearchMapFragment.this.mImageViewInfoWindow.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                            String logoAverageColor = SearchMapFragment.this.mCurrentInfoWindowApp.getLogoAverageColor();
                            // With no logo color, the panel keeps whatever background it had
                            // before.
                            if (!logoAverageColor.isEmpty()) {
                                SearchMapFragment.this.mViewInfoWindow.setBackgroundColor(Color.parseColor(logoAverageColor));
                            }
                            // Returning false lets the map run its default marker handling after
                            // the panel is filled.
                            return false;
                        }
                    });
                    SearchMapFragment.this.mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // A tap on the map outside any marker hides the panel and drops the
                            // current app.
                            SearchMapFragment.this.mViewInfoWindow.setVisibility(View.GONE);
                            SearchMapFragment.this.mCurrentInfoWindowApp = null;
                        }
                    });
                    // Draws the current results as soon as this view's map exists.
                    SearchMapFragment.this.update();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.mMap != null) {
            // Saved before the map is dropped, so the next view's map can be moved back here in
            // onViewCreated.
            this.mCamera = this.mMap.getCameraPosition();
        }
        this.mMapView.onDestroy();
        // With mMap null, update does nothing until a new view's map arrives.
        this.mMap = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mMapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mMapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results go unread; the permission is checked again instead.
        if (checkLocationPermission()) {
            this.mMap.setMyLocationEnabled(true);
        }
        moveMapToUserPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mMapView.onResume();
        // Redraws with the newest search result each time the fragment resumes; before the map
        // exists this call does nothing.
        update();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, so the map is cleared, and this map is refilled, with each new view.
        this.mMapMarkers = new HashMap<>();
        // The map comes on a later turn of the main looper, after the callback of onCreateView has
        // set it, so the location setup waits for it and then frames the results again.
        this.mMapView.getMapAsync(googleMap -> {
            if (checkLocationPermission()) {
                // With permission, the my-location layer and its button are turned on. Otherwise
                // fine location is requested with code 1, and onRequestPermissionsResult enables
                // the layer if it is granted.
                this.mMap.setMyLocationEnabled(true);
                this.mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            // A camera saved from a destroyed view wins over the user's fix, so a recreated view
            // reopens where the map was left.
            if (this.mCamera != null) {
                this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(this.mCamera));
            } else {
                moveMapToUserPosition();
            }
            // When there are results, update animates to their bounds and so replaces the camera
            // position set just above.
            update();
        });
    }

    /**
     * Redraws markers for the server's last search result and animates the camera to frame them.
     * With no results it shows the no-results label and leaves the camera alone. It does nothing
     * while there is no map.
     */
    public void update() {
        if (this.mMap != null) {
            // Removes every earlier marker before the current results are drawn.
            this.mMap.clear();
            List<App> lastSearchResult = Server.getInstance().getLastSearchResult();
            if (lastSearchResult == null || lastSearchResult.size() == 0) {
                this.mTextViewNoResults.setVisibility(View.VISIBLE);
                return;
            }
            this.mTextViewNoResults.setVisibility(View.GONE);
            // The bounds start at roughly ±2^31 so the first point replaces them. For example,
            // points (10, 20) and (12, 18) give corners (12, 20) and (10, 18).
            double minLatitude = Integer.MAX_VALUE;
            double maxLongitude = Integer.MIN_VALUE;
            double maxLatitude = Integer.MIN_VALUE;
            double minLongitude = Integer.MAX_VALUE;
            for (App app : lastSearchResult) {
                LatLng latLng = app.getLatLng();
                // Apps without a position get no marker and do not widen the bounds.
                if (latLng != null) {
                    Marker marker = this.mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_place)));
                    this.mMapMarkers.put(marker, app);
                    maxLatitude = Math.max(latLng.latitude, maxLatitude);
                    minLatitude = Math.min(latLng.latitude, minLatitude);
                    maxLongitude = Math.max(latLng.longitude, maxLongitude);
                    minLongitude = Math.min(latLng.longitude, minLongitude);
                }
            }
            // The max/max and min/min corners together span every drawn point.
            LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(maxLatitude, maxLongitude)).include(new LatLng(minLatitude, minLongitude)).build();
            try {
                // Bounds with 50 pixels of padding keep edge markers off the border; the animation
                // runs 600 ms.
                this.mPendingCameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                this.mMap.animateCamera(this.mPendingCameraUpdate, 600, null);
                // Reached only if animateCamera did not throw, so the pending field stays set
                // exactly when a retry is needed.
                this.mPendingCameraUpdate = null;
            } catch (Exception e) {
                // The map may not be laid out yet; retry the pending update once the camera changes.
                this.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // The listener fires on every camera change but acts only once: after the
                        // retry it clears the update and removes itself.
                        if (SearchMapFragment.this.mPendingCameraUpdate != null) {
                            SearchMapFragment.this.mMap.animateCamera(SearchMapFragment.this.mPendingCameraUpdate, 600, null);
                            SearchMapFragment.this.mPendingCameraUpdate = null;
                            SearchMapFragment.this.mMap.setOnCameraChangeListener(null);
                        }
                    }
                });
            }
        }
    }
}
