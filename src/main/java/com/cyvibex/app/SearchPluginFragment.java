/*
 * Shows the last search result through a bundled HTML page in a WebView, and turns that page's
 * custom link schemes into native actions. After the page loads, the language, base URL,
 * categories and results are pushed into it by loading javascript: URLs. update, the
 * SearchResultManager method, sends results again when they change. A local broadcast resends
 * categories, and the fragment listens for it only between onResume and onPause. js-apps-custom
 * links build an Activity from chosen public ids for the parent SearchFragment, and js-app links
 * broadcast OPEN_APP.
 */
package com.cyvibex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.CategoriesList;
import com.cyvibex.core.model.Category;
import com.cyvibex.core.model.Server;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SearchPluginFragment extends Fragment implements SearchFragment.SearchResultManager {
    private SearchFragment mSearchFragment;
    private TextView mTextViewNoResults;
    private WebView mWebView;
    /**
     * Resends the categories to the page whenever SERVER_DID_LOAD_CATEGORIES arrives while the
     * fragment is resumed.
     */
    private BroadcastReceiver mServerDidLoadCategoriesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SearchPluginFragment.this.updateCategories();
        }
    };

    /**
     * Keeps the parent SearchFragment, which the js-apps-custom handler calls into. A fragment the
     * system recreates finds it again in onCreateView.
     */
    public static SearchPluginFragment newInstance(SearchFragment searchFragment) {
        SearchPluginFragment searchPluginFragment = new SearchPluginFragment();
        searchPluginFragment.mSearchFragment = searchFragment;
        return searchPluginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_plugin, container, false);
        if (this.mSearchFragment == null && container != null) {
            this.mSearchFragment = FragmentManager.findFragment(container);
        }
        this.mTextViewNoResults = view.findViewById(R.id.map_textview_no_results);
        this.mWebView = view.findViewById(2131231427);
        // JavaScript must be enabled for the javascript: URLs below to call the page's functions.
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The page's functions exist only once it has loaded, so settings, categories and
                // results are sent from here, in that order.
                SearchPluginFragment.this.setSettings();
                SearchPluginFragment.this.updateCategories();
                SearchPluginFragment.this.update();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("js-apps-custom://?")) {
                    // The # characters are removed before parsing so that a fragment marker cannot
                    // cut off the query.
                    Uri uri = Uri.parse(url.replace("#", ""));
                    Activity activity = new Activity(0, uri.getQueryParameter("name"), uri.getQueryParameter("color"));
                    // publicIds is comma-separated; for example, publicIds=a,b adds apps a and b
                    // from the last search result, in the result's order.
                    List<String> publicIds = Arrays.asList(uri.getQueryParameter("publicIds").split(","));
                    for (App app : Server.getInstance().getLastSearchResult()) {
                        if (publicIds.contains(app.getPublicId())) {
                            activity.addApp(app);
                        }
                    }
                    // Only an activity with at least one app is shown; in either case the URL is
                    // consumed and not loaded.
                    if (activity.hasApps()) {
                        SearchPluginFragment.this.mSearchFragment.showActivity(activity);
                    }
                    return true;
                } else if (url.startsWith("js-app://?")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent("OPEN_APP");
                    intent.putExtra("OPEN_APP_PUBLIC_ID", uri.getQuery().replace("@", ""));
                    LocalBroadcastManager.getInstance(SearchPluginFragment.this.getActivity()).sendBroadcast(intent);
                    return true;
                } else {
                    // Any other URL gets the default WebView handling.
                    return super.shouldOverrideUrlLoading(webView, url);
                }
            }
        });
        this.mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });
        // The page is an app asset; the transparent background lets the layout behind the WebView
        // show through.
        this.mWebView.loadUrl("file:///android_asset/plugins/search/index.html");
        this.mWebView.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver only acts while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mServerDidLoadCategoriesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.mServerDidLoadCategoriesReceiver, new IntentFilter("SERVER_DID_LOAD_CATEGORIES"));
    }

    /**
     * Passes the device's language code and the server's app base URL into the page.
     */
    public void setSettings() {
        this.mWebView.loadUrl("javascript:setLanguageCode('" + Locale.getDefault().getLanguage() + "')");
        this.mWebView.loadUrl("javascript:setCyvibexBaseURL('" + Server.SERVER_APP_URL + "')");
    }

    /**
     * Sends the results twice: first as one JSON array through setDataSource, then one element at
     * a time between beginUpdatesDataSource and endUpdatesDataSource. With no results, the WebView
     * is hidden and the label is shown.
     */
    @Override
    public void update() {
        List<App> lastSearchResult = Server.getInstance().getLastSearchResult();
        if (lastSearchResult == null || lastSearchResult.size() == 0) {
            this.mTextViewNoResults.setVisibility(View.VISIBLE);
            this.mWebView.setVisibility(View.GONE);
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (App app : lastSearchResult) {
            jsonArray.put(app.getJson());
        }
        // Single quotes are escaped so the JSON can sit inside a single-quoted JavaScript string.
        this.mWebView.loadUrl("javascript:setDataSource('" + jsonArray.toString().replace("'", "\\'") + "')");
        this.mWebView.loadUrl("javascript:beginUpdatesDataSource()");
        this.mTextViewNoResults.setVisibility(View.GONE);
        this.mWebView.setVisibility(View.VISIBLE);
        for (App app : lastSearchResult) {
            // Each app's JSON is passed Base64-encoded on one line (Base64.NO_WRAP), as a line break
            // would end the single-quoted literal.
            this.mWebView.loadUrl("javascript:addDataSourceElement('" + Base64.encodeToString(app.getJson().toString().getBytes(), Base64.NO_WRAP) + "')");
        }
        this.mWebView.loadUrl("javascript:endUpdatesDataSource()");
    }

    /**
     * Sends all categories as one JSON array, with quotes escaped as in update; it runs on page
     * load and on each categories broadcast.
     */
    public void updateCategories() {
        JSONArray jsonArray = new JSONArray();
        for (Category category : CategoriesList.getInstance().getAll()) {
            jsonArray.put(category.getJson());
        }
        this.mWebView.loadUrl("javascript:setCategories('" + jsonArray.toString().replace("'", "\\'") + "')");
    }
}
