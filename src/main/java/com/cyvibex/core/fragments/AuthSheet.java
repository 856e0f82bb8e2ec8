/*
 * Shows a login web page in a full-height bottom sheet and turns what the page posts back into a
 * saved session. The page script reaches a bridge named "cyvibex"; a cancel message closes the
 * sheet only when login is optional or a session already exists. A finish message is checked by
 * the auth model: on success it is saved, the finish callback runs on the UI thread and the sheet
 * closes, and on failure the login page is loaded again. The sheet can never be cancelled, and
 * when login is required it cannot be dragged or hidden either.
 */
package com.cyvibex.core.fragments;

import com.google.android.material.R;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Auth;
import com.cyvibex.core.tools.Color;
import com.cyvibex.core.tools.WebViewJSBridge;

import java.util.function.Consumer;

public class AuthSheet extends BottomSheetDialogFragment {

    /**
     * The app, its auth model and the app fragment are set by newInstance and are lost when the
     * system recreates the sheet, so onCreate fetches them again.
     */
    private App app;
    private Auth auth;
    /**
     * Optional; run once a verified response has been saved, and skipped when null.
     */
    private Consumer<Void> authDidFinishCallback;
    private AppFragment appFragment;

    public static AuthSheet newInstance(App app, AppFragment appFragment) {
        AuthSheet sheet = new AuthSheet();
        sheet.app = app;
        sheet.auth = app.getAuth();
        sheet.appFragment = appFragment;
        return sheet;
    }

    public void authDidFinishCallback(Consumer<Void> callback) {
        authDidFinishCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system through the empty constructor: the app comes back from the app
        // fragment restored in the activity's container.
        if (appFragment == null) {
            // Requires that the activity's container holds an AppFragment, otherwise the cast or
            // the following calls fail.
            appFragment = (AppFragment) getParentFragmentManager().findFragmentById(com.cyvibex.core.R.id.container);
            app = appFragment.getApp();
            auth = app.getAuth();
        }

        // Combined with the override below, the sheet stays non-cancelable whatever value callers
        // pass.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // A required login makes the sheet neither hideable nor draggable, so it can only
                // close through the bridge.
                behavior.setHideable(!auth.isRequired());
                behavior.setDraggable(!auth.isRequired());
                // With fitToContents off, the 0.9 ratio makes the half-expanded state cover 90% of
                // the parent's height.
                behavior.setFitToContents(false);
                behavior.setHalfExpandedRatio(0.9F);
            }
        });

        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout frameLayout = new FrameLayout(requireContext());

        // The WebView is given the full display height, so the page fills the expanded sheet.
        int screenHeight = requireContext().getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                screenHeight
        );

        // Background color
        String bgColorString = auth.getConfig().optString("backgroundColor", "");
        // An empty or missing backgroundColor falls back to the app theme's root view styling.
        if (!bgColorString.isEmpty()) {
            int bgColor = Color.iOSAlphaColor(bgColorString);
            frameLayout.setBackgroundColor(bgColor);
        } else {
            app.getTheme().configureRootView(frameLayout);
        }

        WebView wvAuth = new WebView(requireContext());
        wvAuth.setLayoutParams(params);
        // Kept invisible until onPageFinished, which fades it in over 300 ms; this runs again
        // after every reload.
        wvAuth.setVisibility(View.INVISIBLE);

        WebViewJSBridge webViewJSBridge = getWebViewJSBridge(wvAuth);

        WebSettings webSettings = wvAuth.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Page scripts reach the bridge as the global object "cyvibex".
        wvAuth.addJavascriptInterface(webViewJSBridge, "cyvibex");
        wvAuth.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0.0f);
                view.animate().alpha(1.0f).setDuration(300).start();
            }
        });
        // A missing loginUrl loads about:blank.
        wvAuth.loadUrl(auth.getConfig().optString("loginUrl", "about:blank"));

        frameLayout.addView(wvAuth);

        return frameLayout;
    }

    private WebViewJSBridge getWebViewJSBridge(WebView webView) {
        WebViewJSBridge webViewJSBridge = new WebViewJSBridge(webView, this, appFragment);

        webViewJSBridge.onAuthCancelRequested(data -> {
            // For example, a required login with no active session ignores the cancel, so the
            // sheet stays open.
            if (!auth.isRequired() || auth.hasActiveSession(requireContext())) {
                dismiss();
            }
        });

        webViewJSBridge.onAuthDidFinish(data -> {
            // The response pairs the auth's public id with the raw data the page sent.
            Auth.AuthResponse response = new Auth.AuthResponse(auth.getPublicId(), data);

            if (auth.verifyResponse(response)) {
                response.save(requireContext());
                if (authDidFinishCallback != null) {
                    requireActivity().runOnUiThread(() -> {
                        authDidFinishCallback.accept(null);
                    });
                }
                dismiss();
            } else {
                // The bridge calls from its own thread: the WebView is reloaded on the UI thread.
                requireActivity().runOnUiThread(() -> webView.loadUrl(auth.getConfig().optString("loginUrl", "about:blank")));
            }
        });

        return webViewJSBridge;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Every argument is replaced by false.
        super.setCancelable(false);
    }
}
