package com.cyvibex.core.model;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Hands the file a user picked for a web page's upload from the activity's result back to the page.
 */
public class WebViewFileChooser {

    private static final WebViewFileChooser sInstance = new WebViewFileChooser();

    public ValueCallback<Uri[]> mUploadMessage;

    public static WebViewFileChooser getInstance() {
        return sInstance;
    }
}
