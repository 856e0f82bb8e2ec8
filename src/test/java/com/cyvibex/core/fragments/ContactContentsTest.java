/*
 * Tests the market app's contact card and contact form on an activity launched by
 * ListContentsTest.launch in setUp, with the test server running. Card tests tap list rows and
 * read the intent the activity started. Form tests fill input views by their child position in the
 * form's LinearLayout, tap Send, answer the location dialog and inspect the JSON the server
 * received at api/v1/form. A LocationManager shadow makes a null provider throw as the platform
 * does, and locate() grants the permissions and simulates a GPS fix that the sent form must carry.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static com.cyvibex.core.fragments.ListContentsTest.content;
import static com.cyvibex.core.fragments.ListContentsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.widget.MultiSelectSpinner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The contact card and the contact form of the market app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactContentsTest.PlatformLocationManager.class)
public class ContactContentsTest {
    /** Robolectric's LocationManager answers null for a null provider; the platform refuses it. */
    @Implements(LocationManager.class)
    public static class PlatformLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            // With this, a null provider fails the test here instead of quietly yielding null.
            if (provider == null) {
                throw new IllegalArgumentException("invalid null provider");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        Context context = RuntimeEnvironment.getApplication();
        // Set before launch so the app starts in Spanish; expected texts such as the pick-up
        // choice "Tarde" depend on it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LOCALE_CODE", "es").commit(); // as Config keeps it
        controller = ListContentsTest.launch("@market");
        activity = controller.get();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    private Intent tapRow(ListView list, int position) {
        // Clicks with a null view and the position as id; the click's handler starts an activity,
        // and getNextStartedActivity pops that intent, or returns null if none was started.
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aContactCardListsItsWaysInAndAddsTheContact() throws Exception {
        ContactFragment card = (ContactFragment) open(activity, "mkt00002");
        ListView list = card.getView().findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount()); // phone, email, twitter, web, address ("null" notes left out)

        // Row 0 is the phone, dialled as a tel: URI; row 1 sends mail with the address as the
        // first entry of EXTRA_EMAIL.
        assertEquals("tel:+34910000002", tapRow(list, 0).getDataString());
        Intent mail = tapRow(list, 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("puestos@market.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The third row turns a handle into a web URL.
        assertEquals("http://twitter.com/@mercadoabastos", tapRow(list, 2).getDataString());

        // Calls the menu handler directly with a fake item; saving must start a contacts insert
        // with the name and company filled in.
        card.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact_save));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Lucía Martín Ruiz", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Mercado de Abastos", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    }

    @Test
    public void aWebsiteWithoutItsSchemeOpensOverHttp() throws Exception {
        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Edits the already loaded content in memory before the card is opened, so the card reads
        // a website with no scheme; row 3 is the web row.
        app.getApp().getContent("mkt00002", false).getJSONObject("data").put("website", "market.example");
        ListView list = open(activity, "mkt00002").getView().findViewById(R.id.listView);
        assertEquals("http://market.example", tapRow(list, 3).getDataString());
    }

    @Test
    public void aContactCardIsDrawnAgainAfterARecreation() throws Exception {
        open(activity, "mkt00002");
        controller.recreate();
        // After recreate the card is looked up again from the new activity; row 0 must still show
        // the phone number.
        ListView list = content(controller.get()).getView().findViewById(R.id.listView);
        assertEquals("+34910000002", ((TextView) ListContentsTest.row(list, 0).findViewById(R.id.textViewValue)).getText().toString());
    }

    /** The form's input views, in item order: name, phone, products, pick-up, comments, conditions. */
    private LinearLayout form() throws Exception {
        // Open the form content and return its layout; the helpers below address items by child
        // index: 1 name, 3 products, 4 pick-up, 8 conditions, and the last child is Send.
        return open(activity, "mkt00003").getView().findViewById(R.id.linearLayout);
    }

    private void fill(LinearLayout form) {
        ((EditText) form.getChildAt(1)).setText("Ana");
        // Child 3 opens a choice dialog; item 2 is picked and confirmed, which yields "Pescado" in
        // the sent values.
        form.getChildAt(3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) form.getChildAt(8)).setChecked(true);
    }

    /** Taps Send, says yes to sending the location and waits for the server's answer. */
    private AlertDialog send(LinearLayout form) throws Exception {
        // The first dialog after Send asks whether to send the location.
        form.getChildAt(form.getChildCount() - 1).performClick();
        AlertDialog geo = ShadowAlertDialog.getLatestAlertDialog();
        geo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The await ends when a newer dialog replaces the location one, and that newer dialog
        // carries the server's answer.
        TestEnvironment.await(() -> ShadowAlertDialog.getLatestAlertDialog() != geo);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void locate() {
        // Both permissions are granted and GPS is enabled, so the form can read the simulated fix
        // when it sends.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4153);
        fix.setLongitude(-3.7089);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
    }

    @Test
    public void aContactFormAsksForTheRequiredFieldsAndSendsItsAnswersWithTheLocation() throws Exception {
        LinearLayout form = form();
        // The pick-up spinner starts on "Tarde" without any input.
        assertEquals("Tarde", ((Spinner) form.getChildAt(4)).getSelectedItem());
        // Sending the empty form shows the required-fields dialog and marks the name field with an
        // error.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(activity.getString(R.string.contact_form_required_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotNull(((EditText) form.getChildAt(1)).getError());

        fill(form);
        locate();
        AlertDialog sent = send(form);
        assertEquals(activity.getString(R.string.contact_form_sent), shadowOf(sent).getMessage());
        JsonObject body = TestEnvironment.server.received("api/v1/form").get(0).getAsJsonObject("mkt00003");
        // Seven values in item order: untouched fields go as empty strings or an empty array, and
        // the checked box goes as true.
        assertEquals("[\"Ana\",\"\",\"Pescado\",\"Tarde\",\"\",[],true]", body.get("values").toString());
        // The sent longitude must equal the simulated fix within 1e-9.
        assertEquals(-3.7089, body.getAsJsonObject("geo").get("lon").getAsDouble(), 1e-9);

        // Confirming the sent dialog returns to the first content, mkt00001.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnvironment.await(() -> "mkt00001".equals(content(activity).getTag()));
    }

    @Test
    public void decliningToSendTheLocationLeavesTheFormReadyToSend() throws Exception {
        LinearLayout form = form();
        fill(form);
        View send = form.getChildAt(form.getChildCount() - 1);
        send.performClick();
        // Declining the location must not leave Send disabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(send.isEnabled());
    }

    @Test
    public void aRefusedFormShowsTheServersMessageAndKeepsTheLastFixWhenLocationGoesOff() throws Exception {
        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Raises the version of the loaded form in memory, so the server refuses it and returns a
        // message.
        app.getApp().getContent("mkt00003", false).getJSONObject("data").put("version", "2"); // a form changed since the app was loaded
        LinearLayout form = form();
        fill(form);
        locate();
        assertEquals("This form has changed: open it again.", shadowOf(send(form)).getMessage());

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With all three providers off, the second send must still carry the latitude of the
        // earlier fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        send(form);
        // Both attempts reached the server.
        assertEquals(2, TestEnvironment.server.received("api/v1/form").size());
        assertEquals(40.4153, TestEnvironment.server.received("api/v1/form").get(1)
                .getAsJsonObject("mkt00003").getAsJsonObject("geo").get("lat").getAsDouble(), 1e-9);
        // The refusal must not close the activity.
        assertFalse(activity.isFinishing());
    }
}
