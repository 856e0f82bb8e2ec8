/*
 * Lets the user pick a location by panning a Google map under a fixed crosshair, then returns the
 * chosen latitude and longitude to the calling activity. onCreate starts the Maps SDK, and its
 * callback onMapsSdkInitialized reads the starting coordinates from the intent and loads the map
 * asynchronously. Camera listeners then keep mLatitude and mLongitude equal to the map center.
 * While the camera moves, the crosshair shows and the marker hides. When the camera stops,
 * Tools.isLocationValid decides between a dropping marker and an out-of-range snackbar. The
 * set-location menu item and the back button both write the coordinates as the activity result
 * before finishing.
 */
package com.belrenia.core.activities;

import com.devspark.robototextview.inflater.RobotoInflater;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.tools.Tools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

public class IncidenceMapActivity extends AppCompatActivity implements OnMapsSdkInitializedCallback {

    /**
     * Extra keys used both to read the starting coordinates from the launching intent and to write
     * the selected coordinates into the result intent.
     */
    public static final String CURRENT_LATITUDE = "CURRENT_LATITUDE";
    public static final String CURRENT_LONGITUDE = "CURRENT_LONGITUDE";

    private Marker mCenterMarker;
    /**
     * Current map center. It starts at 0.0, is replaced by the intent extras once the Maps SDK is
     * ready, and is then replaced by the camera target each time the camera goes idle.
     */
    private Double mLatitude = 0.0;
    private Double mLongitude = 0.0;
    private MapFragment mMapView;
    private ImageView mSight;
    private GoogleMap mMap;
    /**
     * Kept so the out-of-range message shows at most once at a time and can be dismissed when the
     * camera moves again or stops on a valid spot.
     */
    private Snackbar mInvalidSnackbar;

