package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;

import java.util.ArrayList;

import n3.g_2;
import n3.k_2;

/**
 * Built either on the device from form fields or from server data. canRespond, changed, getDate,
 * getId and getUser read mData, which only the server-data constructor sets.
 */
public class Incidence {

    private String mAddress;
    private ArrayList<String> mPhotos;
    private String mEmail;
    private k_2 mData;
    private Double mLatitude;
    private Double mLongitude;
    private String mName;
    private String mNotes;
    private ArrayList<PublicNote> mPublicNotes;
    private Boolean mRgpd;
    private State mState;
    private String mPhone;
    private k_2 mType;
    private String mVat;

    //region Constructors
    public Incidence(k_2 type,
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
        // Replaces the empty list above with the caller's list. No copy is made, so the list is
        // shared and may be null.
        mPhotos = photos;
    }

    /**
     * "type" and "state" must be present. Public notes, photos and address are optional.
     */
    public Incidence(k_2 data) {
        mPhotos = new ArrayList<>();
        mPublicNotes = new ArrayList<>();
        mData = data;
        mType = data.y("type").e();
        mState = new State(data.y("state").e());

        if (data.A("publicNotes")) {
            g_2 publicNotes = data.y("publicNotes").d();
            for (int i = 0; i < publicNotes.size(); i++) {
                k_2 notes = publicNotes.s(i).e();
                // Null entries are skipped, so the note count can be lower than the array size.
                if (notes != null) {
                    mPublicNotes.add(new PublicNote(notes));
                }
            }
        }

        if (data.A("photos")) {
            g_2 photos = data.y("photos").d();
            for (int i = 0; i < photos.size(); i++) {
                k_2 photo = photos.s(i).e();
                if (photo != null) {
                    // Each photo becomes a URL built from its "id", e.g. id "7" gives
                    // ".../photo/7".
                    mPhotos.add("https://www.reports.example/api/v1/photo/" + photo.y("id").k());
                }
            }
        }

        if (data.A("address")) {
            k_2 address = data.y("address").e();
            k_2 geolocation = address.y("geolocation").e();
            // Without geolocation, latitude and longitude stay null rather than 0.0.
            if (geolocation != null) {
                mLatitude = geolocation.y("latitude").b();
                mLongitude = geolocation.y("longitude").b();
            }
            // A missing street gives "". With no "address" entry at all, mAddress stays null.
            mAddress = (address.A("street") ? address.y("street").k() : "");

        }
    }
    //endregion

    //region Public methods
    public Boolean canRespond() {
        return mData.y("publicUserCanRespond").a();
    }

    public Boolean changed() {
        return mData.y("changed").a();
    }

    public String getAddress() {
        return mAddress;
    }
    public String getDate() {
        return Tools.timestampToString((long)mData.y("creationDate").b());
    }
    public String getEmail() {
        return mEmail;
    }

    public String getId() {
        return mData.y("id").k();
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
        // With a number value of "42" this returns "#42". A null mData gives "".
        if (mData != null && mData.A("number"))
            return "#" + mData.y("number").k();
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

    public k_2 getType() {
        return mType;
    }

    public String getTypeName() {
        if (mType != null && mType.A("name"))
            return mType.y("name").k();
        return "";
    }

    public User getUser() {
        // Builds a new User on every call.
        return new User(mData.y("user").e());
    }

    public String getVat() {
        return mVat;
    }
    //endregion
}
