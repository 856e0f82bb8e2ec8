/*
 * Exercises SearchFragment as MainActivity shows it: typing in the toolbar SearchView, the
 * activity grid and app list, and the map tab with its marker panel and popup menu. Each check
 * reads both the screen and the JSON bodies the test server received on api/v1/search. open()
 * builds the activity, then waits until the container holds SearchFragment and the first
 * empty-text search has answered; type() sets a query and waits for the progress bar to hide.
 * allowLocation grants fine location and seeds a last known location for every provider, so
 * searches carry a geo latitude. answerPrompt feeds a result back to the permission request the
 * activity started.
 */
package com.cyvibex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Server;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/** The search screen as MainActivity opens it (drawer position 1), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * Both fields are set by open(); search is the fragment in the container at that moment.
     */
    private MainActivity activity;
    private SearchFragment search;

    @Before
    public void setUp() throws Exception {
        // Paired with stop() in tearDown, so each test runs against its own started environment.
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /** A fix in the square of the seeded apps (they are 100-300 m from it), as the location allowed. */
    static void allowLocation() {
        // Granting first means the activity sees the permission as held and asks for no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same location, so whichever provider the code reads returns
        // these coordinates with 10 m accuracy.
        for (String provider : lm.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(40.4168);
            location.setLongitude(-3.7038);
            location.setAccuracy(10);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search fragment can be placed after setup returns, so the test waits for it.
        TestEnvironment.await(() -> container() instanceof SearchFragment);
        search = (SearchFragment) container();
        // opening searches the empty text: its answer comes first, so that typing does not cancel it
        TestEnvironment.await(() -> !Server.getInstance().getLastSearchResult().isEmpty());
    }

    private Fragment container() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private SearchView searchView() {
        // The SearchView is the action view of the toolbar's search menu item.
        return (SearchView) activity.getToolbar().getMenu().findItem(R.id.menu_item_search).getActionView();
    }

    /** Types the text and waits for the answer (the progress bar hides). */
    private void type(String text) throws Exception {
        // Setting the text without submitting is enough to start a search.
        searchView().setQuery(text, false);
        View progress = search.getView().findViewById(R.id.progress_bar_categories);
        // A GONE progress bar marks that the search has answered.
        TestEnvironment.await(() -> progress.getVisibility() == View.GONE);
    }

    private List<JsonObject> searches() {
        // The tests take the last element of this list as the newest request body.
        return TestEnvironment.server.received("api/v1/search");
    }

    /** The app the OPEN_APP broadcast put in the container (appInApp=true), once loaded. */
    private void assertOpened(String publicId) throws Exception {
        // Waits for both the fragment type and its loaded app, since the app arrives
        // asynchronously.
        TestEnvironment.await(() -> container() instanceof AppFragment && ((AppFragment) container()).getApp() != null);
        assertEquals(publicId, ((AppFragment) container()).getApp().getPublicId());
    }

    @Test
    public void typingSearchesWithTheLocationOnceAndSuggestsTheResults() throws Exception {
        allowLocation();
        open();
        View progress = search.getView().findViewById(R.id.progress_bar_categories);
        searchView().setQuery("o", false);
        // The progress bar shows at once, before any answer arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestEnvironment.await(() -> progress.getVisibility() == View.GONE);
        // sentBefore is the index of the newest body: with 3 bodies it is 2, and the submit below
        // must still leave 3 (sentBefore + 1), so submitting the same text sends nothing.
        int sentBefore = searches().size() - 1;
        JsonObject sent = searches().get(sentBefore);
        assertEquals("o", sent.get("text").getAsString());
        // The latitude sent is the one allowLocation seeded.
        assertEquals(40.4168, sent.getAsJsonObject("geo").get("lat").getAsDouble(), 1e-9);

        searchView().setQuery("o", true);  // the same text submitted
        shadowOf(getMainLooper()).idle();
        assertEquals(sentBefore + 1, searches().size());

        // suggestions: each result's title on its activity's colour, nearest first
        List<App> results = Server.getInstance().getLastSearchResult();
        // Four seeded apps match "o".
        assertEquals(4, results.size());
        TextView row = searchView().getSuggestionsAdapter().getView(0, null, null).findViewById(R.id.text_view_name);
        assertEquals(results.get(0).getTitle(), row.getText().toString());
        // The row's background colour is the one of the result's main activity.
        assertEquals(results.get(0).getMainActivity().getBackgroundColor(), ((ColorDrawable) row.getBackground()).getColor());

        // The result's index is also its row position in the suggestions, so it serves as the
        // clicked position below.
        int market = results.indexOf(results.stream().filter(a -> a.getPublicId().equals("market")).findFirst().get());
        SearchView.SearchAutoComplete field = searchView().findViewById(androidx.appcompat.R.id.search_src_text);
        // Calls the suggestion listener directly; choosing a row searches the app's title, which
        // narrows the results to one.
        field.getOnItemClickListener().onItemClick(null, null, market, 0);
        TestEnvironment.await(() -> Server.getInstance().getLastSearchResult().size() == 1);
        // Index sentBefore + 1 is the body sent after the click, since the submit above sent none.
        assertEquals("Mercado de Abastos", searches().get(sentBefore + 1).get("text").getAsString());
    }

    /** The person answers the permission prompt on screen. */
    private void answerPrompt(int result) {
        // Robolectric records the permission request as an activity started for result, so its
        // intent carries the names asked for.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theLocationAllowedLaterRunsTheLastSearchAgain() throws Exception {
        // Granted up front, so notifications are not among the prompts answered in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        answerPrompt(PackageManager.PERMISSION_DENIED);  // MainActivity's own location prompt
        type("o");
        int sent = searches().size();
        // With the location denied, the geo object carries no latitude.
        assertFalse(searches().get(sent - 1).getAsJsonObject("geo").has("lat"));

        // back on the search screen, it asks for the location itself, and it is allowed
        activity.onNavigationDrawerItemSelected(MainActivity.FRAGMENT_FAVORITES);
        shadowOf(getMainLooper()).idle();
        activity.onNavigationDrawerItemSelected(MainActivity.FRAGMENT_SEARCH);
        shadowOf(getMainLooper()).idle();
        // Returning to search sends no new request by itself; the search only runs again once the
        // location is granted.
        assertEquals(sent, searches().size());
        // Seeded before answering, so the repeated search has a location to send.
        allowLocation();
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        TestEnvironment.await(() -> searches().size() > sent);
        assertEquals("o", searches().get(sent).get("text").getAsString());
        assertTrue(searches().get(sent).getAsJsonObject("geo").has("lat"));
    }

    @Test
    public void aRotationWithoutTheLocationKeepsTheSearchScreenAndItsGrid() throws Exception {
        // No location is allowed here, so the screen is rebuilt without one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestEnvironment.await(() -> !Server.getInstance().getLastSearchResult().isEmpty());
        controller.recreate();  // the search the recreated screen starts cancels the one still on its way
        activity = controller.get();
        TestEnvironment.await(() -> container() instanceof SearchFragment);
        shadowOf(getMainLooper()).idle();
        GridView gridView = activity.getSupportFragmentManager().findFragmentByTag("ACTIVITIES").getView().findViewById(R.id.grid_view_categories);
        gridView.performItemClick(null, 0, 0);  // "All"
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_view_apps);
        // Choosing All lists every result of the last search.
        assertEquals(Server.getInstance().getLastSearchResult().size(), list.getAdapter().getCount());
    }

    @Test
    public void theActivityGridEnablesActivitiesWithResultsAndSaysWhenThereAreNone() throws Exception {
        open();
        type("o");
        Fragment grid = activity.getSupportFragmentManager().findFragmentByTag("ACTIVITIES");
        GridView gridView = grid.getView().findViewById(R.id.grid_view_categories);
        Adapter adapter = gridView.getAdapter();
        int enabled = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Activity item = (Activity) adapter.getItem(i);
            View cell = adapter.getView(i, null, gridView);
            // Each cell is enabled only when its activity has apps, and its background alpha is
            // full only then.
            assertEquals(item.hasApps(), gridView.getAdapter().isEnabled(i));
            assertEquals(item.hasApps(), cell.getBackground().getAlpha() == 255);  // dimmed to 40% otherwise
            assertTrue(((android.widget.ImageView) cell.findViewById(R.id.image_view_icon)).getDrawable() != null);
            enabled += item.hasApps() ? 1 : 0;
        }
        assertEquals(5, enabled);  // "all", and the activity of each of plaza, market, horno and club
        TextView noResults = grid.getView().findViewById(R.id.text_view_no_results);
        assertEquals(View.GONE, noResults.getVisibility());

        // A text with no matches makes the no-results text visible.
        type("zzz");
        assertEquals(View.VISIBLE, noResults.getVisibility());
    }

    @Test
    public void aTapOnAnActivityListsItsAppsAndATapOnAnAppOpensIt() throws Exception {
        open();
        type("o");
        GridView gridView = activity.getSupportFragmentManager().findFragmentByTag("ACTIVITIES").getView().findViewById(R.id.grid_view_categories);
        Activity market = Server.getInstance().getLastSearchResult().stream()
                .filter(a -> a.getPublicId().equals("market")).findFirst().get().getMainActivity();
        // The loop compares by identity, so the grid must hold the very Activity objects of the
        // search results; without a match it would run past the adapter's end.
        int position = 0;
        while (gridView.getAdapter().getItem(position) != market) position++;
        gridView.performItemClick(null, position, 0);
        shadowOf(getMainLooper()).idle();

        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.app_list_fragment);
        ListView listView = list.getView().findViewById(R.id.list_view_apps);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Mercado de Abastos", ((App) listView.getAdapter().getItem(0)).getTitle());
        // The toolbar title becomes the chosen activity's full name.
        assertEquals(market.getFullName(), activity.getToolbar().getTitle().toString());

        listView.performItemClick(null, 0, 0);
        assertOpened("market");
    }

    private GoogleMap openMap() throws Exception {
        ((TabHost) search.getView().findViewById(R.id.tab_host)).setCurrentTab(1);
        shadowOf(getMainLooper()).idle();
        MapView mapView = activity.getSupportFragmentManager().findFragmentByTag("MAP").getView().findViewById(R.id.map);
        // A one-element array lets the callback hand the map out, since a lambda cannot assign a
        // local variable; the callback runs during the idle below.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    private Marker markerOf(GoogleMap map, String publicId) {
        LatLng at = Server.getInstance().getLastSearchResult().stream()
                .filter(a -> a.getPublicId().equals(publicId)).findFirst().get().getLatLng();
        // Markers are matched to apps by position, comparing each marker with the app's LatLng.
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(at)).findFirst().get();
    }

    @Test
    public void theMapMarksTheResultsAndAMarkerTapShowsTheAppThatThePanelOpens() throws Exception {
        allowLocation();
        open();
        type("o");
        GoogleMap map = openMap();
        // One marker for each of the four results, with my-location shown since the location is
        // allowed.
        assertEquals(4, map.getMarkers().size());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(16f, map.getCameraPosition().zoom, 0f);  // first at the user's place, west of Greenwich
        LatLng camera = map.getCameraPosition().target;  // then the middle of the four places
        assertTrue(camera.latitude > 40.4153 && camera.latitude < 40.453);
        assertTrue(camera.longitude > -3.7089 && camera.longitude < -3.688);

        // A marker tap fills the panel with the app's title, distance, colour and logo.
        map.clickMarker(markerOf(map, "market"));
        View panel = activity.getSupportFragmentManager().findFragmentByTag("MAP").getView().findViewById(R.id.infowindow_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Mercado de Abastos", ((TextView) panel.findViewById(R.id.infowindow_textview_title)).getText().toString());
        assertEquals("463 m", ((TextView) panel.findViewById(R.id.infowindow_textview_distance)).getText().toString());
        assertEquals(android.graphics.Color.parseColor("#2E8B57"), ((ColorDrawable) panel.getBackground()).getColor());
        android.widget.ImageView logo = panel.findViewById(R.id.infowindow_imageview);
        // The logo is loaded asynchronously, so the test waits for it.
        TestEnvironment.await(() -> logo.getDrawable() != null);

        // A tap on the panel opens the app shown in it.
        panel.performClick();
        assertOpened("market");
    }

    @Test
    public void thePanelMenuKeepsFavouritesAndMailsCallsMapsAndShares() throws Exception {
        open();
        type("o");
        GoogleMap map = openMap();
        map.clickMarker(markerOf(map, "market"));
        View panel = activity.getSupportFragmentManager().findFragmentByTag("MAP").getView().findViewById(R.id.infowindow_view);
        // This button opens the panel's popup menu.
        panel.findViewById(R.id.infowindow_imagebutton_cyvibex).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is taken from the shadow so the test can pick menu items directly.
        PopupMenu.OnMenuItemClickListener click = shadowOf(popup).getOnMenuItemClickListener();

        click.onMenuItemClick(popup.getMenu().findItem(R.id.action_add_favorites));
        // Adding to favourites hides the add item and shows the remove item.
        assertFalse(popup.getMenu().findItem(R.id.action_add_favorites).isVisible());
        assertTrue(popup.getMenu().findItem(R.id.action_remove_favorites).isVisible());

        click.onMenuItemClick(popup.getMenu().findItem(R.id.action_email));
        // Each menu item starts an intent, read off the shadow's queue in order.
        assertEquals("puestos@market.example", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click.onMenuItemClick(popup.getMenu().findItem(R.id.action_phone));
        assertEquals("tel:+34910000002", shadowOf(activity).getNextStartedActivity().getDataString());
        click.onMenuItemClick(popup.getMenu().findItem(R.id.action_map));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("geo:40.4153,-3.7089"));
        click.onMenuItemClick(popup.getMenu().findItem(R.id.action_share));
        // Sharing starts a chooser, so the shared intent sits inside its EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the app's link, SERVER_APP_URL followed by @market.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(Server.SERVER_APP_URL + "@market"));
    }
}