    /**
     * Bounces the marker into place by moving its vertical anchor from 3 down to 1 over 600 ms,
     * redrawing every 16 ms through a handler on the current thread.
     */
    private void animateDrop(final Marker marker) {
        final Handler handler = new Handler();
        final long start = System.currentTimeMillis();
        final Interpolator interpolator = new BounceInterpolator();
        final long duration = 600;
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - start;
                // t grows from 0 and passes 1 after 600 ms. v is one minus the bounce value,
                // clamped so it never goes below 0.
                float t = elapsed / (float) duration;
                float v = Math.max(1 - interpolator.getInterpolation(t), 0);
                // An anchor y of 1 puts the icon's bottom on its position, and 1 + 2v lifts it by
                // up to two icon heights. At t = 0 the bounce value is 0 and v = 1, so the anchor
                // is 3 and the marker starts two heights above its point.
                marker.setAnchor(0.5f, 1 + 2 * v);

                // Rescheduling stops once v reaches 0, and the anchor is pinned back to exactly 1
                // so the marker rests on the map center.
                if (v > 0.0f) {
                    handler.postDelayed(this, 16);
                } else {
                    marker.setAnchor(0.5f, 1f);
                }
            }
        });
    }

    /**
     * Only fine location is checked, so a coarse-only grant counts as not granted here.
     */
    private boolean checkLocationPermission() {
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Turns on the my-location dot but hides the built-in location button and zoom controls. It
     * does nothing unless the permission is granted and the map exists, so it is called from the
     * map callback and again after a permission grant.
     */
    @SuppressWarnings({"ResourceType"})
    private void enableLocationControls() {
        if (checkLocationPermission()) {
            if (mMap != null && checkLocationPermission()) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
            }
        }
    }

    /**
     * Only sets a RESULT_OK result carrying both coordinates and does not finish the activity, so
     * each caller calls finish() itself afterwards.
     */
    private void returnLocationAndFinish() {
        // Return latitude and longitude to last activity
        Intent data = new Intent();
        data.putExtra(CURRENT_LATITUDE, mLatitude);
        data.putExtra(CURRENT_LONGITUDE, mLongitude);
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Attached before super.onCreate and setContentView, so the layout inflated below already
        // passes through it.
        RobotoInflater.attach(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        // mSight is the crosshair drawn over the map center; the camera listeners make it visible
        // only while the camera is moving.
        mSight = findViewById(R.id.imageViewSight);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Theme.configureActivity(IncidenceMapActivity.this, (Toolbar) findViewById(R.id.toolbar));

        ((ImageView) findViewById(R.id.imageViewSight))
                .setColorFilter(Server.getInstance().getConfig().getMainColor());

        // Initialize google play services sdk
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        // Back button handling
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back always finishes, but the coordinates become the result only when
                // Tools.isLocationValid accepts them. Otherwise the caller receives the default
                // canceled result with no data.
                if (Tools.isLocationValid(mLatitude, mLongitude)) {
                    returnLocationAndFinish();
                }
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    /**
     * Runs once MapsInitializer.initialize in onCreate reports the SDK ready. Each coordinate
     * defaults to 0 when its extra is missing.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Get current location
        mLatitude = getIntent().getDoubleExtra(CURRENT_LATITUDE, 0);
        mLongitude = getIntent().getDoubleExtra(CURRENT_LONGITUDE, 0);

        // Initialize map
        mMapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // The null check stops a later SDK callback from requesting the map and registering the
        // listeners again once mMap is set.
        if (mMap == null) {
            mMapView.getMapAsync(googleMap -> {
                mMap = googleMap;
                // As soon as the camera starts moving, the marker hides and the crosshair takes
                // its place until the idle listener hides the crosshair again.
                mMap.setOnCameraMoveStartedListener(i -> {
                    if (mCenterMarker != null) {
                        mCenterMarker.setVisible(false);
                    }
                    mSight.setVisibility(View.VISIBLE);

                    // Dismiss out of range message
                    if (mInvalidSnackbar != null && mInvalidSnackbar.isShown()) {
                        mInvalidSnackbar.dismiss();
                    }

                });

                mMap.setOnCameraIdleListener(() -> {
                    // The camera target becomes the selected location every time the camera stops,
                    // including after the initial animateCamera below.
                    mLatitude = mMap.getCameraPosition().target.latitude;
                    mLongitude = mMap.getCameraPosition().target.longitude;
                    LatLng center = new LatLng(mLatitude, mLongitude);

                    if (Tools.isLocationValid(mLatitude, mLongitude)) {
                        // The marker is created on the first valid stop and then moved on later
                        // stops, so only one center marker exists. Every valid stop replays the
                        // drop animation.
                        if (mCenterMarker == null) {
                            mCenterMarker = mMap.addMarker(new MarkerOptions()
                                    .position(center)
                                    .icon(BitmapDescriptorFactory.defaultMarker())
                                    .anchor(0.5f, 1)
                                    .visible(true));
                            animateDrop(mCenterMarker);
                        } else {
                            mCenterMarker.setPosition(center);
                            mCenterMarker.setVisible(true);
                            animateDrop(mCenterMarker);
                        }

                        // Dismiss out of range message
                        if (mInvalidSnackbar != null && mInvalidSnackbar.isShown()) {
                            mInvalidSnackbar.dismiss();
                        }
                    } else {
                        if (mCenterMarker != null) {
                            mCenterMarker.setVisible(false);
                        }

                        // Show out of range message
                        if (mInvalidSnackbar == null || !mInvalidSnackbar.isShown()) {
                            mInvalidSnackbar = Snackbar.make(findViewById(android.R.id.content),
                                    R.string.incidence_out_of_radius, Snackbar.LENGTH_INDEFINITE);
                            View snackbarView = mInvalidSnackbar.getView();
                            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                            // Bottom gravity pins the message to the bottom of the content view.
                            params.gravity = Gravity.BOTTOM;
                            snackbarView.setLayoutParams(params);
                            mInvalidSnackbar.show();
                        }
                    }
                    mSight.setVisibility(View.GONE);
                });

                // Enable my location button and controls
                enableLocationControls();

                // Move camera
                Defaults defaults = Preferences.getInstance().getDefaults();
                // Each coordinate falls back to the saved default on its own when it is exactly 0.
                // With no extras, (0, 0) opens on the default location. Latitude 0 with longitude
                // 10 would combine the default latitude with longitude 10.
                Double latitude = mLatitude != 0 ? mLatitude : defaults.getLocationLatitude();
                Double longitude = mLongitude != 0 ? mLongitude : defaults.getLocationLongitude();

                // Once this zoom-14 animation ends, the idle listener places the marker and
                // records the coordinates.
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(new LatLng(latitude, longitude))
                                .zoom(14)
                                .build()));
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_set_location) {
            // Check incidence location
            if (Tools.checkRadiusLocation(mLatitude, mLongitude, this)) {
                // Reached only when Tools.checkRadiusLocation accepts the coordinates; otherwise
                // the item falls through to the superclass and the activity stays open.
                returnLocationAndFinish();
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked and requestCode is ignored, so any granted
        // request enables the location controls.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableLocationControls();
        }
    }

}
