/*
 * Tests how ContentCondition filters JSON items by their visibility rules and picks a best item.
 * The shared instance from getInstance(null) has its location updates stopped and its mLocation
 * field set directly, so each test controls the current fix. tearDown clears mLocation because the
 * instance outlives the test. Items are written with single quotes, which org.json reads
 * leniently, and dates are Unix seconds.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentConditionTest {
    private ContentCondition condition;

    @Before
    public void setUp() {
        condition = ContentCondition.getInstance(null);
        // Stops updates so no fix from the location service replaces the one a test sets.
        condition.stopUpdatingLocation();
        condition.mLocation = null;
    }

    @After
    public void tearDown() {
        condition.mLocation = null;
    }

    private JSONArray shown(String items) throws Exception {
        // Passes a null context; the expected strings list the survivors in input order.
        return condition.filterItemsByVisibility(new JSONArray(items), null);
    }

    private static String titles(JSONArray items) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            titles.append(items.optJSONObject(i).optString("title")).append(' ');
        }
        // Titles are joined with spaces and trimmed, so an empty result gives "".
        return titles.toString().trim();
    }

    @Test
    public void showsOnlyTheItemsWhoseDateWindowIsOpenNow() throws Exception {
        // Seconds, to match the start and end values written into the items.
        long now = System.currentTimeMillis() / 1000;
        String items = "[{'title': 'always'},"
                + " {'title': 'past', 'visibility': {'date': {'start': 1000000000, 'end': " + (now - 60) + "}}},"
                + " {'title': 'open', 'visibility': {'date': {'start': " + (now - 60) + ", 'end': " + (now + 60) + "}}},"
                + " {'title': 'since', 'visibility': {'date': {'start': " + (now - 60) + "}}},"
                + " {'title': 'until', 'visibility': {'date': {'end': " + (now + 60) + "}}},"
                + " {'title': 'future', 'visibility': {'date': {'start': " + (now + 60) + "}}}]";
        // An item without visibility always passes; a missing start or end leaves that side of the
        // window open, so only past (ended a minute ago) and future (starts in a minute) are
        // dropped.
        assertEquals("always open since until", titles(shown(items)));
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void showsTheItemsWithinTheirRadiusOfTheCurrentFixAndNoneWithoutAFix() throws Exception {
        // the fix at the town hall; the market 130 m west, the club 4.5 km north-east
        String items = "[{'title': 'market', 'visibility': {'geolocation': {'coordinates': {'lat': 40.4153, 'lon': -3.7089}, 'radius': 500}}},"
                + " {'title': 'club', 'visibility': {'geolocation': {'coordinates': {'lat': 40.4530, 'lon': -3.6880}, 'radius': 500}}},"
                + " {'title': 'anywhere', 'visibility': {'geolocation': {'coordinates': {'lat': 40.4530, 'lon': -3.6880}}}}]";
        // With no fix, every item with a geolocation rule is hidden, even the one without a
        // radius.
        assertEquals("", titles(shown(items)));

        condition.mLocation = at(40.4155, -3.7074);
        // With a fix, the market about 130 m away is inside its 500 m, the club 4.5 km away is
        // not, and the item without a radius passes at any distance.
        assertEquals("market anywhere", titles(shown(items)));
    }

    @Test
    public void theBestItemIsTheNearestOneShown() throws Exception {
        condition.mLocation = at(40.4155, -3.7074);
        JSONArray items = new JSONArray("[{'title': 'club', 'visibility': {'geolocation': {'coordinates': {'lat': 40.4530, 'lon': -3.6880}}}},"
                + " {'title': 'market', 'visibility': {'geolocation': {'coordinates': {'lat': 40.4153, 'lon': -3.7089}}}},"
                + " {'title': 'hidden', 'visibility': {'platform': {'ios': true}}}]");
        // The hidden item's platform rule names only ios, so it is excluded; of the two shown, the
        // nearer market wins.
        assertEquals("market", condition.getBestItemByVisibility(items, null).optString("title"));
    }

    @Test
    public void theBestDatedItemIsTheLatestStartedOneEvenWeeksLater() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long day = 24 * 3600;
        JSONArray items = new JSONArray("[{'title': 'winter', 'visibility': {'date': {'start': " + (now - 30 * day) + "}}},"
                + " {'title': 'spring', 'visibility': {'date': {'start': " + (now - 20 * day) + "}}}]");
        // Both started and neither has ended; the later start wins, 20 days ago over 30.
        assertEquals("spring", condition.getBestItemByVisibility(items, null).optString("title"));
    }
}
