package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;

import n3.k_2;

public class PublicNote {

    private k_2 mData;
    private State mState;

    //region Constructors
    public PublicNote(k_2 data) {
        mData = data;
    }

    /**
     * A note written in the app, stamped with the current time and marked fromApp. Its state is
     * kept outside mData.
     */
    public PublicNote(State state, String text) {
        mData = new k_2();
        mState = state;

        mData.v("text", text);
        mData.t("date", System.currentTimeMillis());
        mData.s("fromApp", Boolean.TRUE);
    }
    //endregion

    //region Public methods
    public String getDate() {
        return Tools.timestampToString((long)mData.y("date").b());
    }

    public Boolean getSentFromApp() {
        return mData.y("fromApp").a();
    }

    public State getState() {
        // A locally given state takes precedence. Otherwise a new State is built from the data on
        // each call.
        if (mState != null) {
            return mState;
        }
        return new State(mData.y("state").e());
    }

    public String getText() {
        if (mData.A("text")) {
            return mData.y("text").k();
        }
        return "";
    }
    //endregion
}
