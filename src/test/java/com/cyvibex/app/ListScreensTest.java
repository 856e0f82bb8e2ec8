/*
 * Covers MainActivity's list screens and code scanning under Robolectric, with the test
 * environment started before and stopped after each test. Setup drains the activities started at
 * launch, so later getNextStartedActivity calls see only what a test triggers. The market app is
 * opened through an OPEN_APP local broadcast, which records it as recent and lets it be marked
 * favourite. The favourites, recents and notifications lists are then read from the shown
 * fragment, and a tap on a row opens the app it refers to.
 */
package com.cyvibex.app;

import static android.os.Looper.getMainLooper;
import static com.cyvibex.app.MainActivityTest.click;
import static com.cyvibex.app.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call pops one started intent, so looping until null empties the queue.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests
        }
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    private AppFragment openMarket() throws InterruptedException {
        // The broadcast carries the public id. The wait covers both the app loading and its
        // related button becoming visible.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OPEN_APP").putExtra("OPEN_APP_PUBLIC_ID", "market"));
        AppFragment app = (AppFragment) shown(main);
        TestEnvironment.await(() -> app.getApp() != null && main.findViewById(R.id.apprelated_button).getVisibility() == View.VISIBLE);
        return app;
    }

    private ListView list(int id) {
        return shown(main).getView().findViewById(id);
    }

    private String empty() {
        TextView text = shown(main).getView().findViewById(R.id.text_view_empty);
        // Returns null while the empty text is hidden, so callers can wait for it to appear.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void favouritesListTheMarkedAppsAndATapOpensOne() throws Exception {
        click(main, R.id.favorites_button);
        // Favourites start empty in a fresh environment.
        assertEquals(main.getString(R.string.favorites_empty), empty());

        openMarket();
        shadowOf(main).clickMenuItem(R.id.action_add_favorites);
        click(main, R.id.favorites_button);
        ListView list = list(R.id.list_view_apps);
        assertEquals(1, list.getCount());
        // The one marked app is listed by its title.
        assertEquals("Mercado de Abastos", ((App) list.getItemAtPosition(0)).getTitle());

        shadowOf(list).performItemClick(0);
        AppFragment opened = (AppFragment) shown(main);
        TestEnvironment.await(() -> opened.getApp() != null);
        assertEquals("market", opened.getApp().getPublicId());
    }

    @Test
    public void recentsListTheOpenedAppsAndTheMenuClearsThem() throws Exception {
        openMarket();
        click(main, R.id.recent_button);
        // Opening the market is enough to put it in recents.
        assertEquals(1, list(R.id.list_view_apps).getCount());

        shadowOf(main).clickMenuItem(R.id.action_clear_recent);
        // Idling lets the clear take effect before the list is read again.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, list(R.id.list_view_apps).getCount());
        assertEquals(main.getString(R.string.recent_empty), empty());
    }

    @Test
    public void notificationsOfTheUserAreListedAndATapOpensTheirContent() throws Exception {
        click(main, R.id.notifications_button);
        TestEnvironment.await(() -> list(R.id.list_view_notifications).getCount() > 0);
        ListView list = list(R.id.list_view_notifications);
        // Scans every row and keeps the index of the last one whose text contains mkt00004.
        int market = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains("mkt00004")) {
                market = i;
            }
        }
        // The notifications request is made for user id plaza-net.
        assertEquals("plaza-net", TestEnvironment.server.received("api/v1/notifications").get(0).get("userId").getAsString());

        shadowOf(list).performItemClick(market);
        AppFragment opened = (AppFragment) shown(main);
        TestEnvironment.await(() -> opened.getApp() != null);
        assertEquals("market", opened.getApp().getPublicId());
    }

    @Test
    public void notificationsTellWhenTheServerFails() throws Exception {
        // Stopping the environment before opening the screen makes the notifications request fail,
        // so the error text appears in the empty view.
        TestEnvironment.stop();
        click(main, R.id.notifications_button);
        TestEnvironment.await(() -> empty() != null);
        assertEquals(main.getString(R.string.notifications_error), empty());
    }

    private void scanned(String code) {
        // Pops the scanner intent the screen just started and answers it with the code as
        // SCAN_RESULT. It then idles the looper so the result is handled before the caller checks
        // it.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aScannedAppLinkOpensTheAppAStoreLinkTheBrowserAndOtherCodesAreRefused() throws Exception {
        click(main, R.id.qr_button);
        // A link of neither accepted kind is refused with a message that quotes it.
        scanned("https://www.showcase.com/hello");
        TextView message = shown(main).getView().findViewById(R.id.text_view_qr_message);
        assertEquals(main.getString(R.string.qr_not_valid, "https://www.showcase.com/hello"), message.getText().toString());

        click(main, R.id.button_scan);
        scanned("https://go.showcase.com/plaza");
        // A store link is handed on as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        click(main, R.id.button_scan);
        // An app link with @ followed by the public id opens that app's fragment.
        scanned("https://showcase.es/@market");
        AppFragment opened = (AppFragment) shown(main);
        TestEnvironment.await(() -> opened.getApp() != null);
        assertEquals("market", opened.getApp().getPublicId());
    }
}
