/*
 * Shows a map content's point items as red markers and its tracks as polylines on a Google map
 * hosted in a SupportMapFragment, and opens linked content when a marker or its info window is
 * tapped. Either the four-argument constructor, or the three-argument one followed by
 * initWithData, loads items and tracks from the content JSON, appends those of referenced map
 * contents, and then asks the fragment for the map. When the map arrives, the listeners are set
 * and prepare runs before update, since update clears the marker lookup that prepare creates. The
 * host calls resume, saveCamera, lowMemory and destroy along the fragment's lifecycle, and a
 * camera kept by saveCamera is restored by the next prepare.
 */
package com.cyvibex.core.components;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.ContentCondition;
import com.cyvibex.core.model.Tools;
import com.cyvibex.core.tools.Color;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Map {
	private Context mContext;
	private GoogleMap mMap;
	private SupportMapFragment mMapView;
	/**
	 * Links each drawn marker to its item JSON so the click listeners can read title, msg and
	 * link; it is refilled on every update.
	 */
	private java.util.Map<Marker, JSONObject> mMapMarkers;
	private AppFragment mAppFragment;
	/**
	 * mInitialized becomes true only inside the map callback. mLayoutControls is true only via
	 * initWithData and gives a fixed map with zoom buttons and a wider starting zoom.
	 */
	private Boolean mInitialized, mLayoutControls;
    private JSONObject mData;
	private JSONArray mItems, mTracks;
	private CameraPosition mCamera;
	/**
	 * Holds a camera move that failed because the map had no layout yet, for the map-loaded
	 * callback to replay.
	 */
	private CameraUpdate mPendingCameraUpdate;
	
	public Map(Context context, SupportMapFragment mapView, AppFragment fragment) {
		mLayoutControls = mInitialized = Boolean.FALSE;
		mContext = context;
		mMapView = mapView;
		mAppFragment = fragment;
	}

	public Map(Context context, SupportMapFragment mapView, JSONObject data, AppFragment fragment) {
		mLayoutControls = mInitialized = Boolean.FALSE;
		mContext = context;
		mMapView = mapView;
		mAppFragment = fragment;
		mData = data;
		// only keep items and tracks that are visible for the current app state
		if (data.has("items")) {
			mItems = ContentCondition.getInstance(fragment.getContext())
					.filterItemsByVisibility(data.optJSONArray("items"), fragment.getApp());
		} else {
			mItems = new JSONArray();
		}
		mTracks = ContentCondition.getInstance(fragment.getContext())
				.filterItemsByVisibility(data.optJSONArray("tracks"), fragment.getApp());
		// Items and tracks appended from external sources here are not passed through the
		// visibility filter.
		getExternalSources(data.optJSONArray("externalDataSources"));
		init();
	}

	/**
	 * True only when both fine and coarse location permissions are granted and the system location
	 * mode is not off; a missing location-mode setting also counts as false.
	 */
	private boolean checkLocationPermission() {
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException ex) {
			return false;
		}
		return (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}
	
	/**
	 * Appends, in listed order, the items and tracks of each referenced content whose kind is "mp"
	 * to mItems and mTracks, creating either array if null. Ids with no content are skipped
	 * silently and contents of any other kind are only logged.
	 */
	private void getExternalSources(JSONArray sources){
		if(sources != null){
			for(int i=0; i<sources.length(); i++){
				// Each entry must be a content id string; any other type makes this cast throw.
				String contentId = (String)sources.opt(i);
				JSONObject content = mAppFragment.getApp().getContent(contentId, Boolean.FALSE);
				if(content != null){
					// check that is a map and get items
					if(content.optString("kind").equals("mp")){
                		JSONObject cdata = content.optJSONObject("data");
                		if(cdata.has("items")){
                			if(mItems == null){
                				mItems = new JSONArray();
                			}
                			JSONArray items = cdata.optJSONArray("items");
                			for(int j=0; j<items.length(); j++){
                				mItems.put(items.opt(j));
                			}
                		}
                		if(cdata.has("tracks")){
                			if(mTracks == null){
                				mTracks = new JSONArray();
                			}
                			JSONArray tracks = cdata.optJSONArray("tracks");
                			for(int j=0; j<tracks.length(); j++){
                				mTracks.put(tracks.opt(j));
                			}
                		}
                	}else{
                		Log.e("ERROR", String.format("Trying to get external datasource from %s that is not a map: %s", mData.optString("contentId"), content.optString("contentId")));
                	}
				}
			}
		}
	}
	
	private void init() {
        if (!mInitialized) {
        	// Listeners and the first prepare and update run only once the map is delivered; until
        	// then mMap is null, so resume, saveCamera and update do nothing.
        	mMapView.getMapAsync(googleMap -> {
				mMap = googleMap;
				if (mMap != null) {
					mInitialized = Boolean.TRUE;
					mMap.setOnMarkerClickListener(marker -> {
						JSONObject mapMarker = mMapMarkers.get(marker);
						String title = Tools.clearString(mapMarker.optString("title"));
						String msg = Tools.clearString(mapMarker.optString("msg"));
						String link = Tools.clearString(mapMarker.optString("link"));
						// A marker with only a link opens it at once, and returning true consumes
						// the tap so no info window appears. Returning false keeps the default
						// behaviour of showing the title and snippet window, whose tap is handled
						// by the next listener.
						if (title.isEmpty() && msg.isEmpty() && !link.isEmpty()) {
							mAppFragment.goToContent(link, mMapView);
							return true;
						}
						return false;
					});
					mMap.setOnInfoWindowClickListener(marker -> {
						JSONObject mapMarker = mMapMarkers.get(marker);
						String link = Tools.clearString(mapMarker.optString("link"));
						if (!link.isEmpty()) {
							mAppFragment.goToContent(link, mMapView);
						}
					});
				}
				prepare();
				update();
        	});
        }
	}
	
    /**
     * After this mMap is null, so resume, prepare and update do nothing.
     */
    public void destroy() {
        if (mMapView != null) {
        	mMapView.onDestroy();
        }
        if (mMap != null) {
        	mMap = null;
        }
    }
    
    /**
     * Reads mMap directly, so it needs the map to have been delivered and not yet destroyed.
     */
    public int getMapType() {
    	return mMap.getMapType();
    }
	
	public void initWithData(JSONObject data, AppFragment fragment) {
		// Used with the three-argument constructor; here items and tracks are only copied, not
		// visibility-filtered.
		mLayoutControls = Boolean.TRUE;
        mData = data;
        mAppFragment = fragment;
        if (data.has("items")) {
        	mItems = copy(data.optJSONArray("items"));
        } else {
        	mItems = new JSONArray();
        }
		mTracks = copy(data.optJSONArray("tracks"));
        getExternalSources(data.optJSONArray("externalDataSources"));
        init();
	}
    
	/**
	 * Layout data is bound again on every scroll and visit, so external items and tracks are
	 * appended to a copy and never to the component's own arrays.
	 */
	private static JSONArray copy(JSONArray source) {
		// A missing array stays null instead of becoming empty; update allows null tracks.
		if (source == null) {
			return null;
		}
		JSONArray copy = new JSONArray();
		for (int i = 0; i < source.length(); i++) {
			copy.put(source.opt(i));
		}
		return copy;
	}

	public void lowMemory() {
    	if (mMapView != null) {
    		mMapView.onLowMemory();
    	}
	}
	
	public void prepare() {
		if (mMap != null) {
			mMapMarkers = new HashMap<>();
			if (checkLocationPermission()) {
				mMap.setMyLocationEnabled(true);
			}
			// Layout maps get zoom buttons but no gestures or location button; other maps keep
			// gestures and show the location button when permitted.
			if (mLayoutControls) {
				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.getUiSettings().setAllGesturesEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
			} else {
				if (checkLocationPermission()) {
					mMap.getUiSettings().setMyLocationButtonEnabled(true);
				}
			}
			// A position kept by saveCamera wins over the device location, so the view survives a
			// return to the map.
			if (mCamera != null) {
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCamera));
			} else {
				LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					if (checkLocationPermission()) {
						Location bestLocation = null;
						// Picks the most accurate last known fix across enabled providers, a
						// smaller accuracy radius being better; fixes of 30 m and 8 m yield the 8
						// m one.
						for (String provider : locationManager.getProviders(true)) {
							Location location = locationManager.getLastKnownLocation(provider);
							if (location == null) { continue; }
							if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
								bestLocation = location;
							}
						}
						// With no cached fix on any provider an error dialog is shown and the
						// camera stays where it is.
						if (bestLocation == null) {
							new AlertDialog.Builder(mAppFragment.requireContext())
								.setTitle(R.string.dialog_error_title)
								.setMessage(R.string.dialog_error_gps)
								.setPositiveButton(android.R.string.yes, (d, which) -> {
									d.dismiss();
								}).show();
						} else {
							// A fix of exactly 0,0 is treated as no position and the camera is not
							// moved.
							if (bestLocation.getLatitude() != 0 || bestLocation.getLongitude() != 0) {
								double lat = bestLocation.getLatitude();
								double lon = bestLocation.getLongitude();
								LatLng home = new LatLng(lat, lon);
								// Zoom 10 for layout maps and 12 otherwise, with a 45 degree tilt
								// and north up.
								mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(home, mLayoutControls ? 10 : 12, 45, 0)));
							}
						}
					}
				}
			}
		}
	}
	
	public void resume() {
		if ((mMap != null) && (mMapView != null)) {
			mMapView.onResume();
			// Redraws everything from the current items and tracks on each resume.
			update();
		}
	}
	
	public void saveCamera()  {
        if (mMap != null) {
        	mCamera = mMap.getCameraPosition();
        }
	}
	
	public void setMapType(int type) {
		mMap.setMapType(type);
	}

	public void update() {
		if (mMap != null) {
			// Everything is cleared before redrawing, so repeated calls never duplicate markers,
			// and the marker lookup is reset to match.
			mMap.clear();
			mMapMarkers.clear();
	        // Bounds start inverted at the int extremes so the first point sets all four edges; a
	        // single point at 40, -3 makes north and south 40 and east and west -3.
	        double north = Integer.MIN_VALUE;
	        double south = Integer.MAX_VALUE;
	        double west = Integer.MAX_VALUE;
	        double east = Integer.MIN_VALUE;
	        for (int j = 0; j < mItems.length(); j++) {
	        	JSONObject jItem = mItems.optJSONObject(j);
	        	// A malformed item, such as one without geolocation, is logged and skipped without
	        	// touching the other markers or the bounds.
	        	try {
	        		JSONObject jLoc = jItem.optJSONObject("geolocation");
	        		LatLng location = new LatLng(jLoc.optDouble("lat"), jLoc.optDouble("lon"));
	        		MarkerOptions options = new MarkerOptions().position(location);
	        		String name = Tools.clearString(jItem.optString("title"));
	        		if (!name.isEmpty()) {
	        			options.title(name);
	        		}
	        		String msg = Tools.clearString(jItem.optString("msg"));
	        		if (!msg.isEmpty()) {
	        			options.snippet(msg);
	        		}
	        		options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    Marker marker = mMap.addMarker(options);
                    mMapMarkers.put(marker, jItem);
	                north = Math.max(location.latitude, north);
	                south = Math.min(location.latitude, south);
	                east = Math.max(location.longitude, east);
	                west = Math.min(location.longitude, west);
	        	} catch (Exception e) {
                    Log.e("ERROR", "Error on load map marker: " + e.getLocalizedMessage());
	        	}
	        }
	        if(mTracks != null){
	        	for (int i = 0; i < mTracks.length(); i++) {
	        		JSONObject jPolyline = mTracks.optJSONObject(i);
	        		ArrayList<LatLng> latLngs = new ArrayList<>();
	        		JSONArray jPoints = jPolyline.optJSONArray("points");
	        		// Each point is a [latitude, longitude] pair that is added to the line and
	        		// widens the bounds.
	        		for (int j = 0; j < jPoints.length(); j++) {
	        			JSONArray pointArray = jPoints.optJSONArray(j);
	        			LatLng latLng = new LatLng(pointArray.optDouble(0), pointArray.optDouble(1));
	        			latLngs.add(latLng);
	        			
	        			north = Math.max(latLng.latitude, north);
		                south = Math.min(latLng.latitude, south);
		                east = Math.max(latLng.longitude, east);
		                west = Math.min(latLng.longitude, west);
	        		}
	        		// Width is taken in dp with a default of 3 and scaled by screen density; at
	        		// density 2.0 a width of 3 draws 6 px.
	        		float lineWidth = jPolyline.optInt("lineWidth", 3);
	        		float density = mContext.getResources().getDisplayMetrics().density;
	    			int lineColor;
	    			// An explicit colour string is parsed with Color.iOSAlphaColor; otherwise the
	    			// app theme picks a colour by the track's index.
	    			if(jPolyline.optString("color", null) != null){
	        			lineColor = Color.iOSAlphaColor(jPolyline.optString("color", "#000000"));
	        		}else{
	    				lineColor = mAppFragment.getApp().getTheme().getColorForTrack(i);
	        		}
	    			
	        		mMap.addPolyline(new PolylineOptions()
	        					.geodesic(true)
	        					.width(lineWidth * density)
	        					.color(lineColor)
	        					.addAll(latLngs));
	        	}
	        }
            LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(north, east))
                        .include(new LatLng(south, west))
                        .build();
            // newLatLngBounds needs the map's size, so animating it before layout throws; the move
            // then stays in mPendingCameraUpdate and is replayed once on map load, while a
            // successful animation clears it.
            try {
            	// A single point without tracks gives bounds with no area, so center on it at zoom 17
            	// instead.
            	if (mItems.length() == 1 && (mTracks == null || mTracks.length() == 0)) {
                	JSONObject jLoc = mItems.optJSONObject(0).optJSONObject("geolocation");
                	LatLng location = new LatLng(jLoc.optDouble("lat"), jLoc.optDouble("lon"));
                	mPendingCameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 17);
            	} else {
                	// Fits every marker and track point with 50 px of padding, animated over 600
                	// ms.
                	mPendingCameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
            	}
                mMap.animateCamera(mPendingCameraUpdate, 600, null);
                mPendingCameraUpdate = null;
            } catch (Exception e) {
                // map not laid out yet: animate once it has loaded
                mMap.setOnMapLoadedCallback(() -> {
                    if (mPendingCameraUpdate != null) {
		            	mMap.animateCamera(mPendingCameraUpdate, 600, null);
		            	mPendingCameraUpdate = null;
                    }
                });
            }
            // Applied on every update, overriding any earlier setMapType: "sa" gives satellite,
            // "hy" hybrid, and any other or missing value normal.
            String mapType = mData.optString("mapType", "");
            switch (mapType) {
				case "sa":
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				case "hy":
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					break;
				default:
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
			}
		}
	}
}
