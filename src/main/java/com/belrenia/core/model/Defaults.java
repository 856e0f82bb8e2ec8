package com.belrenia.core.model;

import n3.k_2;

/**
 * Wraps the server defaults. Each getter checks mJson for null first and falls back to 0, 0.0,
 * false or "" instead of failing.
 */
public class Defaults {

    private k_2 mJson;

    public Defaults(k_2 defaults) {
        mJson = defaults;
    }

    /**
     * Returns null when there is no json or no "rgpd" entry. Every rgpd getter treats null as off
     * or empty text.
     */
    private k_2 getRGPD() {
        if (mJson != null && mJson.A("rgpd")) {
            return mJson.z("rgpd");
        }
        return null;
    }

    // region Public methods
    public Boolean admitOuterRadius() {
        // A radius of 0 admits outer locations. A missing radius or a null mJson also yields 0, so
        // both count as admitted.
        return (getRadius() == 0);
    }

    /**
     * 0.0 is also a real coordinate, so callers cannot tell an absent latitude from one at the
     * equator.
     */
    public Double getLocationLatitude() {
        if (mJson != null) {
            k_2 location = mJson.z("location");
            if (location != null) {
                if (location.A("latitude")) {
                    return location.y("latitude").b();
                }
            }
        }
        return 0.0d;
    }

    /**
     * Same fallback as latitude: 0.0 whenever the lookup stops short.
     */
    public Double getLocationLongitude() {
        if (mJson != null) {
            k_2 location = mJson.z("location");
            if (location != null) {
                if (location.A("longitude")) {
                    return location.y("longitude").b();
                }
            }
        }
        return 0.0d;
    }

    public int getRadius() {
        if (mJson != null && mJson.A("radius")) {
            return mJson.y("radius").c();
        }
        return 0;
    }

    public Boolean hasRGPD() {
        k_2 rgpd = getRGPD();
        // False unless "active" is present and true inside "rgpd".
        return (rgpd != null && rgpd.A("active") && rgpd.y("active").a());
    }

    public Boolean requireAddressField() {
        return (mJson != null && mJson.A("requiredAddress") && mJson.y("requiredAddress").a());
    }

    public Boolean requireCommentsField() {
        return (mJson != null && mJson.A("requiredComments") && mJson.y("requiredComments").a());
    }

    public Boolean requireEmailField() {
        return (mJson != null && mJson.A("requiredEmail") && mJson.y("requiredEmail").a());
    }

    public Boolean requireNameField() {
        return (mJson != null && mJson.A("requiredName") && mJson.y("requiredName").a());
    }

    public Boolean requirePhoneField() {
        return (mJson != null && mJson.A("requiredPhone") && mJson.y("requiredPhone").a());
    }

    public Boolean requireVATField() {
        return (mJson != null && mJson.A("requiredIdNumber") && mJson.y("requiredIdNumber").a());
    }

    public String rgpdButtonAccept() {
        k_2 rgpd = getRGPD();
        if (rgpd != null && rgpd.A("accept")) {
            return rgpd.y("accept").k();
        }
        return "";
    }

    public String rgpdButtonDecline() {
        k_2 rgpd = getRGPD();
        if (rgpd != null && rgpd.A("decline")) {
            return rgpd.y("decline").k();
        }
        return "";
    }

    public String rgpdLink() {
        k_2 rgpd = getRGPD();
        if (rgpd != null && rgpd.A("link")) {
            return rgpd.y("link").k();
        }
        return "";
    }

    public String rgpdMessage() {
        k_2 rgpd = getRGPD();
        if (rgpd != null && rgpd.A("message")) {
            return rgpd.y("message").k();
        }
        return "";
    }

    /**
     * Read independently of hasRGPD, so it can be true while "active" is false.
     */
    public Boolean rgpdRequired() {
        k_2 rgpd = getRGPD();
        return (rgpd != null && rgpd.A("mustAccept") && rgpd.y("mustAccept").a());
    }

    public String rgpdTitle() {
        k_2 rgpd = getRGPD();
        if (rgpd != null && rgpd.A("title")) {
            return rgpd.y("title").k();
        }
        return "";
    }

    public Boolean visibleAddressField() {
        return (mJson != null && mJson.A("visibleAddress") && mJson.y("visibleAddress").a());
    }

    public Boolean visibleCommentsField() {
        return (mJson != null && mJson.A("visibleComments") && mJson.y("visibleComments").a());
    }

    public Boolean visibleEmailField() {
        return (mJson != null && mJson.A("visibleEmail") && mJson.y("visibleEmail").a());
    }

    public Boolean visibleNameField() {
        return (mJson != null && mJson.A("visibleName") && mJson.y("visibleName").a());
    }

    public Boolean visiblePhoneField() {
        return (mJson != null && mJson.A("visiblePhone") && mJson.y("visiblePhone").a());
    }

    public Boolean visibleVATField() {
        return (mJson != null && mJson.A("visibleIdNumber") && mJson.y("visibleIdNumber").a());
    }
    //endregion
}
