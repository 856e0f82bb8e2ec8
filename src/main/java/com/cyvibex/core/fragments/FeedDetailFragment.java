/*
 * Shows one feed entry in a WebView by filling an HTML template from the raw resources with the
 * entry's fields. The theme rewrites the template first. Then each %@(...) placeholder is replaced
 * by the entry's title, description, link, image and, when requested, its publication date.
 */
package com.cyvibex.core.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvibex.core.R;
import com.cyvibex.core.tools.Tools;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class FeedDetailFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    public static FeedDetailFragment newInstance(JSONObject data, AppFragment parent) {
        FeedDetailFragment fragment = new FeedDetailFragment();
        fragment.configure(data, parent);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView view = (WebView)inflater.inflate(R.layout.fragment_feed_detail, container, false);

        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Cargar plantilla
        InputStream inputStream = getResources().openRawResource(R.raw.feed_detail);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // template as one token. An empty resource leaves the WebView blank.
        Scanner s = new Scanner(inputStream, "utf-8").useDelimiter("\\A");

        if (s.hasNext()) {
            String html = s.next();

            html = getAppFragment().getApp().getTheme().configureFeedDetailHtml(html, getAppFragment().getApp());

            String image = "";

            if (!getData().optString("image").isEmpty()) {
               image = getData().optString("image");
            }
            else {
               // With no entry image, the app's image URL pattern is formatted with 960 and 300 as
               // its two arguments.
               image = String.format(getAppFragment().getApp().getImageUrl(), 960, 300);
            }

            html = html.replace("%@(title)", getData().optString("title"));
            html = html.replace("%@(text)", getData().optString("description"));
            html = html.replace("%@(link)", getData().optString("link"));
            html = html.replace("%@(image)", image);
            if (getData().optBoolean("displayPubDate")) {
                // "d" shows the date only, "t" the time only, and any other value, including a
                // missing one, shows both. A missing pubDate reads as 0.
                switch (getData().optString("pubDateDisplay")) {
                    case "d":
                        html = html.replace("%@(date)", Tools.timestampToDateString(getData().optLong("pubDate")));
                    break;

                    case "t":
                        html = html.replace("%@(date)", Tools.timestampToTimeString(getData().optLong("pubDate")));
                        break;

                    default:
                        html = html.replace("%@(date)", Tools.timestampToDateTimeString(getData().optLong("pubDate")));
                }
            }
            else {
                // The placeholder is removed so it does not appear literally on the page.
                html = html.replace("%@(date)", "");
            }

            view.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }
        // Closing the scanner also closes the resource stream it reads.
        s.close();

        return view;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }

}
