/*
 * Wraps the defaults JSON object and answers typed questions about it: the map location, the
 * radius, which form fields are visible or required, and the consent dialog's texts and flags
 * under the "rgpd" key. Each getter reads the JSON on every call. When the object or key is
 * missing it falls back to 0 for numbers, false for flags and an empty string for texts.
 * Preferences holds one instance through setDefaults and getDefaults.
 */
package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class Defaults {

    /**
     * May be null; every getter checks for that before reading.
     */
    private JsonObject mJson;

    public Defaults(JsonObject defaults) {
        mJson = defaults;
    }

    /**
     * Returns the nested "rgpd" object or null, so each rgpd getter needs only one null check.
     */
    private JsonObject getRGPD() {
        if (mJson != null && mJson.has("rgpd")) {
            return mJson.getAsJsonObject("rgpd");
        }
        return null;
    }

    // region Public methods
    public Boolean admitOuterRadius() {
        // True when the radius is 0. That includes a missing "radius" key or a null JSON object,
        // since getRadius returns 0 then; any nonzero value, such as 500, gives false.
        return (getRadius() == 0);
    }

    public Double getLocationLatitude() {
        if (mJson != null) {
            // getAsJsonObject gives null when "location" is absent, hence the check below; a
            // location without "latitude" also yields 0.0.
            JsonObject location = mJson.getAsJsonObject("location");
            if (location != null) {
                if (location.has("latitude")) {
                    return location.get("latitude").getAsDouble();
                }
            }
        }
        return 0.0d;
    }

    public Double getLocationLongitude() {
        if (mJson != null) {
            JsonObject location = mJson.getAsJsonObject("location");
            if (location != null) {
                if (location.has("longitude")) {
                    return location.get("longitude").getAsDouble();
                }
            }
        }
        return 0.0d;
    }

    public int getRadius() {
        // A missing key gives 0, which makes admitOuterRadius return true.
        if (mJson != null && mJson.has("radius")) {
            return mJson.get("radius").getAsInt();
        }
        return 0;
    }

    public Boolean hasRGPD() {
        JsonObject rgpd = getRGPD();
        // True only when "active" is present and true; a missing "rgpd" object, a missing flag or
        // false all give false.
        return (rgpd != null && rgpd.has("active") && rgpd.get("active").getAsBoolean());
    }

    public Boolean requireAddressField() {
        return (mJson != null && mJson.has("requiredAddress") && mJson.get("requiredAddress").getAsBoolean());
    }

    public Boolean requireCommentsField() {
        return (mJson != null && mJson.has("requiredComments") && mJson.get("requiredComments").getAsBoolean());
    }

    public Boolean requireEmailField() {
        return (mJson != null && mJson.has("requiredEmail") && mJson.get("requiredEmail").getAsBoolean());
    }

    public Boolean requireNameField() {
        return (mJson != null && mJson.has("requiredName") && mJson.get("requiredName").getAsBoolean());
    }

    public Boolean requirePhoneField() {
        return (mJson != null && mJson.has("requiredPhone") && mJson.get("requiredPhone").getAsBoolean());
    }

    public Boolean requireVATField() {
        // The VAT field is read from "requiredIdNumber", and visibleVATField likewise reads
        // "visibleIdNumber".
        return (mJson != null && mJson.has("requiredIdNumber") && mJson.get("requiredIdNumber").getAsBoolean());
    }

    public String rgpdButtonAccept() {
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("accept")) {
            return rgpd.get("accept").getAsString();
        }
        return "";
    }

    public String rgpdButtonDecline() {
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("decline")) {
            return rgpd.get("decline").getAsString();
        }
        return "";
    }

    public String rgpdLink() {
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("link")) {
            return rgpd.get("link").getAsString();
        }
        return "";
    }

    public String rgpdMessage() {
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("message")) {
            return rgpd.get("message").getAsString();
        }
        return "";
    }

    public Boolean rgpdRequired() {
        JsonObject rgpd = getRGPD();
        // Read from "mustAccept" independently of hasRGPD, so it can be true while "active" is
        // false.
        return (rgpd != null && rgpd.has("mustAccept") && rgpd.get("mustAccept").getAsBoolean());
    }

    public String rgpdTitle() {
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("title")) {
            return rgpd.get("title").getAsString();
        }
        return "";
    }

    public Boolean visibleAddressField() {
        return (mJson != null && mJson.has("visibleAddress") && mJson.get("visibleAddress").getAsBoolean());
    }

    public Boolean visibleCommentsField() {
        return (mJson != null && mJson.has("visibleComments") && mJson.get("visibleComments").getAsBoolean());
    }

    public Boolean visibleEmailField() {
        return (mJson != null && mJson.has("visibleEmail") && mJson.get("visibleEmail").getAsBoolean());
    }

    public Boolean visibleNameField() {
        return (mJson != null && mJson.has("visibleName") && mJson.get("visibleName").getAsBoolean());
    }

    public Boolean visiblePhoneField() {
        return (mJson != null && mJson.has("visiblePhone") && mJson.get("visiblePhone").getAsBoolean());
    }

    public Boolean visibleVATField() {
        return (mJson != null && mJson.has("visibleIdNumber") && mJson.get("visibleIdNumber").getAsBoolean());
    }
    //endregion
}
