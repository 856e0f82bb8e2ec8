/*
 * Keeps one pending push and the push token in two private preference files. savePush overwrites
 * the pending push, getPush reads it once and then clears it, and the token is saved and read
 * separately so clearing the push never removes it.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.SharedPreferences;

public class PushStore {
    private final static String PREFS_NAME = "PUSH_STORE";
    private final static String PREFS_TOKEN_NAME = "TOKEN_STORE";
    private final static String KEY_MESSAGE = "MESSAGE";
    private final static String KEY_CONTENT = "CONTENT";
    private final static String KEY_INCIDENCE = "INCIDENCE";
    private final static String KEY_TOKEN = "KEY_TOKEN";

    private final Context context;

    public PushStore(Context context) {
        // Holding the application context keeps the store from pinning an activity.
        this.context = context.getApplicationContext();
    }

    public PushData getPush() {
        SharedPreferences preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // KEY_MESSAGE marks whether a push is stored; without it null is returned and the other
        // keys are not read.
        if (!preferences.contains(KEY_MESSAGE))
            return null;

        PushData push = new PushData(
                preferences.getString(KEY_MESSAGE, ""),     // message
                preferences.getString(KEY_CONTENT, ""),     // contentId
                preferences.getString(KEY_INCIDENCE, "")    // incidenceNumber
        );

        SharedPreferences.Editor editor = preferences.edit();
        // Clearing makes the push one-shot: a second getPush after this returns null until
        // savePush runs again. The token lives in the other file and is untouched.
        editor.clear();
        editor.commit();
        return push;
    }

    public String getToken() {
        // Returns "" when no token has been saved.
        return this.context.getSharedPreferences(PREFS_TOKEN_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }

    public void savePush(PushData data) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_MESSAGE, data.message);
        editor.putString(KEY_CONTENT, data.contentId);
        editor.putString(KEY_INCIDENCE, data.incidenceNumber);
        // commit writes synchronously, so a getPush right after sees the new values.
        editor.commit();
    }

    public void saveToken(String token) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFS_TOKEN_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_TOKEN, token);
        editor.commit();
    }
}
