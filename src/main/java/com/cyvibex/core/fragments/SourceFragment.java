/*
 * Shows the content's "html" text in a WebView. Before loading, it inlines bundled CSS and JS for
 * two placeholders. Link clicks go to app content when LinkToContent recognises them and to an
 * outside app otherwise. The scroll position is kept in a Bundle when the view is destroyed and
 * applied when a new view is created for the same fragment.
 */
package com.cyvibex.core.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvibex.core.R;
import com.cyvibex.core.tools.LinkToContent;
import com.cyvibex.core.tools.WebViewJSBridge;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Shows the "html" data in a WebView with JavaScript, DOM storage and a bridge exposed to pages as
 * "cyvibex".
 */
public class SourceFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    /**
     * Read in newInstance or restoreArguments. onCreateView rewrites it in place, so a later view
     * gets the text with the placeholders already replaced.
     */
    private String mCode;
    private WebView mWebView;
    /**
     * Lives in the fragment object rather than in the saved instance state. It holds the scroll of
     * the last destroyed view, for example while the fragment sits on a back stack.
     */
    private Bundle mSavedState = null;

    public static SourceFragment newInstance(JSONObject content, AppFragment fragment) {
        SourceFragment myFragment = new SourceFragment();
        myFragment.configure(content, fragment);
        myFragment.mCode = myFragment.getData().optString("html");
        return myFragment;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mCode == null) {
            // Reached when the system re-creates the fragment, because newInstance did not run on
            // that instance.
            mCode = getData().optString("html");
        }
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
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_source, container, false);
        this.mWebView = (WebView) rootView;

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
                // Links that open app content stop here. Others go to ACTION_VIEW, and if starting
                // that activity throws, for example when no app handles the URL, false lets the
                // WebView load the link itself.
                if(!LinkToContent.openContentFromUrl(sUrl, SourceFragment.this.getAppFragment())) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sUrl));
                        SourceFragment.this.getAppFragment().startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        });
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        WebViewJSBridge webAppInterface = new WebViewJSBridge(mWebView, this, getAppFragment());
        mWebView.addJavascriptInterface(webAppInterface, "cyvibex");

        // Interceptar [[OFFLINE_BULMA_CSS]] y [[OFFLINE_VUE_JS]] para cargar versiones offline
        if(mCode.contains("[[OFFLINE_BULMA_CSS]]")) {
            InputStream bulmaInputStream = this.getResources().openRawResource(R.raw.bulma_min);
            // The "\A" delimiter makes the whole resource one token. An empty resource gives no
            // token and leaves the placeholder in the page.
            Scanner scanner = new Scanner(bulmaInputStream, "utf-8").useDelimiter("\\A");
            if(scanner.hasNext()) {
                // String.replace swaps every occurrence of the placeholder, not just the first.
                mCode = mCode.replace("[[OFFLINE_BULMA_CSS]]", "<style>" + scanner.next() + "</style>");
            }
            scanner.close();
        }
        if(mCode.contains("[[OFFLINE_VUE_JS]]")) {
            InputStream vueInputStream = this.getResources().openRawResource(R.raw.vue_min);
            Scanner scanner = new Scanner(vueInputStream, "utf-8").useDelimiter("\\A");
            if(scanner.hasNext()) {
                mCode = mCode.replace("[[OFFLINE_VUE_JS]]", "<script>" + scanner.next() + "</script>");
            }
            scanner.close();
        }

        mWebView.loadDataWithBaseURL("", mCode, "text/html", "utf-8", null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(this.mSavedState == null) {
            this.mSavedState = new Bundle();
        }
        // Records the scroll just as the view is destroyed. The next onViewCreated on this
        // instance applies it, for example 0, 1200 after coming back from the back stack.
        this.mSavedState.putInt("x", mWebView.getScrollX());
        this.mSavedState.putInt("y", mWebView.getScrollY());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(this.mSavedState != null) {
            mWebView.scrollTo(this.mSavedState.getInt("x"), this.mSavedState.getInt("y"));
        }
    }
}
