/*
 * Covers several small model classes after TestEnvironment.start: PushStore's saved token and
 * single pending push, ActivitiesList's grouping of a full search result, LocalizedString's choice
 * of language, and Theme's colours. The Theme tests open "@plaza" in an AppActivity through
 * TestEnvironment.openApp. They then build Theme objects from copies of the app's JSON with theme
 * fields changed, and read the colours back from the window, the toolbar and the views they
 * configure.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PushStore, ActivitiesList, LocalizedString and Theme. */
@RunWith(RobolectricTestRunner.class)
public class ModelPartsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    @Test
    public void aPushIsReadOnceAndTheTokenStays() {
        PushStore store = new PushStore(context);
        store.saveToken("token-1");
        store.savePush(new PushData("Corte de tráfico", "plz00012", ""));

        // A new PushStore on the same context reads what the first one saved, so the data lives
        // with the context, not the store object.
        PushData push = new PushStore(context).getPush();
        assertEquals("Corte de tráfico", push.message);
        assertEquals("plz00012", push.contentId);
        // Reading consumes the push: the earlier store now returns null, while the token stays.
        assertNull(store.getPush());
        assertEquals("token-1", store.getToken());
    }

    @Test
    public void searchResultsAreGroupedByActivityBiggestFirstAndOtherAfterThem() throws Exception {
        CyvibexCore.initialize(context);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // An empty configuration fetches the parent's whole catalogue, which the grouping below
        // needs.
        Server.getInstance().searchApp(new Server.SearchConfiguration(), context, (e, ok) -> done.set(ok));
        TestEnvironment.await(() -> done.get() != null);

        ActivitiesList activities = ActivitiesList.getInstance();
        activities.categorizeApps(Server.getInstance().getLastSearchResult());
        // Categorising the same result twice must not duplicate apps: the first group still holds
        // each of the five apps once.
        activities.categorizeApps(Server.getInstance().getLastSearchResult());
        assertEquals(5, activities.getActivityAtIndex(0).getApps().size()); // ALL, once each
        assertEquals(36, activities.getActivityAtIndex(1).getId()); // the two tennis and padel clubs
        // one app each, so by name: Books and stationery (13), Education (12), Photography (31)
        assertEquals(13, activities.getActivityAtIndex(2).getId());
        assertEquals(12, activities.getActivityAtIndex(3).getId());
        assertEquals(31, activities.getActivityAtIndex(4).getId());
        // The other group comes after every named activity.
        assertEquals(ActivitiesList.ACTIVITY_OTHER, activities.getActivityAtIndex(5).getId());
    }

    @Test
    public void aLocalizedStringTakesTheDeviceLanguageElseTheFirstOne() {
        // Robolectric's default device language is English, so en is chosen over es, the first
        // key.
        assertEquals("Food", new LocalizedString(JsonParser.parseString("{'es': 'Alimentación', 'en': 'Food'}").getAsJsonObject()).toString());
        // No key matches the device language, so the first entry is taken.
        assertEquals("Bäckerei", new LocalizedString(JsonParser.parseString("{'de': 'Bäckerei', 'fr': 'Boulangerie'}").getAsJsonObject()).toString());
    }

    private static int background(View view) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void aThemeTakesItsSchemeFileTheAppColourAndTheAppsOwnScheme() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        View root = new View(activity);

        App plaza = AppList.getInstance().getApp("plaza");
        // The default scheme colours the status bar and toolbar with the app colour and leaves the
        // root white.
        new Theme(activity, plaza).configureRootView(root); // LightColors
        assertEquals(Color.parseColor("#1E6FA8"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#1E6FA8"), background(activity.getToolbar()));
        assertEquals(Color.WHITE, background(root));

        // A copy of the app JSON with the dark theme and a partial scheme; entries it does not
        // give come from the dark scheme.
        JSONObject dark = new JSONObject(plaza.getData()).put("theme", Theme.THEME_DARK).put("themeScheme",
                new JSONObject("{'basics': {'backgroundColor': '#101010'}, 'contents': {'map': {'trackColor1': '00FF0080'}}}"));
        Theme theme = new Theme(activity, new App(dark.toString()));
        theme.configureRootView(root);
        assertEquals(Color.parseColor("#101010"), background(root));
        // The %@(fontColor) placeholder is replaced by the scheme's font colour as #RRGGBB text.
        assertEquals("<p style='color:#FAFAFA'>", theme.configureTextHtml("<p style='color:%@(fontColor)'>"));
        // trackColor1 is written RRGGBBAA and returned as ARGB, so 00FF0080 becomes 0x8000FF00
        // with its alpha moved to the top byte.
        assertEquals(0x8000FF00, theme.getColorForTrack(1));
        // Track 12 gets the same colour as track 0.
        assertEquals(theme.getColorForTrack(0), theme.getColorForTrack(12));

        // A theme given as a colour rather than a scheme name builds an automatic theme from that
        // colour.
        JSONObject automatic = new JSONObject(plaza.getData()).put("theme", "#2E8B57");
        Button submit = new Button(activity);
        new Theme(activity, new App(automatic.toString())).configureContactFormSubmit(submit);
        assertEquals(Color.parseColor("#2E8B57"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#2E8B57"), submit.getCurrentTextColor()); // derived from the app colour
    }

    @Test
    public void anAppWithoutALogoColourGetsTheWhiteOfAnAppLessTheme() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        JSONObject plain = new JSONObject(AppList.getInstance().getApp("plaza").getData()).put("logoAverageColor", "");
        // The constructor alone colours the status bar; with an empty logoAverageColor it is
        // white.
        new Theme(activity, new App(plain.toString()));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void anAppsSchemeMergesPastAnObjectOverAValueAndDerivesATwoPartColour() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        // commonFontColor is an object with only a light entry where a plain colour could stand,
        // and ['contrast', 'basics.backgroundColor'] derives the button colour from another scheme
        // entry.
        JSONObject data = new JSONObject(AppList.getInstance().getApp("plaza").getData()).put("themeScheme", new JSONObject(
                "{'basics': {'commonFontColor': {'light': '#212121'}, 'backgroundColor': '#FAFAFA'},"
                        + " 'contents': {'contactForm': {'submitButtonFontColor': ['contrast', 'basics.backgroundColor']}}}"));
        Theme theme = new Theme(activity, new App(data.toString()));
        View root = new View(activity);
        theme.configureRootView(root);
        assertEquals(Color.parseColor("#FAFAFA"), background(root));
        Button submit = new Button(activity);
        theme.configureContactFormSubmit(submit);
        assertEquals(Color.GRAY, submit.getCurrentTextColor()); // the contrast of the pale background
    }
}
