/*
 * Process-wide singleton list of incidences parsed from a server JSON array; setIncidences
 * replaces the whole list, and count and get give indexed access.
 */
package com.belrenia.core.model;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Incidences {

    private final static Incidences sInstance = new Incidences();
    private ArrayList<Incidence> mIncidences;

    //region Constructors
    private Incidences() {
        mIncidences = new ArrayList<>();
    }
    //endregion

    //region Public methods
    public static Incidences getInstance() { return sInstance; }

    public int count() {
        return mIncidences.size();
    }

    public void delete(int index) {
    }

    public Incidence get(int index) {
        // An index outside 0 to count()-1 throws from ArrayList.
        return mIncidences.get(index);
    }

    public void setIncidences(JsonArray incidences) {
        // Clearing first means each call replaces the list rather than appending to it; an empty
        // array leaves it empty.
        mIncidences.clear();
        for (int i = 0; i < incidences.size(); i++) {
            JsonObject value = incidences.get(i).getAsJsonObject();
            if (value != null) {
                mIncidences.add(new Incidence(value));
            }
        }
    }
    //endregion
}
