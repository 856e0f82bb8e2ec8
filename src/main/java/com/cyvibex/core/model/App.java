/*
 * Models one app entry, stored as a database row through ORMLite annotations and backed by a JSON
 * document. That document is kept both as raw text and as the parsed mData object. The persisted
 * columns hold the id, the JSON text and local state such as the favourite and recent flags and
 * their timestamps. Nearly every getter reads straight from mData with optX calls, so missing keys
 * give empty strings, zero or null rather than exceptions. Content lookup ties together the
 * default content id, the locale selected in Config and the server logger, and save() hands the
 * object to the shared AppList.
 */
package com.cyvibex.core.model;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyvibex.core.interfaces.MainActivityInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class App {

	/////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////

	public static final String PUBLIC_ID = "public_id";
	public static final String RGPD_CONFIRMED = "rgpd_confirmed";
	public static final String DATA = "data";
	public static final String FAVORITE = "favorite";
	public static final String RECENT = "recent";
	public static final String FAVORITE_POSITION = "favorite_position";
	public static final String RECENT_POSITION = "recent_position";

	public static final String APPINFO_INTENT_PUBLIC_ID_KEY = "APPINFO_INTENT_PUBLIC_ID_KEY ";

	/////////////////////////////////////////////////////////////
	// Columns
	/////////////////////////////////////////////////////////////

	@DatabaseField(canBeNull = false, id = true, unique = true, columnName = PUBLIC_ID)
	private String publicId;

	/**
	 * useGetSet makes ORMLite go through getData and setData, so a row loaded from the database
	 * also gets its JSON parsed into mData.
	 */
	@DatabaseField(canBeNull = false, columnName = DATA, useGetSet = true)
	private String data;

	@DatabaseField(columnName = FAVORITE, defaultValue = "false")
	private Boolean favorite;

	@DatabaseField(columnName = RECENT, defaultValue = "true")
	private Boolean recent;

	@DatabaseField(columnName = FAVORITE_POSITION)
	private long favoritePosition;

	@DatabaseField(columnName = RECENT_POSITION)
	private long recentPosition;

	@DatabaseField(columnName = RGPD_CONFIRMED, defaultValue = "false")
	private Boolean rgpdConfirmed;

	/////////////////////////////////////////////////////////////
	// Members
	/////////////////////////////////////////////////////////////

	private JSONObject mData;
	/**
	 * Built lazily by getAuth and then cached.
	 */
	private Auth mAuth;
	/**
	 * Only set by configureTheme, so it stays null until that has been called.
	 */
	private Theme mTheme;

	/////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////

	public App() { }

	/**
	 * Any parse failure is swallowed, leaving mData and publicId null; otherwise the new entry
	 * starts as recent and not favourite.
	 */
	public App(String data) {
		try {
			mData = new JSONObject(data);
			publicId = mData.optString("publicId");
			this.data = data;
			setRecent(true);
			setFavorite(false);
		} catch (Exception e) { }
	}

	/////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////

	public void setFavorite(Boolean favorite) {

		// Each call also stores the current time in milliseconds as favoritePosition, recording
		// when the flag last changed.
		this.favorite = favorite;
		setFavoritePosition(new Date().getTime());
	}

	private void setFavoritePosition(long position) {

		this.favoritePosition = position;
	}

	public void setRecent(Boolean recent) {

		this.recent = recent;
		setRecentPosition(new Date().getTime());
	}

	/**
	 * Refreshes the recent timestamp without touching the recent flag.
	 */
	public void updateRecentPosition() {
		setRecentPosition(new Date().getTime());
	}

	private void setRecentPosition(long position) {

		this.recentPosition = position;
	}

	public void confirmRGPD() {

		this.rgpdConfirmed = true;
	}

	public void save() {

		// Persisting goes through the shared AppList instance rather than through this object.
		AppList.getInstance().saveAppInfo(this);
	}

	public Boolean checkOwnContentId(String contentId) {

		// Ids starting with "@" name a whole app and never count as own content. Otherwise all
		// dashes are removed and the first three characters are compared with the default content
		// id, so -abc123 against a default of abc999 gives true.
		if (contentId.startsWith("@")) return false;

		String clearedContentId = contentId.replace("-", "");

		return clearedContentId.startsWith(getDefaultContentId().substring(0, 3));    
	}

	@Override
	public boolean equals(Object otherObject) {

		// Two entries are equal when their public ids match; the other object's public id must not
		// be null.
		if (otherObject == null)
			return false;

		if (!(otherObject instanceof App))
			return false;

		String otherPublicId = ((App)otherObject).getPublicId();

		return otherPublicId.equals(this.getPublicId());
	}

	// Getters

	public String getData() {
		return this.data;
	}

	public String getDistance() {

		// The value is read as kilometres: 0 or a missing key gives an empty string, 0.35 gives
		// 350 m and 2.5 gives 2.50 km, formatted with the default locale.
		double distance = mData.optDouble("distance", 0);

		if (distance == 0) {
			return "";
		}
		else if (distance < 1) {
			return String.format("%d m", (int) (distance * 1000));
		}
		else {
			return String.format("%.2f km", distance);
		}        
	}

	public String getId() {
		return mData.optString("publicId");
	}

	public String getImageId() {
		return mData.optString("logo");
	}

	public String getImageUrl() {

		// Only the cleaned id decides emptiness. The URL itself uses the raw id and keeps two %d
		// placeholders for the caller to fill with String.format.
		String logoId = Tools.clearString(getImageId());

		if (logoId.isEmpty()) return "";

		return Server.SERVER_APP_URL + "resource/thumbnail/" + getImageId() + "/%d/%d";

	}

	public String getLogoAverageColor() {

		// mData is checked for null here because setData leaves it null on bad JSON.
		if (mData != null && mData.has("logoAverageColor"))
			return Tools.clearString(mData.optString("logoAverageColor"));
		return "#202020";
	}

	public Boolean getFavorite() { return favorite; }

	public long getFavoritePosition() { return favoritePosition; }

	public Boolean getRecent() { return recent; }

	public long getRecentPosition() { return recentPosition; }

	public JSONObject getJson() {
		return mData;
	}

	public String getEmail() {
		return mData.optString("email");
	}

	public String getPhone() {
		return mData.optString("tel");
	}

	public String getAddress() {

		// Builds one line from the first address only: street and number, then ", floor" and " -
		// door" when present, then the first city name, province and state in brackets. For
		// example: Main 5, 2 - B Town North (West).
		JSONArray jsonAddresses = mData.optJSONArray("addresses");

		if (jsonAddresses != null && jsonAddresses.length() > 0) {

			JSONObject jsonAddress = jsonAddresses.optJSONObject(0);

			if (jsonAddress != null) {

				String address = "";

				address += jsonAddress.optString("street");
				address += " " + jsonAddress.optString("number");

				String floor = jsonAddress.optString("floor");

				if (!floor.isEmpty())
					address += ", " + floor;

				String door = jsonAddress.optString("door");

				if (!door.isEmpty())
					address += " - " + door;

				// Without a zipCode object, the city, province and state parts are all skipped.
				JSONObject jsonZipCode = jsonAddress.optJSONObject("zipCode");

				if (jsonZipCode != null) {

					JSONArray jsonCities = jsonZipCode.optJSONArray("cities");

					if (jsonCities != null && jsonCities.length() > 0) {

						JSONObject jsonCity = jsonCities.optJSONObject(0);

						if (jsonCity != null) {

							address += " " + jsonCity.optString("name");
						}
					}

					address += " " + jsonZipCode.optString("province");
					address += " (" + jsonZipCode.optString("state") + ")";
				}

				return address;
			}
		}

		return "";
	}

	public String getDefaultContentId() {

		// Falls back to the "default" id when no Config exists, no locale is selected or no locale
		// entry has the selected code. With en selected and locales [{code es}, {code en,
		// contentId c2}], it returns c2.
		String contentId = mData.optString("default");

		if (Config.getInstance() == null || Config.getInstance().getSelectedLocale().isEmpty())
			return contentId;

		String selectedCode = Config.getInstance().getSelectedLocale();

		for (int i = 0; i < getLocales().length(); ++i) {

			if (((JSONObject)getLocales().opt(i)).optString("code").equals(selectedCode)) {
				contentId = ((JSONObject)getLocales().opt(i)).optString("contentId");
				break;
			}
		}

		return contentId; 
	}

	public List<Integer> getActivitiesIds() {

		// Entries that are not numbers become 0 through optInt, which is the ACTIVITY_OTHER id.
		JSONArray jsonActivities = mData.optJSONArray("activities");
		List<Integer> activitiesIds = new ArrayList<>();

		if (jsonActivities != null) {

			for (int i = 0; i < jsonActivities.length(); i++) {

				activitiesIds.add(jsonActivities.optInt(i));
			}
		}

		return activitiesIds;      
	}

	public Activity getMainActivity() {    

		// Only the first listed id counts; ActivitiesList must already be initialised.
		List<Integer> activitiesIds = getActivitiesIds();

		if (activitiesIds.size() > 0)
			return ActivitiesList.getInstance().getActivity(activitiesIds.get(0));
		else
			return ActivitiesList.getInstance().getActivity(ActivitiesList.ACTIVITY_OTHER);
	}

	public List<String> getCategoriesIds() {

		JSONArray jsonCategories = mData.optJSONArray("categories");
		List<String> categoriesIds = new ArrayList<>();

		if (jsonCategories != null) {

			for (int i = 0; i < jsonCategories.length(); i++) {
				
				categoriesIds.add(jsonCategories.optString(i));
			}
		}

		return categoriesIds;
	}

	public Category getMainCategory() {

		List<String> categoriesIds = getCategoriesIds();
		
		// When no category is listed, a Category is made from the main activity, using its id as
		// text plus its name and colour.
		if (categoriesIds.size() > 0)
			return CategoriesList.getInstance().getCategory(categoriesIds.get(0));
		else {
			
			Activity activity = getMainActivity();
			
			return new Category(String.valueOf(activity.getId()), activity.getName(), activity.getColor());
		}
	}

	public JSONArray getLocales() {

		// Returns a new empty array when the key is absent, so callers can check length or loop
		// without a null test.
		if (mData.has("locales") == false)
			return new JSONArray();

		return mData.optJSONArray("locales");  
	}

	public LatLng getLatLng() {

		JSONObject json;

		// A missing addresses list, geolocation, lat or lon makes a getX call throw, which is
		// caught and turned into null, as is an empty address list.
		try {

			JSONArray locations = mData.getJSONArray("addresses");

			if (locations.length() == 0) {
				return null;
			}

			json = locations.getJSONObject(0);
			json = json.getJSONObject("geolocation");

			return new LatLng(json.getDouble("lat"), json.getDouble("lon"));

		} catch (final Exception e) {

			return null;
		}      
	}

	public JSONObject getThemeScheme() {
		return mData.optJSONObject("themeScheme");
	}

	public String getThemeId() {
		return mData.optString("theme");
	}

	public String getLastModificationDate() {
		// A missing date reads as 0 and comes back as "0".
		return String.valueOf(mData.optInt("lastModificationDate"));
	}

	public String getTitle() {
		final String title = mData.optString("name");
		// Maps the text "null", which optString gives for a JSON null, to an empty string.
		return (title != null && !title.equals("null") ? title : "");
	}

	public Auth getAuth() {

		// Parsed once from the "auth" object and the public id; later calls return the same Auth
		// even if setData has replaced mData.
		if (mAuth == null) {

			JSONObject authInfo = mData.optJSONObject("auth");
			mAuth = new Auth(authInfo, publicId);
		}

		return mAuth;
	}

	public Boolean hiddenHeader() {
		return mData.optBoolean("hiddenHeader");
	}

	public Boolean hiddenTitleHeader() {
		return mData.optBoolean("hiddenTitleHeader");
	}

	public Boolean hiddenTitleMainContent() {
		return mData.optBoolean("hiddenTitleMainContent");
	}

	public Boolean isHeaderAnimated() {
		return mData.optBoolean("animatedHeader");
	}

	public Boolean isFavorite() { return favorite; }

	public Boolean isRecent() { return recent; }

	public String getPublicId() { return publicId; }

	public void configureTheme(MainActivityInterface activity) {
		mTheme = new Theme(activity, this);
	}

	public Theme getTheme() { return mTheme; }

	public JSONObject getDefaultContent() {
		return getContent(getDefaultContentId(), true);
	}

	public JSONObject getContent(String contentId, Boolean log) {

		// A leading "-" from a shared link is stripped, and "@" plus this app's public id means
		// the app itself, so it resolves to the default content.
		if (contentId.startsWith("-")) contentId = contentId.substring(1);

		JSONObject contents = getAllContents();

		if (contents != null) {

			if (contentId.equals("@" + getPublicId()))
				contentId = getDefaultContentId();

			// Only non-default content is logged, and only when log is true; the link checks below
			// pass false so they never log.
			if (log && !contentId.equals(getDefaultContentId())) {
				Server.getInstance().logAsync(contentId);
			}

			// Returns null when the id is not a key in contents.
			return contents.optJSONObject(contentId);
		}

		return null;
	}  

	public JSONObject getAllContents() {
		return mData.optJSONObject("contents");
	}

	public Boolean hasConfirmedRGPD() {

		// Confirmation is only required when the JSON sets rgpd to true; in that case a never-set
		// (null) column counts as not confirmed.
		if (mData.optBoolean("rgpd", false)) {

			return (rgpdConfirmed != null ? rgpdConfirmed : false);
		}

		return true;
	}

	public void setData(String data) {
		// On bad JSON, mData becomes null while the previous data text is kept.
		try {
			mData = new JSONObject(data);
			this.data = data;
		} catch (Exception e) { 
			mData = null;
		}  
	}

	public void setPublicId(String publicId) { this.publicId = publicId; }

	public boolean linkWillCall(String contentId) {

		// Each of these checks reads the content without logging and compares its kind code; a
		// missing content gives false.
		JSONObject content = getContent(contentId, false);

		return (  content != null 

				&& content.optString("kind", "").equals("ca")
				);

	}  

	public boolean linkWillBrowse(String contentId) {

		JSONObject content = getContent(contentId, false);

		// True for kind lk only when the content's data object also has external set to true.
		return (  content != null 

				&& content.optString("kind", "").equals("lk")

				&& content.optJSONObject("data").optBoolean("external")
				);

	}   

	public boolean linkWillAddCalendar(String contentId) {

		JSONObject content = getContent(contentId, false);

		return (  content != null 

				&& content.optString("kind", "").equals("ce")
				);

	}
}
