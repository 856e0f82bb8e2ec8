/*
 * Tests Server's requests against the StandInServer from TestEnvironment.start, whose
 * received(path) returns the JSON bodies it got at each endpoint. getApp and search wrap Server's
 * callback API and block with TestEnvironment.await until the callback fires; getApp returns the
 * error and the app as a two-element array. CyvibexCore.initialize runs in setUp before any Server
 * or AppList call, and each test ends with TestEnvironment.stop.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.TestEnvironment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private StandInServer standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        standIn = TestEnvironment.start();
        context = RuntimeEnvironment.getApplication();
        CyvibexCore.initialize(context);
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    private Object[] getApp(String id) throws Exception {
        AtomicReference<Object[]> done = new AtomicReference<>();
        // Index 0 holds the exception or null and index 1 the app or null; await waits until the
        // pair is set.
        Server.getInstance().getApp(id, context, (e, app) -> done.set(new Object[] {e, app}));
        TestEnvironment.await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void downloadsAnAppAndReusesItWhenTheServerSaysItIsUnchanged() throws Exception {
        App app = (App) getApp("@plaza")[1];
        assertEquals("Plaza Mayor", app.getTitle());
        // The app is stored under "@plaza", and AppList returns this same object.
        assertSame(app, AppList.getInstance().getApp("@plaza"));
        assertTrue(app.isRecent());

        Thread.sleep(2100); // past the 2 s in which the stored copy is used without asking
        Object[] again = getApp("@plaza");
        // On the second call the server is asked again but the stored object comes back, with no
        // error.
        assertNull(again[0]);
        assertSame(app, again[1]);
        List<JsonObject> sent = standIn.received("api/v1/app");
        assertEquals(2, sent.size());
        // The second request sends the stored lastModificationDate and the parent id, plaza-net.
        assertEquals(app.getLastModificationDate(), sent.get(1).get("lastModificationDate").getAsString());
        assertEquals("plaza-net", sent.get(1).get("parentId").getAsString());
    }

    @Test
    public void aReDownloadedAppMovesUpTheRecents() throws Exception {
        App plaza = (App) getApp("@plaza")[1];
        getApp("@market");
        Thread.sleep(2100);
        // the stand-in has a newer copy when the stored one claims another date
        JsonObject stale = JsonParser.parseString(plaza.getData()).getAsJsonObject();
        // A date of 1 makes the stored copy look outdated, so the server answers with a newer one.
        stale.addProperty("lastModificationDate", 1);
        plaza.setData(stale.toString());
        AppList.getInstance().saveAppInfo(plaza);
        getApp("@plaza");
        // The re-download puts plaza ahead of market, which was opened after it.
        assertEquals("plaza", AppList.getInstance().getRecent().get(0).getPublicId());
    }

    @Test
    public void tellsUnknownContentsAppsOfAnotherParentAndNoAnswerApart() throws Exception {
        // An unknown content id, an app of another parent and an unreachable server each give a
        // different error message.
        assertEquals(Server.SERVER_LOAD_CONTENT_NOT_EXISTS, ((Exception) getApp("-zzz00000")[0]).getMessage());
        assertEquals(Server.SERVER_LOAD_APP_NOT_PARENT, ((Exception) getApp("@liga")[0]).getMessage());
        // Once the server is stopped, the next request cannot connect.
        standIn.stop();
        assertEquals(Server.SERVER_LOAD_APP_ERROR, ((Exception) getApp("@horno")[0]).getMessage());
    }

    private Boolean search(String text) throws Exception {
        Server.SearchConfiguration configuration = new Server.SearchConfiguration();
        configuration.text = text;
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The Boolean reports success; the results are then kept on the Server singleton.
        Server.getInstance().searchApp(configuration, context, (e, ok) -> done.set(ok));
        TestEnvironment.await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void aSearchKeepsItsResultsAndCursorUntilTheNextOne() throws Exception {
        assertTrue(search("mercado"));
        assertEquals(1, Server.getInstance().getLastSearchResult().size());
        Cursor cursor = Server.getInstance().getLastSearchResultAsCursor();
        assertTrue(cursor.moveToFirst());
        // Cursor columns 1 to 3 hold the public id, the title and the activity icon name.
        assertEquals("market", cursor.getString(1));
        assertEquals("Mercado de Abastos", cursor.getString(2));
        assertEquals("ic_activity_12", cursor.getString(3));

        // Empty text returns every app of the parent and replaces both the kept list and the
        // cursor.
        assertTrue(search(""));
        assertEquals(5, Server.getInstance().getLastSearchResult().size()); // the apps of plaza-net
        assertEquals(5, Server.getInstance().getLastSearchResultAsCursor().getCount());
        // The second search request also sends the parent id.
        assertEquals("plaza-net", standIn.received("api/v1/search").get(1).get("parentId").getAsString());
    }

    @Test
    public void loadsTheCategoriesOnceAndSaysSo() throws Exception {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(Server.SERVER_DID_LOAD_CATEGORIES));
        // Resets the categories list so this load starts from nothing.
        CategoriesList.initInstance();
        Server.getInstance().getCategoriesAsync("plaza-net");
        TestEnvironment.await(() -> heard.size() == 1);
        assertFalse(CategoriesList.getInstance().isEmpty());
        assertEquals(android.graphics.Color.parseColor("#2E8B57"), CategoriesList.getInstance().getCategory("food").getBackgroundColor());

        // A second request sends the broadcast again but makes no second call to
        // api/v1/categories.
        Server.getInstance().getCategoriesAsync("plaza-net");
        TestEnvironment.await(() -> heard.size() == 2);
        assertEquals(1, standIn.received("api/v1/categories").size());
    }

    private Object[] sendForm(boolean accepted) throws Exception {
        // The values are positional, one per form field in order; the last one is the acceptance
        // checkbox.
        JsonArray values = new JsonArray();
        values.add("Ana");
        values.add("");
        values.add("Fruta, Pescado");
        values.add("Tarde");
        values.add("");
        values.add(new JsonArray());
        values.add(accepted);
        JsonObject form = new JsonObject();
        form.addProperty("version", "3");
        form.add("values", values);
        JsonObject body = new JsonObject();
        // The form is keyed by its content id and carries its version.
        body.add("mkt00003", form);
        AtomicReference<Object[]> done = new AtomicReference<>();
        Server.getInstance().sendContactForm(body, context, (e, ok) -> done.set(new Object[] {e, ok}));
        TestEnvironment.await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void sendsAContactFormAndPassesOnTheServersRefusal() throws Exception {
        Object[] sent = sendForm(true);
        assertNull(sent[0]);
        assertTrue((Boolean) sent[1]);

        Object[] refused = sendForm(false);
        assertFalse((Boolean) refused[1]);
        // A refusal gives false, and an Exception whose message is the server's text.
        assertEquals("Acepto las condiciones must be accepted.", ((Exception) refused[0]).getMessage());
    }

    @Test
    public void logsAVisitToANonDefaultContentOnly() throws Exception {
        App app = (App) getApp("@plaza")[1];
        // true asks for the visit to be logged; the default content's visit is not logged and
        // plz00002's is, so exactly one log request arrives.
        app.getContent(app.getDefaultContentId(), true);
        app.getContent("plz00002", true);
        TestEnvironment.await(() -> standIn.received("api/v1/log").size() == 1);
        assertEquals("plz00002", standIn.received("api/v1/log").get(0).get("contentId").getAsString());
    }
}
