/*
 * Persists incident identifiers and the last check time in the app's default shared preferences,
 * and holds the current Defaults in memory only. Identifier lists are stored as one comma-joined
 * string whose first entry is empty, and the add, read and remove methods keep that layout.
 * configure must run before any method that touches stored values, since they all read the static
 * context it sets.
 */
package com.belrenia.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class Preferences {

    private static final String INCIDENCE_IDENTIFIERS = "INCIDENCE_IDENTIFIERS";
    private static final String ARCHIVED_INCIDENCE_IDENTIFIERS = "ARCHIVED_INCIDENCE_IDENTIFIERS";
    private static final String LAST_CHECK_INCIDENCES_LIST = "LAST_CHECK_INCIDENCES_LIST";

    private static final Preferences sInstance= new Preferences();
    /**
     * Static application context set by configure; null until then.
     */
    private static Context sContext;
    private Defaults mDefaults;

    private Preferences() {}

    //region Private methods
    private SharedPreferences loadPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }
    //endregion

    //region Public methods
    public void addIncidenceIdentifier(String identifier) {
        SharedPreferences pref = loadPrefs();
        String stored = pref.getString(INCIDENCE_IDENTIFIERS, "");
        // From a stored "", the split yields [""], so adding "a" stores ",a" and adding "b" then
        // stores ",a,b"; duplicates are not checked.
        ArrayList<String> incidenceIdentifiers = new ArrayList<>(Arrays.asList(stored.split(",")));
        incidenceIdentifiers.add(identifier);
        pref.edit().putString(INCIDENCE_IDENTIFIERS, TextUtils.join(",", incidenceIdentifiers)).apply();
    }

    public void configure(Context context) {
        sContext = context.getApplicationContext();
    }

    public ArrayList<String> getAllIncidencesIdentifiers() {
        ArrayList<String> identifiers = getIncidencesIdentifiers();
        // getIncidencesIdentifiers returns a fresh list, so appending the archived ids here
        // changes nothing stored.
        identifiers.addAll(getArchivedIncidencesIdentifiers());
        return identifiers;
    }

    public ArrayList<String> getArchivedIncidencesIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        SharedPreferences pref = loadPrefs();
        String s = pref.getString(ARCHIVED_INCIDENCE_IDENTIFIERS, "");
        if (!s.isEmpty()) {
            identifiers.addAll(Arrays.asList(s.split(",")));
            // The stored list starts with an empty entry.
            identifiers.remove(0);
        }
        return identifiers;
    }

    public Defaults getDefaults() {
        return mDefaults;
    }

    public static Preferences getInstance() { return sInstance; }

    public ArrayList<String> getIncidencesIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        SharedPreferences pref = loadPrefs();
        String s = pref.getString(INCIDENCE_IDENTIFIERS, "");
        if (!s.isEmpty()) {
            identifiers.addAll(Arrays.asList(s.split(",")));
            // The stored list starts with an empty entry.
            identifiers.remove(0);
        }
        return identifiers;
    }

    public long getLastUpdateDate() {
        return loadPrefs().getLong(LAST_CHECK_INCIDENCES_LIST, 0);
    }

    public void removeAllIncidences() {
        // Clears only the active list; the archived identifiers and the check date stay.
        loadPrefs().edit().remove(INCIDENCE_IDENTIFIERS).apply();
    }

    public void removeIncidenceIdentifier(String identifier) {
        SharedPreferences pref = loadPrefs();

        // For example, stored ",a,b" reads as [a, b], and removing "a" leaves [b], so ",b" is
        // written back once the empty head is restored. Only the first match is removed, and an
        // emptied list is written as an empty string.
        ArrayList<String> incidenceIdentifiers = getIncidencesIdentifiers();
        incidenceIdentifiers.remove(identifier);
        removeAllIncidences();
        if (!incidenceIdentifiers.isEmpty()) {
            // Keep the leading empty entry that getIncidencesIdentifiers() skips.
            incidenceIdentifiers.add(0, "");
        }
        pref.edit().putString(INCIDENCE_IDENTIFIERS, TextUtils.join(",", incidenceIdentifiers)).apply();
    }

    public void setDefaults(Defaults value)
    {
        mDefaults = value;
    }

    public void updateCheckDate() {
        // Stored as epoch milliseconds; getLastUpdateDate returns 0 until this has run once.
        loadPrefs().edit().putLong(LAST_CHECK_INCIDENCES_LIST, System.currentTimeMillis()).apply();
    }
    //endregion
}
