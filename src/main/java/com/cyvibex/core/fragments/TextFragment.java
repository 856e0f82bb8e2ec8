/*
 * Renders a content item's "text" as HTML in a WebView that is its own navigable screen.
 * newInstance passes the JSON and the owning AppFragment to configure. onCreateView reads a raw
 * HTML template, lets the app theme fill in the font colour, puts the text in, and loads the
 * result. A WebViewClient sends tapped links to in-app content through LinkToContent, or otherwise
 * to an outside ACTION_VIEW activity.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvibex.core.R;
import com.cyvibex.core.tools.LinkToContent;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Shows the HTML of "text" in the app theme's font colour.
 */
public class TextFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    public static TextFragment newInstance(JSONObject content, AppFragment appFragment) {
        TextFragment fragment = new TextFragment();
        fragment.configure(content, appFragment);
        return fragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // No intent to start
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView view = (WebView) inflater.inflate(R.layout.fragment_text, container, false);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // As in SourceFragment: own content links open in the app, others outside it.
                if (!LinkToContent.openContentFromUrl(url, getAppFragment())) {
                    // startActivity throws if no activity can handle the URL, and returning false
                    // then lets the WebView load the URL itself.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        return false;
                    }
                }
                // Returning true stops the WebView from loading the URL, because it has already
                // been opened in the app or by another activity.
                return true;
            }
        });

        // The template holds %@(fontColor), filled in by the theme, and %@(text).
        InputStream inputStream = getResources().openRawResource(R.raw.text_template);
        // The \A delimiter (start of input) makes next() return the whole stream as one token, and
        // hasNext is false only for an empty template, which leaves the WebView blank.
        Scanner s = new Scanner(inputStream, "utf-8").useDelimiter("\\A");

        if (s.hasNext()) {
            String html = getAppFragment().getApp().getTheme().configureTextHtml(s.next());
            // The text goes in after the theme has run, so a "%@(fontColor)" written inside the
            // text is left as it is.
            html = html.replace("%@(text)", getData().optString("text"));
            view.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }

        return view;
    }
}
