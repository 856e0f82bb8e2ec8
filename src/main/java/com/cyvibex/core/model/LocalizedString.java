package com.cyvibex.core.model;

import java.util.Map;

import n3.h_2;
import n3.k_2;

public class LocalizedString {
    k_2 mLanguages;

    public LocalizedString(k_2 languages) {
        mLanguages = languages;
    }

    @Override
    public String toString() {
        String lang = java.util.Locale.getDefault().getLanguage();

        if (mLanguages.A(lang)) {
            return mLanguages.y(lang).k();
        }
        // The loop returns on its first pass, so the first stored entry is used when the device
        // language has no match. With no entries the result is "".
        for (Map.Entry<String, h_2> stringPlaceEntry : mLanguages.x()) {
            return stringPlaceEntry.getValue().k();
        }
        return "";
    }
}
