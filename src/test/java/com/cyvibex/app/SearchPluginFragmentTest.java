/*
 * Drives the search screen with custom categories switched on, and checks what reaches its web
 * page and what its links do. setUp resets the environment and turns the property on. open()
 * builds MainActivity, waits for the data and replays the page's load. The tests then read the
 * page calls recorded by RecordingWebView through lastArgument and elementsHanded. Every helper
 * reads the one static URL list, so its order is the order of loadUrl calls across the whole test.
 */
package com.cyvibex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.CategoriesList;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The search screen of a build with hasCustomCategories: the plug-in page gets the categories and
 * the results, and its links open lists and apps. No JS runs here: the test reads the javascript:
 * URLs handed to the page and follows the page's links as its taps would.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SearchPluginFragmentTest.RecordingWebView.class)
public class SearchPluginFragmentTest {

    /** ShadowWebView keeps the last URL only; this keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow itself; setUp clears it, so index 0 is
         * this test's first load.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Passing the URL on keeps the base shadow's own record of the last URL.
            super.loadUrl(url);
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        // Comes after TestEnvironment.start, which resets the Config singleton among others, so
        // the instance given the property here is the fresh one.
        RecordingWebView.urls.clear();
        // The property goes straight into the private mProperties table through reflection, before
        // MainActivity is built in open().
        Field properties = Config.class.getDeclaredField("mProperties");
        properties.setAccessible(true);
        ((Properties) properties.get(Config.initInstance(RuntimeEnvironment.getApplication())))
                .setProperty("hasCustomCategories", "true");
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    private Fragment container() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens search, waits for the categories and the first results, and lets the page finish loading. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnvironment.await(() -> container() instanceof SearchFragment);
        // The progress bar is looked up once, in the SearchFragment's first view; the await then
        // polls its visibility together with the loaded categories and the first search result.
        View progress = container().getView().findViewById(R.id.progress_bar_categories);
        TestEnvironment.await(() -> !CategoriesList.getInstance().isEmpty() && progress.getVisibility() == View.GONE
                && !Server.getInstance().getLastSearchResult().isEmpty());
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("ACTIVITIES");
        assertTrue(page instanceof SearchPluginFragment);
        webView = page.getView().findViewById(R.id.webView);
        assertEquals("file:///android_asset/plugins/search/index.html", RecordingWebView.urls.get(0));
        // No page really loads here, so onPageFinished is called by hand with the first URL.
        // Whatever the client does when the page finishes happens at this point, before any test
        // looks at the calls.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, RecordingWebView.urls.get(0));
    }

    /** The argument of the last call of a page function, e.g. setCategories('[...]'). */
    private String lastArgument(String function) {
        String prefix = "javascript:" + function + "('";
        List<String> calls = RecordingWebView.urls.stream().filter(u -> u.startsWith(prefix)).collect(Collectors.toList());
        // Throws IndexOutOfBoundsException when the function was never called, since calls.get(-1)
        // is then asked for.
        String call = calls.get(calls.size() - 1);
        // The argument is cut between the prefix and the closing "')": for
        // "javascript:setLanguageCode('en')" the prefix is "javascript:setLanguageCode('" and the
        // result is "en".
        return call.substring(prefix.length(), call.length() - 2);
    }

    /** The public ids handed one by one since the last setDataSource. */
    private List<String> elementsHanded() throws Exception {
        List<String> urls = RecordingWebView.urls;
        // The batch taken is the one after the last begin marker. The assert below requires the
        // end marker to be the very last URL, so any page call after the batch fails the check.
        int begin = urls.lastIndexOf("javascript:beginUpdatesDataSource()");
        assertEquals("javascript:endUpdatesDataSource()", urls.get(urls.size() - 1));
        List<String> ids = new ArrayList<>();
        for (String url : urls.subList(begin + 1, urls.size() - 1)) {
            // Each URL between the markers is taken as an addDataSourceElement('...') call, its
            // Base64 text sitting between that prefix and the closing two characters.
            String base64 = url.substring("javascript:addDataSourceElement('".length(), url.length() - 2);
            assertFalse(base64.contains("\n"));  // a line break would end the page's string literal
            // Flag 0 is Base64.DEFAULT; each decoded element is a JSON object whose publicId is
            // kept, in the order handed.
            ids.add(new JSONObject(new String(Base64.decode(base64, 0))).getString("publicId"));
        }
        return ids;
    }

    @Test
    public void thePageGetsTheCategoriesAndTheResults() throws Exception {
        open();
        // The base URL handed to the page is the one TestEnvironment.start pointed at the test
        // server.
        assertTrue(RecordingWebView.urls.contains("javascript:setCyvibexBaseURL('" + Server.SERVER_APP_URL + "')"));
        assertTrue(RecordingWebView.urls.contains("javascript:setLanguageCode('en')"));
        JSONArray categories = new JSONArray(lastArgument("setCategories"));
        assertEquals(4, categories.length());  // those of the user's apps: culture, food, bakery, sport
        assertEquals("Food", categories.getJSONObject(1).getString("name"));
        assertEquals(List.of("plaza", "market", "club", "padel", "horno"), elementsHanded());

        SearchView searchView = (SearchView) activity.getToolbar().getMenu().findItem(R.id.menu_item_search).getActionView();
        // With submit false the query is only typed, not submitted. The await shows that the text
        // alone runs a new search, whose single result both replaces the data source and is handed
        // again as one element.
        searchView.setQuery("horno", false);
        TestEnvironment.await(() -> Server.getInstance().getLastSearchResult().size() == 1);
        assertEquals("horno", new JSONArray(lastArgument("setDataSource")).getJSONObject(0).getString("publicId"));
        assertEquals(List.of("horno"), elementsHanded());
    }

    @Test
    public void aCategoryLinkListsItsAppsAndAnAppLinkOpensIt() throws Exception {
        open();
        WebViewClient page = shadowOf(webView).getWebViewClient();
        // True means the client takes the link itself instead of loading it. %23 is an encoded
        // "#", so the colour is #2E8B57, and publicIds lists the two apps that the list below must
        // show.
        assertTrue(page.shouldOverrideUrlLoading(webView, "js-apps-custom://?name=Food&color=%232E8B57&publicIds=market,horno"));
        // Idling the main looper lets the fragment change started by the link take place before
        // the list is looked up.
        shadowOf(getMainLooper()).idle();
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.app_list_fragment).getView().findViewById(R.id.list_view_apps);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Food", activity.getToolbar().getTitle().toString());

        // An app link names the app's public id after "?". The new AppFragment gets its app
        // asynchronously, hence the await on getApp.
        assertTrue(page.shouldOverrideUrlLoading(webView, "js-app://?market"));
        TestEnvironment.await(() -> container() instanceof AppFragment && ((AppFragment) container()).getApp() != null);
        assertEquals("market", ((AppFragment) container()).getApp().getPublicId());
    }
}
