/*
 * Decides how to open a URL from a fragment and returns whether anything was opened. Web links to
 * the content host whose last path segment has eight characters open in-app if the app owns that
 * content. Other schemes go to the system through an ACTION_VIEW intent.
 */
package com.cyvibex.core.tools;

import android.content.Intent;
import android.net.Uri;

import com.cyvibex.core.fragments.AppFragment;

public class LinkToContent {
    public static Boolean openContentFromUrl(String url, AppFragment currentFragment) {
        Uri parsedUri = Uri.parse(url);
        if ("http".equals(parsedUri.getScheme()) || "https".equals(parsedUri.getScheme())) {
            String host = parsedUri.getHost();
            // The eight-character test applies before hyphens are removed, so "ab-cd-ef" passes
            // and becomes "abcdef".
            String identifier = parsedUri.getLastPathSegment();
            // checks if it's one of our links
            if (host != null && identifier != null && identifier.length() == 8 && (host.equals("content-host.example") || host.equals("www.content-host.example"))) {
                // extracts the identifier
                String contentId = identifier.replace("-", "");
                // checks if it's a local content
                if (currentFragment.getApp().checkOwnContentId(contentId)) {
                    currentFragment.goToContent(contentId, null);
                    return true;
                }
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(parsedUri);
                currentFragment.getActivity().startActivity(intent);
                return true;
            } catch (Exception exc) {
                return false;
            }
        }

        // Web links to other hosts, or to content the app does not own, are not opened.
        return false;
    }
}
