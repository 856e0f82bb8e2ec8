/*
 * Opens real app contents and checks the map, location and PDF paths end to end against the test
 * server. openContent opens the @plaza app and moves its AppFragment to one content, waiting for
 * the fragment tagged with that content id. The location test works on the ContentCondition
 * singleton, whose location updates setUp and tearDown stop around each test.
 */
package com.cyvibex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentManager;

import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.ContentCondition;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One job of the app through each stand-in: the map, fused location and the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        // Stopped after start() has reset the singletons, on an instance asked for with a null
        // context; the location test starts updates itself by asking with the application.
        ContentCondition.getInstance(null).stopUpdatingLocation();
    }

    @After
    public void tearDown() {
        // Stopping again before stop() keeps this test's repeating location task from running on
        // after it.
        ContentCondition.getInstance(null).stopUpdatingLocation();
        TestEnvironment.stop();
    }

    private static AppActivity openContent(String contentId) throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        FragmentManager fragments = activity.getSupportFragmentManager();
        ((AppFragment) fragments.findFragmentById(R.id.container)).goToContent(contentId, null);
        TestEnvironment.await(() -> fragments.findFragmentByTag(contentId) != null);
        return activity;
    }

    @Test
    public void aMapContentPlacesTheAppsMarkersAndTrack() throws Exception {
        AppActivity activity = openContent("plz00011");
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("plz00011").getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        TestEnvironment.await(() -> map.get() != null && map.get().getMarkers().size() == 2);

        // Markers are read in the order the map holds them.
        Marker townHall = map.get().getMarkers().get(0);
        assertEquals("Plaza Mayor", townHall.getTitle());
        assertEquals("Ayuntamiento", townHall.getSnippet());
        assertEquals(-3.7089, map.get().getMarkers().get(1).getPosition().longitude, 1e-9);
        assertEquals(2, map.get().getPolylines().get(0).getPoints().size());
        assertEquals(0xFFFF0000, map.get().getPolylines().get(0).getColor());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.get().getMapType());
    }

    @Test
    public void theVisibilityRulesPickUpTheDevicesLocationFixAndDropItWhenLocationIsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4155);
        fix.setLongitude(-3.7074);
        fix.setTime(System.currentTimeMillis());
        // The fix is stamped with the current time so it counts as fresh. It lies about 130 m from
        // the coordinates below: 0.0002 degrees of latitude is about 22 m, and 0.0015 degrees of
        // longitude at latitude 40.4 is about 127 m.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // org.json accepts the single-quoted strings used here.
        JSONObject nearTheMarket = new JSONObject("{'geolocation': {'coordinates': {'lat': 40.4153, 'lon': -3.7089}, 'radius': 500}}");
        // No fix has reached the instance yet, so the condition fails.
        assertFalse(ContentCondition.getInstance(null).evaluateCondition(nearTheMarket, null));

        // Asking again with the application context starts the location task, and await polls
        // until the fix makes the condition true.
        ContentCondition condition = ContentCondition.getInstance(app); // its location task runs at once, then every 10 s
        TestEnvironment.await(() -> condition.evaluateCondition(nearTheMarket, null));

        // After fine location is denied and the task is restarted, the known fix must be dropped,
        // which the await waits for.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        condition.stopUpdatingLocation();
        ContentCondition.getInstance(app);
        TestEnvironment.await(() -> !condition.evaluateCondition(nearTheMarket, null));
    }

    @Test
    public void aPdfContentIsDownloadedAndShown() throws Exception {
        AppActivity activity = openContent("plz00006");
        PDFView pdf = activity.findViewById(R.id.pdfview);
        // Pages appear only after the download and rendering, so the count is polled before it is
        // checked to be exactly 2.
        TestEnvironment.await(() -> pdf.getPageCount() > 0);
        assertEquals(2, pdf.getPageCount());
    }
}
