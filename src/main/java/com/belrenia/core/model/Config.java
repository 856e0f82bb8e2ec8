/*
 * Holds the settings that Core.init hands to Server: an owner id, a main color and a push
 * registration id. The push id starts as an empty string with the two-argument constructor, and it
 * is the only value that can change later.
 */
package com.belrenia.core.model;

public class Config {

    private int mMainColor;
    private String mOwnerId;
    private String mPushRegistrationId;

    public Config(String ownerId, int mainColor) {
        mOwnerId = ownerId;
        mMainColor = mainColor;
        mPushRegistrationId = "";
    }

    public Config(String ownerId, int mainColor, String pushRegistrationId) {
        mOwnerId = ownerId;
        mMainColor = mainColor;
        mPushRegistrationId = pushRegistrationId;
    }

    public int getMainColor() { return mMainColor; }
    public String getOwnerId() { return mOwnerId; }
    public String getPushRegistrationId() { return mPushRegistrationId; }

    //region Public methods
    public void updatePushRegistrationId(String pushRegistrationId) {
        mPushRegistrationId = pushRegistrationId;
    }
    //endregion
}
