/*
 * Holds one category's id, name and colour string as fixed values. getBackgroundColor parses the
 * colour for views, and getJson writes the same three values under "id", "name" and "color".
 */
package com.cyvibex.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom category of this build's owner (Server.getCategoriesAsync), or an activity standing in
 * for one (App.getMainCategory).
 */
public class Category {

    private final String mId;
    private final String mName;
    private final String mColor;

    public Category(String id, String name, String color) {
        mId = id;
        mName = name;
        mColor = color;
    }

    public String getStringId() {
        return mId;
    }

    public int getBackgroundColor() {
        // parseColor throws IllegalArgumentException for a colour string it cannot read.
        return android.graphics.Color.parseColor(mColor);
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mId);
            json.put("name", mName);
            json.put("color", mColor);
        } catch (JSONException e) {
            // On failure the error is only printed, and the object is returned with the keys put
            // before the failing one.
            e.printStackTrace();
        }
        return json;
    }
}
