/*
 * Exercises the incidences screen of MainActivity under Robolectric, with the test environment
 * started before and stopped after each test. The open helper stores incidence identifiers in
 * Preferences, opens the screen from the drawer and waits for the progress bar to hide. The tests
 * then check the listed rows, the empty text that starts a new report, a retry after a failed
 * load, and forgetting one or all incidences through the row context menu.
 */
package com.cyvibex.app;

import static android.os.Looper.getMainLooper;
import static com.cyvibex.app.MainActivityTest.click;
import static com.cyvibex.app.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.fragments.IncidencesFragment;
import com.belrenia.core.model.Preferences;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.base.DataHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The incidences screen (drawer position 6) with this device's reports 501 and 502 of plaza-council. */
@RunWith(RobolectricTestRunner.class)
public class IncidencesFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    private IncidencesFragment open(String... ids) throws InterruptedException {
        // Preferences is configured with the application before identifiers are added to it.
        Preferences.getInstance().configure(RuntimeEnvironment.getApplication());
        for (String id : ids) {
            Preferences.getInstance().addIncidenceIdentifier(id);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.incidences_button);
        IncidencesFragment fragment = (IncidencesFragment) shown(main);
        // The load is asynchronous, and the progress bar hides whether it succeeded or failed, so
        // callers check the outcome themselves.
        TestEnvironment.await(() -> !visible(fragment, R.id.progressBar));
        return fragment;
    }

    private static boolean visible(IncidencesFragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ListView list(IncidencesFragment fragment) {
        return fragment.getView().findViewById(R.id.listView);
    }

    /** A long press on a row and a pick in its context menu. */
    private static void forget(IncidencesFragment fragment, int item) {
        List<Integer> items = new ArrayList<>();
        // Builds a ContextMenu proxy that handles every call as an add with the item id in
        // args[1]. It records that id and returns a RoboMenuItem for it, so the menu the fragment
        // builds can be inspected without a real long press.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    items.add((Integer) args[1]);
                    return new RoboMenuItem((Integer) args[1]);
                });
        // The menu info names position 0 with a null target view, so the row acted on is the first
        // one.
        fragment.onCreateContextMenu(menu, list(fragment), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        // The item must have been offered in the menu before selecting it means anything.
        assertTrue(items.contains(item));
        fragment.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void listsThisDevicesIncidencesWithStateAndDate() throws Exception {
        IncidencesFragment fragment = open("501", "502");
        ListView list = list(fragment);
        // Both stored identifiers come back from the server as one row each.
        assertEquals(2, list.getCount());
        assertEquals(main.getString(R.string.title_section_incidences), main.getToolbar().getTitle().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertFalse(((TextView) row.findViewById(R.id.textViewState)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.textViewDate)).getText().toString().isEmpty());
        // With rows present, the no-incidences text stays hidden.
        assertFalse(visible(fragment, R.id.textViewNoIncidences));
    }

    @Test
    public void withNoIncidencesItOffersANewReport() throws Exception {
        IncidencesFragment fragment = open();
        assertTrue(visible(fragment, R.id.textViewNoIncidences));
        fragment.getView().findViewById(R.id.textViewNoIncidences).performClick();
        // Tapping the empty text first fills DataHolder and then starts IncidenceActivity. Both
        // happen asynchronously, so each is awaited in turn.
        TestEnvironment.await(() -> DataHolder.getData() != null);
        TestEnvironment.await(() -> shadowOf(main).peekNextStartedActivity().getComponent() != null);
        assertEquals(IncidenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadOffersRetry() throws Exception {
        String live = com.belrenia.core.model.Server.BASE_URL;
        // The live URL is kept so it can be restored. This address makes the first load fail,
        // which the retry button check confirms.
        com.belrenia.core.model.Server.BASE_URL = "http://127.0.0.1:9/";
        IncidencesFragment fragment = open("501", "502");
        assertTrue(visible(fragment, R.id.buttonRetry));

        // Restoring the URL before tapping retry lets the second load succeed and list both rows.
        com.belrenia.core.model.Server.BASE_URL = live;
        fragment.getView().findViewById(R.id.buttonRetry).performClick();
        TestEnvironment.await(() -> list(fragment).getCount() == 2);
        assertFalse(visible(fragment, R.id.buttonRetry));
    }

    @Test
    public void forgetsOneIncidence() throws Exception {
        IncidencesFragment fragment = open("501", "502");
        // Context item 1 forgets just the chosen row, leaving one.
        forget(fragment, 1);
        TestEnvironment.await(() -> list(fragment).getCount() == 1);
    }

    @Test
    public void forgetsAllIncidencesAfterConfirmation() throws Exception {
        IncidencesFragment fragment = open("501", "502");
        // Item 2 forgets every incidence, but only after a confirmation dialog.
        forget(fragment, 2);
        // Pressing the dialog's positive button empties the list, and the empty text shows again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnvironment.await(() -> list(fragment).getCount() == 0);
        assertTrue(visible(fragment, R.id.textViewNoIncidences));
    }
}
