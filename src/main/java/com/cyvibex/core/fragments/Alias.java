/*
 * Resolves an alias entry to the fragment for another content. ContentCondition picks the best
 * visible item from data.items, the app loads that item's link, and FragmentFactory builds the
 * fragment from the loaded content.
 */
package com.cyvibex.core.fragments;

import com.cyvibex.core.model.ContentCondition;

import org.json.JSONObject;

public class Alias {
    public static FragmentFactory.ContentFragment getLinkedFragment(JSONObject content, AppFragment parent) {
        if (content.has("data")) {
            JSONObject data = content.optJSONObject("data");
            JSONObject item = ContentCondition.getInstance(parent.getActivity().getApplicationContext()).getBestItemByVisibility(data.optJSONArray("items"), parent.getApp());
            // When no item is chosen, the "default" id is loaded instead.
            if (item == null)
                content = parent.getApp().getContent(data.optString("default"), true);
            else
                content = parent.getApp().getContent(item.optString("link"), true);
            // If there is no "data" key or the content does not load, the caller gets null.
            if (content != null)
                return FragmentFactory.getFragment(content, parent);
            else
                return null;
        } else {
            return null;
        }
    }
}
