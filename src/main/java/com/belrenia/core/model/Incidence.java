/*
 * Models one incident report in two forms. The long constructor builds a report the user is
 * submitting, from type, coordinates, contact details, consent flag, notes, address and photo
 * list. The JSON constructor builds one received from the server: it keeps the raw object and
 * parses type, state, public notes, photo URLs and address up front. Methods that read the raw
 * JSON, such as getId, getDate, canRespond, changed and getUser, work only on instances from the
 * JSON constructor, where the contact getters return null.
 */
package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Incidence {

    private String mAddress;
    private ArrayList<String> mPhotos;
    private String mEmail;
    /**
     * Raw server JSON; null for reports built with the long constructor.
     */
    private JsonObject mData;
    private Double mLatitude = 0.0;
    private Double mLongitude = 0.0;
    private String mName;
    private String mNotes;
    private ArrayList<PublicNote> mPublicNotes;
    private Boolean mRgpd;
    private State mState;
    private String mPhone;
    private JsonObject mType;
    private String mVat;

    //region Constructors
    public Incidence(JsonObject type,
                     Double latitude,
                     Double longitude,
                     String name,
                     String email,
                     String phone,
                     String documentId,
                     Boolean rgpd,
                     String notes,
                     String address,
                     ArrayList<String> photos) {
        mPhotos = new ArrayList<>();
        mPublicNotes = new ArrayList<>();
        mType = type;
        mLatitude = latitude;
        mLongitude = longitude;
        mName = name;
        mEmail = email;
        mPhone = phone;
        mVat = documentId;
        mRgpd = rgpd;
        mNotes = notes;
        mAddress = address;
        // The caller's list becomes this report's photo list, so later changes to either one are
        // shared.
        mPhotos = photos;
    }

    public Incidence(JsonObject data) {
        mPhotos = new ArrayList<>();
        mPublicNotes = new ArrayList<>();
        mData = data;
        // "type" and "state" are read unconditionally, so the JSON must contain both as objects.
        mType = data.get("type").getAsJsonObject();
        mState = new State(data.get("state").getAsJsonObject());

        if (data.has("publicNotes")) {
            JsonArray publicNotes = data.get("publicNotes").getAsJsonArray();
            for (int i = 0; i < publicNotes.size(); i++) {
                JsonObject notes = publicNotes.get(i).getAsJsonObject();
                if (notes != null) {
                    mPublicNotes.add(new PublicNote(notes));
                }
            }
        }

        if (data.has("photos")) {
            JsonArray photos = data.get("photos").getAsJsonArray();
            for (int i = 0; i < photos.size(); i++) {
                JsonObject photo = photos.get(i).getAsJsonObject();
                if (photo != null) {
                    // Each photo's "id" is appended to Server.PHOTO_URL, so getPhotos yields full
                    // URLs here but returns the caller's strings as given for the long
                    // constructor.
                    mPhotos.add(Server.PHOTO_URL + photo.get("id").getAsString());
                }
            }
        }

        if (data.has("address")) {
            JsonObject address = data.get("address").getAsJsonObject();
            JsonObject geolocation = address.getAsJsonObject("geolocation");
            // Without geolocation, latitude and longitude stay 0.0, which callers read as no place.
            if (geolocation != null) {
                mLatitude = geolocation.get("latitude").getAsDouble();
                mLongitude = geolocation.get("longitude").getAsDouble();
            }
            // A missing "street" gives an empty address; with no "address" key at all, mAddress
            // stays null.
            mAddress = (address.has("street") ? address.get("street").getAsString() : "");

        }
    }
    //endregion

    //region Public methods
    public Boolean canRespond() {
        return mData.get("publicUserCanRespond").getAsBoolean();
    }

    public Boolean changed() {
        return mData.get("changed").getAsBoolean();
    }

    public String getAddress() {
        return mAddress;
    }
    public String getDate() {
        // The creation date is read as a double and truncated to long before
        // Tools.timestampToString formats it.
        return Tools.timestampToString((long)mData.get("creationDate").getAsDouble());
    }
    public String getEmail() {
        return mEmail;
    }

    public String getId() {
        return mData.get("id").getAsString();
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }

    public String getNotes() {
        return mNotes;
    }

    public String getNumber() {
        // For example, number 42 becomes "#42"; a missing number or missing raw JSON gives an
        // empty string.
        if (mData != null && mData.has("number"))
            return "#" + mData.get("number").getAsString();
        return "";
    }

    public String getPhone() {
        return mPhone;
    }

    public ArrayList<String> getPhotos() {
        return mPhotos;
    }

    public ArrayList<PublicNote> getPublicNotes() {
        return mPublicNotes;
    }

    public Boolean getRgpd() {
        return mRgpd;
    }

    public State getState() { return mState; }

    public JsonObject getType() {
        return mType;
    }

    public String getTypeName() {
        if (mType != null && mType.has("name"))
            return mType.get("name").getAsString();
        return "";
    }

    public User getUser() {
        // Builds a new User from the "user" object on every call.
        return new User(mData.get("user").getAsJsonObject());
    }

    public String getVat() {
        return mVat;
    }
    //endregion
}
