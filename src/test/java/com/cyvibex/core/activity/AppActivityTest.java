/*
 * Drives AppActivity through opening an app, load errors, owner, locale and consent dialogs, the
 * menu and the content back stack. Tests either open an app with TestEnvironment.openApp, which
 * waits for its first content, or use launch(), which returns right after setup so that a dialog
 * can be met first. awaitDialog and click then answer dialogs and run the main looper. current()
 * reads the content shown in contentContainer, whose fragment tag is the content id.
 */
package com.cyvibex.core.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    @Test
    public void opensAnAppAtItsFirstContent() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        assertEquals("Plaza Mayor", activity.getToolbar().getTitle().toString());
        assertEquals("plz00001", current(activity).getTag());
        // The header is shown at the full header_height dimension when the first content opens.
        View header = activity.findViewById(R.id.layoutInfoContainer);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.header_height), header.getLayoutParams().height);
    }

    @Test
    public void aLoadErrorOffersRetryAndCancel() throws Exception {
        // BASE_URL is static. It is saved and put back before Retry so that the retry reaches the
        // server; TestEnvironment.start sets it anew for the next test in any case.
        String base = Server.BASE_URL;
        // Requests go to a port nobody listens on, so the load fails and the error dialog comes
        // up.
        Server.BASE_URL = closedPortUrl();
        AppActivity activity = launch("@plaza").get();
        AlertDialog error = awaitDialog();
        assertEquals(activity.getString(R.string.dialog_button_retry), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(android.R.string.cancel), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        Server.BASE_URL = base;
        click(error, DialogInterface.BUTTON_POSITIVE);
        // Retry loads again, and the first content appears once the answer arrives.
        TestEnvironment.await(() -> current(activity) != null);
        assertEquals("plz00001", current(activity).getTag());
    }

    @Test
    public void cancelOnALoadErrorClosesTheScreen() throws Exception {
        // Not put back: the next start() sets BASE_URL again.
        Server.BASE_URL = closedPortUrl();
        AppActivity activity = launch("@plaza").get();
        click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorWithAStoredCopyBrowsesItOffline() throws Exception {
        // Opening the app once and finishing it leaves a stored copy of it.
        TestEnvironment.openApp("@plaza").finish();
        Thread.sleep(2100); // past the 2 s in which Server gives the stored copy without asking
        Server.BASE_URL = closedPortUrl();
        AppActivity activity = launch("@plaza").get();
        AlertDialog error = awaitDialog();
        // The stored copy already fills the screen under the dialog, and the negative button now
        // offers offline browsing instead of Cancel.
        assertEquals("plz00001", current(activity).getTag());
        assertEquals(activity.getString(R.string.dialog_browse_offline), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(error, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAppOfAnotherOwnerOffersItsWebPage() throws Exception {
        // For @liga the positive button sends the user to the app's page under the showcase URL
        // instead of opening it.
        AppActivity activity = launch("@liga").get();
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dialog_app_not_parent), infoText(activity));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(TestEnvironment.server.showcaseUrl() + "@liga", web.getDataString());
    }

    @Test
    public void aContentThatDoesNotExistIsSaid() throws Exception {
        // A leading "-" names a content rather than an app. plz99999 does not exist, so the info
        // text says so and no content is placed.
        AppActivity activity = launch("-plz99999").get();
        awaitDialog();
        assertEquals(activity.getString(R.string.dialog_content_not_exists), infoText(activity));
        assertNull(current(activity));
    }

    @Test
    public void favouritesMenuAddsAndRemoves() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        Menu menu = activity.getToolbar().getMenu();
        // Before adding, only the add item is visible; each click flips both items and the stored
        // favourite flag.
        assertTrue(menu.findItem(R.id.action_add_favorites).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_favorites).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_add_favorites);
        assertTrue(AppList.getInstance().getApp("plaza").isFavorite());
        assertFalse(menu.findItem(R.id.action_add_favorites).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_favorites).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_remove_favorites);
        assertFalse(AppList.getInstance().getApp("plaza").isFavorite());
        assertTrue(menu.findItem(R.id.action_add_favorites).isVisible());
    }

    @Test
    public void menuReachesTheAppsMailPhoneMapContactAndShare() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        assertNull(activity.getToolbar().getMenu().findItem(R.id.action_locale)); // plaza has no locales

        shadowOf(activity).clickMenuItem(R.id.action_email);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail goes to the app's address as the first EXTRA_EMAIL entry.
        assertEquals("info@plaza.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(activity).clickMenuItem(R.id.action_phone);
        assertEquals("tel:+34910000001", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_map);
        // The geo URI carries the coordinates twice: as the centre and as the labelled query.
        assertEquals("geo:40.4155,-3.7074?q=40.4155,-3.7074(Plaza Mayor)", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_contact);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Plaza Mayor", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+34910000001", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Sharing is checked on a second content, so the link must end with that content's "-" id.
        appFragment(activity).goToContent("plz00005", current(activity));
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The started activity is a chooser; the share intent itself rides in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + TestEnvironment.server.showcaseUrl() + "-plz00005"));
    }

    @Test
    public void oneLocaleOpensItsContent() throws Exception {
        // hrn00003 is asked for, yet the test expects hrn00001 once consent is given.
        AppActivity activity = launch("-hrn00003").get();
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE); // horno asks for consent first
        TestEnvironment.await(() -> current(activity) != null);
        assertEquals("hrn00001", current(activity).getTag());
    }

    @Test
    public void severalLocalesAskOnceAndRememberTheChoice() throws Exception {
        AppActivity first = launch("@market").get();
        AlertDialog selector = awaitDialog();
        // Item 1 is English, whose first content is mkt00101.
        shadowOf(selector).clickOnItem(1); // English
        TestEnvironment.await(() -> current(first) != null);
        assertEquals("mkt00101", current(first).getTag());
        first.finish();

        // The second open must show no dialog: the latest dialog is still the first one.
        AppActivity again = TestEnvironment.openApp("@market");
        assertEquals("mkt00101", current(again).getTag());
        assertEquals(selector, ShadowAlertDialog.getLatestAlertDialog()); // not asked again
    }

    @Test
    public void anAppWithoutALogoColourAsksForItsLocaleToo() throws Exception {
        AppActivity first = launch("@market").get();
        AlertDialog unanswered = awaitDialog();
        unanswered.dismiss();
        first.finish();
        com.cyvibex.core.model.App market = AppList.getInstance().getApp("market"); // kept: the server answers 204
        // Blanking logoAverageColor in the stored data and saving it makes the next launch start
        // from an app without a logo colour.
        market.setData(new org.json.JSONObject(market.getData()).put("logoAverageColor", "").toString());
        market.save();

        AppActivity activity = launch("@market").get();
        // Waiting for a different dialog object first makes sure the selector answered below is
        // the new one.
        TestEnvironment.await(() -> ShadowAlertDialog.getLatestAlertDialog() != unanswered);
        shadowOf(awaitDialog()).clickOnItem(1);
        TestEnvironment.await(() -> current(activity) != null);
        assertEquals("mkt00101", current(activity).getTag());
    }

    @Test
    public void localeMenuChangesTheLocale() throws Exception {
        AppActivity activity = launch("@market").get();
        shadowOf(awaitDialog()).clickOnItem(1);
        TestEnvironment.await(() -> current(activity) != null);

        shadowOf(activity).clickMenuItem(R.id.action_locale);
        // Item 0 is Español; once the looper runs, the content is replaced with mkt00001.
        shadowOf(awaitDialog()).clickOnItem(0); // Español
        shadowOf(getMainLooper()).idle();
        assertEquals("mkt00001", current(activity).getTag());
    }

    @Test
    public void consentComesBeforeTheFirstContent() throws Exception {
        ActivityController<AppActivity> controller = launch("@horno");
        AppActivity activity = controller.get();
        click(awaitDialog(), DialogInterface.BUTTON_NEUTRAL); // Read
        // The neutral button opens the app's rgpd page in a browser intent, and no content is
        // placed meanwhile.
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestEnvironment.server.showcaseUrl() + "rgpd/horno", read.getDataString());
        assertNull(current(activity));

        controller.pause().resume(); // back from the page, the question again
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(getMainLooper()).idle();
        assertEquals("hrn00001", current(activity).getTag());
        // Accepting stores the consent on the app.
        assertTrue(AppList.getInstance().getApp("horno").hasConfirmedRGPD());
    }

    @Test
    public void upGoesBackToTheFirstContentThenCloses() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        openContents(activity, "plz00002", "plz00005");

        // Up returns straight to plz00001 from plz00005, skipping plz00002; a second Up closes the
        // activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(getMainLooper()).idle();
        assertEquals("plz00001", current(activity).getTag());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesThroughTheContentStack() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        openContents(activity, "plz00002", "plz00005");

        // Back pops one content at a time, in reverse order of opening, and closes the activity
        // once only the first content is left.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("plz00002", current(activity).getTag());
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("plz00001", current(activity).getTag());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesThroughTheContentStackAfterARecreation() throws Exception {
        ActivityController<AppActivity> controller = launch("@plaza");
        TestEnvironment.await(() -> current(controller.get()) != null);
        openContents(controller.get(), "plz00002");
        // recreate rebuilds the activity from its saved state; plz00002, opened before it, must
        // still be on the back stack afterwards.
        controller.recreate();
        // controller.get() now returns the new instance, which the rest of the test must use.
        AppActivity activity = controller.get();
        openContents(activity, "plz00005");
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("plz00002", current(activity).getTag());
    }

    // Links open contents as LinkToContent does: goToContent from the content on screen.
    private static void openContents(AppActivity activity, String... ids) {
        // Each id is opened from the content on screen. The looper then runs the fragment change,
        // and the new content must be on top.
        for (String id : ids) {
            appFragment(activity).goToContent(id, current(activity));
            shadowOf(getMainLooper()).idle();
            assertEquals(id, current(activity).getTag());
        }
    }

    private static ActivityController<AppActivity> launch(String id) {
        // Unlike openApp, nothing is awaited here, so a dialog raised while loading can be
        // answered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra(AppActivity.APP_PUBLIC_ID, id);
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Only a showing dialog counts; an earlier dialog that was dismissed is still returned by
        // getLatestAlertDialog but fails this check.
        TestEnvironment.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        // performClick runs the button's listener; idling then runs what it posted.
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Fragment current(AppActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static AppFragment appFragment(AppActivity activity) {
        return (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String infoText(AppActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString();
    }

    private static String closedPortUrl() throws Exception {
        // Port 0 yields a free port. The socket closes when the try block ends, so connections to
        // that port are refused unless something else takes it meanwhile.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1/";
        }
    }
}
