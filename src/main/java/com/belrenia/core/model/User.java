/*
 * Wraps a user JSON object and reads its contact fields. Each getter returns an empty string, or
 * false for rgpd, when the object or the field is missing.
 */
package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class User {
    private JsonObject mData;

    public User(JsonObject data) {
        mData = data;
    }

    public String getName() {
        return (mData != null && mData.has("name")) ? mData.get("name").getAsString() : "";
    }

    public String getEmail() {
        return (mData != null && mData.has("email")) ? mData.get("email").getAsString() : "";
    }

    /**
     * Phone and VAT come from the "phoneNumber" and "idNumber" keys.
     */
    public String getPhone() {
        return (mData != null && mData.has("phoneNumber")) ? mData.get("phoneNumber").getAsString() : "";
    }

    public String getVAT() {
        return (mData != null && mData.has("idNumber")) ? mData.get("idNumber").getAsString() : "";
    }

    public Boolean getRgpd() {
        return (mData != null && mData.has("rgpd")) ? mData.get("rgpd").getAsBoolean() : false;
    }
}
