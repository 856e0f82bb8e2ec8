/*
 * Wraps a JSON object of language code to text and picks the text for the device language when
 * shown as a string.
 */
package com.cyvibex.core.model;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class LocalizedString {
    JsonObject mLanguages;

    public LocalizedString(JsonObject languages) {
        mLanguages = languages;
    }

    @Override
    public String toString() {
        String lang = java.util.Locale.getDefault().getLanguage();

        if (mLanguages.has(lang)) {
            return mLanguages.get(lang).getAsString();
        }
        // Example: for {"en":"Food","es":"Comida"} and device language "fr" there is no "fr" key,
        // so the first entry's text, "Food", is returned; an empty object gives "".
        for (Map.Entry<String, JsonElement> stringPlaceEntry : mLanguages.entrySet()) {
            return stringPlaceEntry.getValue().getAsString();
        }
        return "";
    }
}
