/*
 * Represents a public note on an incidence, either parsed from server JSON or created locally. A
 * local note gets the given state and text, the current time in milliseconds and a fromApp flag
 * set to true.
 */
package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;

import com.google.gson.JsonObject;

public class PublicNote {

    private JsonObject mData;
    private State mState;

    //region Constructors
    public PublicNote(JsonObject data) {
        mData = data;
    }

    public PublicNote(State state, String text) {
        mData = new JsonObject();
        mState = state;

        mData.addProperty("text", text);
        mData.addProperty("date", System.currentTimeMillis());
        mData.addProperty("fromApp", Boolean.TRUE);
    }
    //endregion

    //region Public methods
    public String getDate() {
        return Tools.timestampToString((long)mData.get("date").getAsDouble());
    }

    public Boolean getSentFromApp() {
        // Requires a "fromApp" key, which local notes always have.
        return mData.get("fromApp").getAsBoolean();
    }

    public State getState() {
        // Local notes return the stored State; JSON notes build a new State from "state" on each
        // call.
        if (mState != null) {
            return mState;
        }
        return new State(mData.get("state").getAsJsonObject());
    }

    public String getText() {
        if (mData.has("text")) {
            return mData.get("text").getAsString();
        }
        return "";
    }
    //endregion
}
