/*
 * Checks the location picker that IncidenceActivity opens from its map button. The picker is built
 * from the intent the form started, and its map is dragged to move the marker. The set-location
 * menu item then either finishes with the point as an OK result, or, for a point too far from the
 * owner's default location, shows an error dialog and keeps the picker open.
 */
package com.belrenia.core.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrenia.core.R;
import com.belrenia.core.StandInTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IncidenceMapActivityTest extends StandInTest {

    @Test
    public void returnsThePickedPointToTheForm() throws Exception {
        IncidenceActivity form = IncidenceActivityTest.openForm();
        form.findViewById(R.id.buttonOpenMap).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        IncidenceMapActivity picker = Robolectric.buildActivity(IncidenceMapActivity.class, open).setup().get();
        GoogleMap map = IncidenceActivityTest.map(picker);
        // The camera opens on the owner's default latitude, 40.4155, the value CoreTest reads from
        // the defaults.
        assertEquals(40.4155, map.getCameraPosition().target.latitude, 1e-9);

        map.drag(new LatLng(40.4170, -3.7060));
        // Idling the main looper lets the drag's pending work run before the marker is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(map.getMarkers().get(0).isVisible());
        shadowOf(picker).clickMenuItem(R.id.action_set_location);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivers the picker's result intent to the form the way the system would. The form then
        // moves its own marker to the returned point, 40.4170, -3.7060.
        shadowOf(form).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        LatLng marker = IncidenceActivityTest.map(form).getMarkers().get(0).getPosition();
        assertEquals(40.4170, marker.latitude, 1e-9);
        assertEquals(-3.7060, marker.longitude, 1e-9);
    }

    @Test
    public void refusesAPointOutsideTheArea() throws Exception {
        IncidenceActivity form = IncidenceActivityTest.openForm();
        form.findViewById(R.id.buttonOpenMap).performClick();
        IncidenceMapActivity picker = Robolectric.buildActivity(IncidenceMapActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        GoogleMap map = IncidenceActivityTest.map(picker);
        // 40.5 is 0.0845 degrees north of the default latitude 40.4155, roughly 9 km, which the
        // picker treats as out of radius.
        map.drag(new LatLng(40.5, -3.7074));
        shadowOf(getMainLooper()).idle();

        shadowOf(picker).clickMenuItem(R.id.action_set_location);
        IncidenceActivityTest.dialog(R.string.incidence_out_of_radius);
        assertFalse(picker.isFinishing());
        // Going back cancels instead: the picker finishes with RESULT_CANCELED and hands no point
        // to the form.
        picker.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
