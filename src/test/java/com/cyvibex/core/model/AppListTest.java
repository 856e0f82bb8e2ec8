/*
 * Tests AppList's favourites and recents and the LIST_UPDATE_NOTIFICATION broadcast it sends.
 * setUp initialises CyvibexCore and registers a receiver that appends each such broadcast to
 * heard. open() loads an app through Server.getApp, which makes it recent and announces it. Both
 * lists order apps by time stamps in milliseconds, so the helpers sleep between changes to keep
 * those stamps distinct.
 */
package com.cyvibex.core.model;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.TestEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private Context context;
    /**
     * Holds the broadcasts in delivery order; JUnit builds a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        context = RuntimeEnvironment.getApplication();
        CyvibexCore.initialize(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(AppList.LIST_UPDATE_NOTIFICATION));
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    private App open(String id) throws Exception {
        AtomicReference<App> done = new AtomicReference<>();
        // The error argument is ignored; the helper only waits for a non-null app.
        Server.getInstance().getApp(id, context, (e, app) -> done.set(app));
        TestEnvironment.await(() -> done.get() != null);
        // Without the pause, consecutive opens could share a millisecond and tie in the recents.
        Thread.sleep(2); // positions are times in milliseconds
        return done.get();
    }

    private static List<String> ids(List<App> apps) {
        List<String> ids = new ArrayList<>();
        for (App app : apps) {
            ids.add(app.getPublicId());
        }
        return ids;
    }

    @Test
    public void keepsFavouritesAndRecentsLatestFirst() throws Exception {
        App plaza = open("@plaza");
        App market = open("@market");
        open("@horno");
        // Opened plaza, market, horno in that order, so latest first gives horno, market, plaza;
        // the listed public ids carry no leading @.
        assertEquals(List.of("horno", "market", "plaza"), ids(AppList.getInstance().getRecent()));

        market.setFavorite(true);
        market.save();
        // market was marked first and plaza at least 2 ms later, so the favourites list plaza
        // ahead of market.
        Thread.sleep(2);
        plaza.setFavorite(true);
        plaza.save();
        assertEquals(List.of("plaza", "market"), ids(AppList.getInstance().getFavorites()));
    }

    @Test
    public void clearingTheRecentsKeepsTheFavouritesAndTellsTheLists() throws Exception {
        App plaza = open("@plaza");
        plaza.setFavorite(true);
        plaza.save();
        shadowOf(getMainLooper()).idle();
        // Drops the broadcasts from opening and saving, so only the one from clearing is counted.
        heard.clear();

        AppList.getInstance().clearRecent();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppList.getInstance().getRecent().isEmpty());
        assertEquals(List.of("plaza"), ids(AppList.getInstance().getFavorites()));
        assertEquals(1, heard.size());
        // The clear's single broadcast carries no public id extra, unlike the per-app broadcasts
        // checked in the next test.
        assertFalse(heard.get(0).hasExtra(App.APPINFO_INTENT_PUBLIC_ID_KEY));
    }

    @Test
    public void everySavedAppIsAnnouncedWithItsId() throws Exception {
        App market = open("@market");
        // The open alone produced the first broadcast, carrying the id without its @.
        assertEquals("market", heard.get(0).getStringExtra(App.APPINFO_INTENT_PUBLIC_ID_KEY));

        market.setFavorite(true);
        market.save();
        shadowOf(getMainLooper()).idle();
        // Saving the favourite adds exactly one more broadcast, again with the app's id.
        assertEquals(2, heard.size());
        assertEquals("market", heard.get(1).getStringExtra(App.APPINFO_INTENT_PUBLIC_ID_KEY));
    }
}
