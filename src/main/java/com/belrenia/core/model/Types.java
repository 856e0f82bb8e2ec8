/*
 * Holds the incidence type list as a shared JSON array. It stays empty until setTypes replaces it,
 * and getTypesAsync does so.
 */
package com.belrenia.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Types {
    private static final Types sInstance = new Types();
    private JsonArray mTypes;

    private Types() {
        mTypes = new JsonArray();
    }

    public int count() {
        return mTypes.size();
    }

    public static Types getInstance() {
        return sInstance;
    }

    /**
     * Throws if the position is out of range or the entry is not an object.
     */
    public JsonObject get(int position) {
        return mTypes.get(position).getAsJsonObject();
    }

    public void setTypes(JsonArray types) {
        mTypes = types;
    }
}
