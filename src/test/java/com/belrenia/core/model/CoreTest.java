/*
 * Checks that initCore fetches an owner's defaults from the test server into Preferences and
 * reports success, and that an unknown owner makes it return false and leaves no defaults stored.
 */
package com.belrenia.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrenia.core.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest extends StandInTest {

    @Test
    public void initLoadsTheOwnersDefaults() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(initCore(activity, "plaza-council"));

        Defaults defaults = Preferences.getInstance().getDefaults();
        // Radius 3000, latitude 40.4155 and the required consent flag are the plaza-council values
        // the other tests rely on.
        assertEquals(3000, defaults.getRadius());
        assertEquals(40.4155, defaults.getLocationLatitude(), 1e-9);
        assertTrue(defaults.rgpdRequired());
        // The defaults request names the owner under id.
        assertEquals("plaza-council", server.received("reports/api/v1/defaults").get(0).get("id").getAsString());
    }

    @Test
    public void initFailsForAnUnknownOwner() throws Exception {
        // Defaults live in the Preferences singleton, so they are cleared first; the null check
        // below then depends only on this failed call.
        Preferences.getInstance().setDefaults(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(initCore(activity, "nobody"));
        assertNull(Preferences.getInstance().getDefaults());
    }
}
