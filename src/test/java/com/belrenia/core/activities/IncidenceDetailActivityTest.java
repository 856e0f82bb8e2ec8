/*
 * Drives the incidence detail screen under Robolectric against the base class's recording server.
 * Each test fills the shared Incidences list, either with a real asynchronous load of the device's
 * stored identifiers or by hand from the stubbed reports file. It then starts
 * IncidenceDetailActivity with a list row index in the INCIDENCE extra. Replies go through the
 * reply field and button. The tests check the notes list, the dialogs shown and the request bodies
 * the server recorded. Incidences, Preferences and Server are singletons, so every test sets the
 * list itself before opening a row.
 */
package com.belrenia.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrenia.core.R;
import com.belrenia.core.StandInTest;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncidenceDetailActivityTest extends StandInTest {

    /** The list as IncidencesFragment loads it for this device's incidences 501 and 502 (newest first: row 0 is 502, row 1 is 501), then one row opened. */
    private IncidenceDetailActivity openRow(int row) throws Exception {
        // Initialises the core for owner plaza-council, which CoreTest shows loads that owner's
        // defaults, before any identifier is stored or any incidence requested.
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        Preferences.getInstance().addIncidenceIdentifier("501");
        Preferences.getInstance().addIncidenceIdentifier("502");
        // Emptying the list first means a count of 2 below can only come from this load finishing,
        // not from rows an earlier test left behind.
        Incidences.getInstance().setIncidences(new JsonArray());
        // The load runs asynchronously, so the next line polls until both stored identifiers have
        // come back.
        Server.getInstance().getIncidencesAsync();
        waitFor(() -> Incidences.getInstance().count() == 2);
        // The extra is a position in the loaded list, not an incidence identifier: 0 opens 502 and
        // 1 opens 501 here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncidenceDetailActivity.class).putExtra("INCIDENCE", row);
        return Robolectric.buildActivity(IncidenceDetailActivity.class, intent).setup().get();
    }

    /**
     * Types the text, taps reply and waits for the progress dialog to close. The dialog closes
     * whether the server accepts the reply, refuses it or fails, so callers can then assert on any
     * of these outcomes.
     */
    private static void reply(IncidenceDetailActivity detail, String text) throws Exception {
        ((EditText) detail.findViewById(R.id.editTextReply)).setText(text);
        detail.findViewById(R.id.buttonReply).performClick();
        waitFor(() -> !detail.mProgressDialog.isShowing());
    }

    @Test
    public void showsAnIncidenceAndSendsAReply() throws Exception {
        IncidenceDetailActivity detail = openRow(0);
        assertEquals("Bache en la calzada", ((TextView) detail.findViewById(R.id.textViewType)).getText().toString());
        assertEquals("Calle del Mercado 2", ((TextView) detail.findViewById(R.id.textViewAddress)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageButton1).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.imageButton2).getVisibility());
        LinearLayout notes = detail.findViewById(R.id.linearLayoutPublicNotes);
        // The incidence arrives with one public note, so a reply that is sent adds a second child
        // view.
        assertEquals(1, notes.getChildCount());
        // Only the latitude of the first marker is compared; the marker is placed from the
        // incidence's geolocation.
        assertEquals(new LatLng(40.4152, -3.7085).latitude, IncidenceActivityTest.map(detail).getMarkers().get(0).getPosition().latitude, 1e-9);

        reply(detail, "Sigue sin arreglar");
        assertEquals(2, notes.getChildCount());
        assertEquals("Sigue sin arreglar", ((TextView) notes.getChildAt(1).findViewById(R.id.textViewNote)).getText().toString());
        // The first body the server recorded for addNote carries the typed text under note.
        assertEquals("Sigue sin arreglar", server.received("reports/api/v1/addNote").get(0).get("note").getAsString());

        // A blank reply the server refuses (113) is an error, not a sent note.
        reply(detail, "   ");
        IncidenceActivityTest.dialog(R.string.incidence_reply_error);
        assertEquals(2, notes.getChildCount());
        // After a refusal the reply button is enabled again, so the user can send once more.
        assertTrue(detail.findViewById(R.id.buttonReply).isEnabled());

        // An error page instead of the answer is an error too.
        Server.BASE_URL = server.showcaseUrl() + "gone/";
        reply(detail, "Sigue sin arreglar");
        IncidenceActivityTest.dialog(R.string.incidence_reply_error);
        assertEquals(2, notes.getChildCount());
    }

    @Test
    public void showsARefusedReplyToAClosedIncidence() throws Exception {
        // 501 as listed before the council closed it to replies.
        IncidenceDetailActivity closed = openRow(1);
        // Row 1 is listed with replies closed, so the reply form is hidden from the start.
        assertEquals(View.GONE, closed.findViewById(R.id.layoutFormReply).getVisibility());
        // Takes the first entry of the stubbed reports file and flags it open to replies. This
        // gives a local copy the screen will offer a reply form for, although the server still
        // refuses the reply.
        JsonObject stale = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data/reports.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonArray("incidences").get(0).getAsJsonObject();
        stale.addProperty("publicUserCanRespond", true);
        JsonArray list = new JsonArray();
        list.add(stale);
        // Replacing the whole list makes this stale copy row 0.
        Incidences.getInstance().setIncidences(list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncidenceDetailActivity.class).putExtra("INCIDENCE", 0);
        IncidenceDetailActivity detail = Robolectric.buildActivity(IncidenceDetailActivity.class, intent).setup().get();

        reply(detail, "¿Cuándo se repara?");
        // A refusal because the incidence is closed has its own message, hides the form afterwards
        // and leaves the two existing notes untouched.
        IncidenceActivityTest.dialog(R.string.incidence_reply_error_closed);
        assertEquals(View.GONE, detail.findViewById(R.id.layoutFormReply).getVisibility());
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.linearLayoutPublicNotes)).getChildCount());
    }

    @Test
    public void showsAnIncidenceWithoutAPlace() throws Exception {
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        JsonObject listed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data/reports.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonArray("incidences").get(1).getAsJsonObject();
        // Removing geolocation from the second entry's address keeps the address text but leaves
        // no point to put on the map.
        listed.getAsJsonObject("address").remove("geolocation");
        JsonArray list = new JsonArray();
        list.add(listed);
        Incidences.getInstance().setIncidences(list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncidenceDetailActivity.class).putExtra("INCIDENCE", 0);
        IncidenceDetailActivity detail = Robolectric.buildActivity(IncidenceDetailActivity.class, intent).setup().get();

        assertEquals("Calle del Mercado 2", ((TextView) detail.findViewById(R.id.textViewAddress)).getText().toString());
        // With no point, the screen shows the no-map image and places no marker.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageViewNoMap).getVisibility());
        assertTrue(IncidenceActivityTest.map(detail).getMarkers().isEmpty());
    }
}
