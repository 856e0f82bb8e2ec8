/*
 * Drives the app's bottom sheets in a Robolectric AppActivity. setUp launches "@plaza" through
 * ListContentsTest.launch and keeps the controller, the activity and the AppFragment in
 * R.id.container, which the tests use to open, navigate and close sheets. sheets() filters the
 * activity's fragments for SheetFragment, so its size is the number of sheets open at that moment.
 * Because fragment transactions land later, every test waits on that count, or on a sheet's back
 * stack, through TestEnvironment.await. TestEnvironment.start and stop bracket each test.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static com.cyvibex.core.fragments.ListContentsTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Contents shown in bottom sheets over the app. */
@RunWith(RobolectricTestRunner.class)
public class SheetContentsTest {
    /**
     * Kept so a test can recreate the activity; after a recreate the activity field must be read
     * from it again, as the recreation test does.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private AppFragment app;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        controller = ListContentsTest.launch("@plaza");
        activity = controller.get();
        app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /**
     * Rebuilt on every call from the fragment manager's current list, so it reflects transactions
     * committed since the last call; it is empty when no sheet is open.
     */
    private List<SheetFragment> sheets() {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SheetFragment).map(f -> (SheetFragment) f).collect(Collectors.toList());
    }

    /** Opens the guide (a detail list) in a sheet that allows navigation. */
    private SheetFragment openGuideSheet() throws Exception {
        // Opening content plz00020 shows it in a sheet; the helper waits until exactly one sheet
        // exists and returns it.
        app.goToContent("plz00020", content(activity));
        TestEnvironment.await(() -> sheets().size() == 1);
        return sheets().get(0);
    }

    private ListView list(SheetFragment sheet) {
        // Reads R.id.listView from the first fragment in the sheet's child fragment manager, where
        // the sheet keeps its pages; get(0) throws if the sheet has no page yet.
        return sheet.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
    }

    @Test
    public void aSheetShowsAContentNavigatesInsideItAndCloses() throws Exception {
        SheetFragment sheet = openGuideSheet();
        FragmentManager inside = sheet.getChildFragmentManager();
        assertEquals("Guía", sheet.getToolbar().getTitle().toString());
        List<String> related = new ArrayList<>();
        // Listens on the local broadcast manager for RelationFragment.APP_RELATED and records each
        // intent's public id extra, so a relation click can be seen without any page being pushed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                related.add(intent.getStringExtra(RelationFragment.APP_RELATED_PUBLIC_ID));
            }
        }, new IntentFilter(RelationFragment.APP_RELATED));

        list(sheet).performItemClick(null, 12, 12); // "Mercado de Abastos": a relation fires its intent, adds no page
        // LocalBroadcastManager delivers on the main thread, so the looper is idled before the
        // list of received ids is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("@market"), related);
        assertEquals(0, inside.getBackStackEntryCount());

        list(sheet).performItemClick(null, 1, 1); // "Historia"
        // A content item pushes a page on the sheet's child back stack, so the count going from 0
        // to 1 marks the navigation; the toolbar then carries the new page's title.
        TestEnvironment.await(() -> inside.getBackStackEntryCount() == 1);
        assertTrue(inside.getFragments().get(0) instanceof TextFragment);
        assertEquals("Historia", sheet.getToolbar().getTitle().toString());
        assertEquals("plz00001", content(activity).getTag());

        app.closeActiveSheet();
        TestEnvironment.await(() -> sheets().isEmpty());
    }

    @Test
    public void aSheetComesBackAfterARecreationAndCloses() throws Exception {
        openGuideSheet();
        // recreate destroys and rebuilds the activity; the sheet must come back with its toolbar
        // title, and it is read only through the new activity's fragment manager.
        controller.recreate();
        activity = controller.get();
        assertEquals("Guía", sheets().get(0).getToolbar().getTitle().toString());
        sheets().get(0).close();
        TestEnvironment.await(() -> sheets().isEmpty());
    }

    @Test
    public void aSheetOpensOverASheetAndBothCloseTogether() throws Exception {
        SheetFragment guide = openGuideSheet();
        list(guide).performItemClick(null, 9, 9); // "Horarios" is a sheet of its own
        TestEnvironment.await(() -> sheets().size() == 2);

        // One call removes both stacked sheets; afterwards the content under them reports
        // plz00001.
        app.closeAllSheets();
        TestEnvironment.await(() -> sheets().isEmpty());
        assertEquals("plz00001", content(activity).getTag());
    }
}
