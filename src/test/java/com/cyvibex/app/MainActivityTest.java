/*
 * Drives MainActivity under Robolectric through drawer buttons, local broadcasts, back presses,
 * lifecycle resumes and dialogs, and checks which fragment ends up in R.id.container. Each test
 * builds the activity with open(), then alternates one input with a main-looper idle or a
 * TestEnvironment.await, so posted transactions and asynchronous loads finish before anything is
 * asserted. The helpers shown, click, send and drawerOpen each idle the looper themselves, so
 * callers read settled state. mainApp brings up the home AppFragment and waits for its first
 * content. setting edits the Config singleton's properties before open(), so the activity reads
 * the changed value while it is created.
 */
package com.cyvibex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.fragments.IncidencesFragment;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.AuthSheetTest;
import com.cyvibex.core.fragments.SheetFragment;
import com.cyvibex.core.model.Auth;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.PushData;
import com.cyvibex.core.model.PushStore;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept beside the activity so a test can drive the lifecycle, as the push test does with
     * pause().resume(); both fields are set by open().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Paired with stop() in tearDown, so the environment is started and stopped around every
        // single test.
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /** Changes one line of assets/config.properties for this test. */
    static void setting(String key, String value) throws Exception {
        // Reaches the Properties object held by the Config instance and edits it in memory; every
        // caller here runs this before open(), so the activity picks the value up when it is
        // built.
        Field field = Config.class.getDeclaredField("mProperties");
        // Lets the reflective read work whatever access the field is declared with.
        field.setAccessible(true);
        ((Properties) field.get(Config.initInstance(RuntimeEnvironment.getApplication()))).setProperty(key, value);
    }

    static Fragment shown(MainActivity main) {
        // Pending fragment transactions are committed only when the looper runs, so idling first
        // makes the lookup see the current screen rather than the previous one.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // The click posts its fragment work to the main looper; idling here lets a test assert
        // right after clicking.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the drawer's slide run to its end (it moves only when drawn), and tells whether it is open. */
    static boolean drawerOpen(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Twenty rounds of 50 ms give the slide 1000 ms of looper time, and each computeScroll
        // call advances the drawer by one step.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer));
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its first screen is
        // already requested when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void send(String action, String key, String value) {
        Intent intent = new Intent(action);
        // A null key sends the bare action, which lets a test reach the branch taken when the
        // ACTION extra is absent.
        if (key != null) {
            intent.putExtra(key, value);
        }
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver runs only
        // during the idle that follows.
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private AppFragment mainApp() throws InterruptedException {
        click(main, R.id.homepage_button);
        AppFragment app = (AppFragment) shown(main);
        // The home content is looked up by tag in the activity's own fragment manager, not the
        // AppFragment's child manager.
        TestEnvironment.await(() -> app.getApp() != null && app.getChildFragmentManager() != null
                && main.getSupportFragmentManager().findFragmentByTag("plz00001") != null);
        return app;
    }

    @Test
    public void eachDrawerEntryOpensItsScreenAndTheCurrentOneAgainDoesNothing() throws Exception {
        open();
        // With no input yet, the activity opens on the search screen.
        assertTrue(shown(main) instanceof SearchFragment);
        // buttons and screens are parallel arrays: index i pairs a drawer entry with the class it
        // must show; search comes last, so the loop ends on the screen checked below.
        int[] buttons = {R.id.homepage_button, R.id.qr_button, R.id.favorites_button, R.id.recent_button,
                R.id.notifications_button, R.id.incidences_button, R.id.search_button};
        Class<?>[] screens = {AppFragment.class, QrFragment.class, FavoritesFragment.class, RecentFragment.class,
                NotificationsFragment.class, IncidencesFragment.class, SearchFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i], shown(main).getClass());
            // the main app places its first content when it has loaded: wait for it before leaving
            boolean home = i == 0;
            // home is copied into its own variable because the lambda can only capture effectively
            // final locals; for every other entry the condition is true at once.
            TestEnvironment.await(() -> !home || main.getSupportFragmentManager().findFragmentByTag("plz00001") != null);
        }
        View view = shown(main).getView();
        click(main, R.id.search_button);
        // The same View object means clicking the entry of the screen already shown created no new
        // fragment.
        assertSame(view, shown(main).getView());
        // The related-app button stays hidden on the plain drawer screens.
        assertEquals(View.GONE, main.findViewById(R.id.apprelated_button).getVisibility());
    }

    @Test
    public void anOpenedAppShowsInAppAndGetsTheRelatedAppButton() throws Exception {
        open();
        send("OPEN_APP", "OPEN_APP_PUBLIC_ID", "market");
        AppFragment app = (AppFragment) shown(main);
        Button related = main.findViewById(R.id.apprelated_button);
        // The app loads asynchronously, so the button turns visible only later.
        TestEnvironment.await(() -> related.getVisibility() == View.VISIBLE);
        assertEquals("Mercado de Abastos", related.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so the button carries an icon at
        // its left.
        assertNotNull(related.getCompoundDrawables()[0]);
        assertEquals("market", app.getApp().getPublicId());

        click(main, R.id.apprelated_button);
        // A different instance in the container means the related app replaced the one that was
        // open.
        assertNotSame(app, shown(main));
    }

    @Test
    public void aScannedCodeOfTheMainAppOpensTheMainApp() {
        open();
        send("VALID_QR_SCANNED", "QR_SCANNED_ID", "@plaza");
        assertTrue(shown(main) instanceof AppFragment);
        click(main, R.id.homepage_button);
        // Going home from a scanned main app leaves no related-app button.
        assertEquals(View.GONE, main.findViewById(R.id.apprelated_button).getVisibility());
    }

    @Test
    public void withoutAppInAppARelatedAppOpensInAppActivity() throws Exception {
        // Set before open() so the activity reads appInApp as false from the start.
        setting("appInApp", "false");
        open();
        send("APP_RELATED", "APP_RELATED_PUBLIC_ID", "@market");
        // getNextStartedActivity returns the next started Intent and removes it from the shadow's
        // queue.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("@market", started.getStringExtra("APP_PUBLIC_ID"));
        // The related app left this activity's container untouched and was shown in another
        // activity instead.
        assertTrue(shown(main) instanceof SearchFragment);
    }

    @Test
    public void actionsOpenTheirScreensAndUnknownOnesChangeNothing() throws Exception {
        open();
        // Parallel arrays again: action i must show screens[i], and the loop ends on the home
        // AppFragment.
        String[] actions = {"ACTION_OPEN_CAMERA", "ACTION_OPEN_FAVORITES", "ACTION_OPEN_RECENT", "ACTION_GO_TO_HOME"};
        Class<?>[] screens = {QrFragment.class, FavoritesFragment.class, RecentFragment.class, AppFragment.class};
        for (int i = 0; i < actions.length; i++) {
            send("ACTION", "ACTION", actions[i]);
            assertEquals(screens[i], shown(main).getClass());
        }
        // the main app places its first content when it has loaded: wait for it before leaving
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("plz00001") != null);
        send("ACTION", "ACTION", "ACTION_OPEN_SEARCH_MAP");
        assertTrue(shown(main) instanceof SearchFragment);
        // The map action keeps SearchFragment in the container and adds the map fragment under the
        // tag MAP.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MAP") instanceof SearchMapFragment);
        // Leaving search first shows that the categories action returns to it from another screen.
        click(main, R.id.favorites_button);
        send("ACTION", "ACTION", "ACTION_OPEN_SEARCH_CATEGORIES");
        assertEquals(SearchActivitiesFragment.class, main.getSupportFragmentManager().findFragmentByTag("ACTIVITIES").getClass());

        send("ACTION", "ACTION", "ACTION_OPEN_MAIN_MENU");
        assertTrue(drawerOpen(main));
        // Picking a drawer entry also closes the drawer.
        click(main, R.id.favorites_button);
        assertFalse(drawerOpen(main));

        // an unknown code, and an ACTION without its extra, take the default branch: back falls back to search
        send("ACTION", "ACTION", "ACTION_UNKNOWN");
        send("ACTION", null, null);
        // Neither the unknown code nor the bare ACTION changed the screen.
        assertTrue(shown(main) instanceof FavoritesFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof SearchFragment);
    }

    @Test
    public void sheetActionsWorkOnTheMainApp() throws Exception {
        open();
        AppFragment app = mainApp();
        // Opening this content from the main app adds a fragment tagged sheet, which the two close
        // actions below remove.
        app.goToContent("plz00013", null);
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("sheet") instanceof SheetFragment);
        send("ACTION", "ACTION", "ACTION_CLOSE_ACTIVE_SHEET");
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("sheet") == null);
        app.goToContent("plz00013", null);
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("sheet") != null);
        send("ACTION", "ACTION", "ACTION_CLOSE_ALL_ACTIVE_SHEETS");
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("sheet") == null);
        send("ACTION", "ACTION", "ACTION_OPEN_LOGIN_SHEET");
        send("ACTION", "ACTION", "ACTION_LOGOUT_USER_SESSION");
        // Neither the login-sheet action nor the logout action replaces the main app in the
        // container.
        assertTrue(shown(main) instanceof AppFragment);
    }

    @Test
    public void anAppOpenedFromInsideTheMainAppShowsAndHomeShowsTheMainAppAgain() throws Exception {
        open();
        AppFragment app = mainApp();
        app.goToContent("plz00002", null);
        // This content pushes one entry onto the activity's back stack.
        TestEnvironment.await(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        app.goToContent("plz00016", null);  // the guide's row "Mercado de Abastos", a related app
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));  // contents without a screen start 100 ms later
        TestEnvironment.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);  // the market asks for its language
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("mkt00001") != null);
        // Opening another app cleared the entry pushed by the main app.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        click(main, R.id.homepage_button);
        // Home returns the very same AppFragment instance, not a new one.
        assertSame(app, shown(main));
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("plz00001") != null);
    }

    @Test
    public void aSignInActionReachesTheAppOnScreenNotTheMainApp() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Saves a session for club before the activity starts, so the sign-out content below has a
        // session to remove.
        new Auth.AuthResponse("club", new JSONObject(AuthSheetTest.session("club"))).save(context);
        open();
        mainApp();
        send("OPEN_APP", "OPEN_APP_PUBLIC_ID", "club");
        AppFragment club = (AppFragment) shown(main);
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("clb00001") != null);
        club.goToContent("clb00003", null);  // "Cerrar sesión"
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The stored session for club is gone and the auth sheet is shown, so the action reached
        // the app on screen.
        assertNull(Auth.AuthResponse.load(context, "club"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AUTH_SHEET"));
    }

    @Test
    public void backClosesTheDrawerReturnsAfterAnActionPopsFallsBackToSearchAndLeaves() throws Exception {
        open();
        AppFragment app = mainApp();
        app.goToContent("plz00002", null);
        TestEnvironment.await(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        send("ACTION", "ACTION", "ACTION_OPEN_MAIN_MENU");
        assertTrue(drawerOpen(main));

        // The back presses run in a fixed order, each checked for one effect: close the drawer,
        // keep the main app, empty the back stack, fall back to search, then finish.
        main.onBackPressed();
        assertFalse(drawerOpen(main));
        main.onBackPressed();
        assertSame(app, shown(main));
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        assertTrue(shown(main) instanceof SearchFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aStoredPushIsShownOnResumeAndRouted() throws Exception {
        open();
        AppFragment app = mainApp();
        PushStore store = new PushStore(main);

        store.savePush(new PushData("Fiestas", "plz00003", ""));
        // Resuming is what shows a stored push, as a dialog whose message is the push's first
        // argument.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fiestas", shadowOf(dialog).getMessage().toString());
        // The positive button routes the push: content of the main app stays in the same
        // AppFragment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnvironment.await(() -> main.getSupportFragmentManager().findFragmentByTag("plz00003") != null);
        assertSame(app, shown(main));

        store.savePush(new PushData("Mercado nocturno", "mkt00004", ""));
        controller.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Content of another app replaces the main app with a new AppFragment.
        assertNotSame(app, shown(main));
        assertTrue(shown(main) instanceof AppFragment);

        store.savePush(new PushData("Incidencia 41", "", "41"));
        controller.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A push with empty content and an incidence value opens the incidences screen.
        assertTrue(shown(main) instanceof IncidencesFragment);
    }

    @Test
    public void createIncidenceOpensTheFormForTheFetchedMainApp() throws Exception {
        open();
        main.createIncidence();
        // createIncidence first fills DataHolder with the fetched main app, and only then starts
        // the form.
        TestEnvironment.await(() -> DataHolder.getData() != null);
        TestEnvironment.await(() -> shadowOf(main).peekNextStartedActivity().getComponent() != null);
        // peek above waits without consuming; getNextStartedActivity then takes the intent off the
        // queue.
        assertEquals(IncidenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLocaleButtonShowsForAMainAppWithLocalesAndOffersThem() throws Exception {
        // Makes market the main app, so the home screen shows an app that has locales.
        setting("publicId", "market");
        open();
        click(main, R.id.homepage_button);
        Button locale = main.findViewById(R.id.locale_button);
        TestEnvironment.await(() -> locale.getVisibility() == View.VISIBLE);
        click(main, R.id.locale_button);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the locales, English at index 1; choosing it stores en as the selected
        // locale.
        assertEquals("English", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("en", Config.getInstance().getSelectedLocale());
    }
}
