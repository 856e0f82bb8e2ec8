/*
 * Loads key/value settings once from the assets file config.properties and exposes them as typed
 * accessors. Each accessor supplies a default when its key is absent. A missing or unreadable file
 * leaves the Properties empty, so every accessor returns its default. initInstance must be called
 * before getInstance, which otherwise returns null. The selected locale is kept apart from the
 * file, in the default SharedPreferences.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Properties;

public class Config {

    private static final String CONFIG_FILE = "config.properties";
    private static Config sInstance;
    /**
     * Static and set by the constructor; the drawable and locale methods rely on it.
     */
    private static Context sContext;
    private Properties mProperties;

    private Config(Context context) {
        sContext = context;

        Resources resources = sContext.getResources();
        AssetManager assetManager = resources.getAssets();

        // try-with-resources closes the asset stream whether or not loading succeeds.
        try (InputStream inputStream = assetManager.open(CONFIG_FILE)) {
            mProperties = new Properties();
            mProperties.load(inputStream);
        } catch (Exception ex) {
            mProperties = new Properties();
        }
    }

    private Config() {
    }

    public static Config getInstance() {
        return sInstance;
    }

    public static Config initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Config(context);
        }
        return sInstance;
    }

    /**
     * Only the exact lowercase text "true" enables a flag; "True" or "yes" read as false.
     */
    public Boolean appInApp() {
        return mProperties.getProperty("appInApp", "false").equals("true");
    }

    /**
     * Unlike most flags, this one defaults to enabled.
     */
    public Boolean canBeFavorite() {
        return mProperties.getProperty("favorites", "true").equals("true");
    }

    public boolean closeOnBack() {
        return mProperties.getProperty("closeOnBack", "false").equals("true");
    }

    public String getAgent() {
        return mProperties.getProperty("agent", "");
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the configured text is not a valid
     * color.
     */
    public int getBaseColor() {
        return Color.parseColor(getBaseColorString());
    }

    public String getBaseColorString() {
        return mProperties.getProperty("baseColor", "#DDDDDD");
    }

    public String getDefaultContentId() {
        return mProperties.getProperty("defaultContentId");
    }

    /**
     * Integer.valueOf throws NumberFormatException if the value is not a whole number.
     */
    public int getDefaultMenuItemPosition() {
        return Integer.valueOf(mProperties.getProperty("defaultMenuItemPosition", "1"));
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws
     * Resources.NotFoundException. Unlike getHomeDrawable, an empty name is not skipped here.
     */
    public Drawable getGiDrawable() {
        Drawable drawable = null;

        String drawableName = mProperties.getProperty("giDrawable", null);
        if (drawableName != null) {
            Resources resources = sContext.getResources();
            int drawableId = resources.getIdentifier(mProperties.getProperty("giDrawable"), "drawable", sContext.getPackageName());
            drawable = sContext.getResources().getDrawable(drawableId);
        }

        return drawable;
    }

    public String getGiOwner() {
        return mProperties.getProperty("giOwner", "");
    }

    public Drawable getHomeDrawable() {
        Drawable drawable = null;

        String drawableName = mProperties.getProperty("homeDrawable", null);
        if (drawableName != null && !drawableName.isEmpty()) {
            Resources resources = sContext.getResources();
            int drawableId = resources.getIdentifier(mProperties.getProperty("homeDrawable"), "drawable", sContext.getPackageName());
            drawable = sContext.getResources().getDrawable(drawableId);
        }

        return drawable;
    }

    /**
     * A missing key gives top, and any value other than the four lowercase names gives left.
     */
    public MenuPosition getMenuPosition() {
        String position = mProperties.getProperty("menuPosition", "top");

        switch (position) {
            case "top":
                return MenuPosition.top;
            case "bottom":
                return MenuPosition.bottom;
            case "right":
                return MenuPosition.right;
            default:
                return MenuPosition.left;
        }
    }

    public int getMenuTextColor() {
        return Color.parseColor(mProperties.getProperty("menuTextColor", "#FFFFFF"));
    }

    public String getPublicId() {
        return "@" + getPublicIdCleared();
    }

    public String getPublicIdCleared() {
        return mProperties.getProperty("publicId", "");
    }

    public String getSelectedLocale() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sContext);
        return preferences.getString("LOCALE_CODE", "");
    }

    public String getSenderId() {
        return mProperties.getProperty("senderID");
    }

    public String getUserId() {
        return mProperties.getProperty("userId");
    }

    public Boolean hasAgent() {
        return !getAgent().isEmpty();
    }

    public Boolean hasCustomCategories() {
        return mProperties.getProperty("hasCustomCategories", "false").equals("true");
    }

    /**
     * True for any value other than "false", including text that getDefaultMenuItemPosition cannot
     * parse.
     */
    public Boolean hasDefaultMenuItemPosition() {
        return !mProperties.getProperty("defaultMenuItemPosition", "false").equals("false");
    }

    public Boolean hasGi() {
        return !getGiOwner().isEmpty();
    }

    public Boolean hasMainLogo() {
        String result = mProperties.getProperty("mainLogo", "");
        return !result.isEmpty() && result.equals("true");
    }

    public Boolean hasMenu() {
        return mProperties.getProperty("menu", "false").equals("true");
    }

    public Boolean hasPublicId() {
        return !mProperties.getProperty("publicId", "").isEmpty();
    }

    public Boolean hasSponsorBig() {
        String result = mProperties.getProperty("sponsorBig", "");
        return !result.isEmpty() && result.equals("true");
    }

    public Boolean hasSponsorLogo() {
        String result = mProperties.getProperty("sponsorLogo", "");
        return !result.isEmpty() && result.equals("true");
    }

    public Boolean hideFavoritesButton() {
        return mProperties.getProperty("hideFavoritesButton", "false").equals("true");
    }

    public Boolean hideCyvibexLogo() {
        String result = mProperties.getProperty("hideCyvibex", "");
        return !result.isEmpty() && result.equals("true");
    }

    public Boolean hideQrButton() {
        return mProperties.getProperty("hideQrButton", "false").equals("true");
    }

    public Boolean hideRecentButton() {
        return mProperties.getProperty("hideRecentButton", "false").equals("true");
    }

    public Boolean hideSearchButton() {
        return mProperties.getProperty("hideSearchButton", "false").equals("true");
    }

    public Boolean hideSearchMap() {
        return mProperties.getProperty("hideSearchMap", "false").equals("true");
    }

    public int menuButtonBackgroundColor() {
        // The default "#00000000" is parsed as AARRGGBB with zero alpha, so it is fully
        // transparent.
        return Color.parseColor(mProperties.getProperty("menuButtonBackgroundColor", "#00000000"));
    }

    public Boolean pushNotificationsEnabled() {
        return mProperties.getProperty("pushNotificationsEnabled", "").equals("true");
    }

    /**
     * Changes only the in-memory Properties. The asset file is not rewritten, so the value lasts
     * only for this instance.
     */
    public void setPublicId(String publicId) {
        mProperties.setProperty("publicId", publicId);
    }

    /**
     * apply saves asynchronously; getSelectedLocale reads the new value right away from the same
     * SharedPreferences.
     */
    public void setSelectedLocale(String locale) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LOCALE_CODE", locale);
        editor.apply();
    }

    public Boolean showPoweredByMenu() {
        return mProperties.getProperty("showPoweredByMenu", "false").equals("true");
    }

    public Boolean tintHomeDrawable() {
        return mProperties.getProperty("tintHomeDrawable", "false").equals("true");
    }

    public enum MenuPosition {
        left, top, right, bottom;
    }
}
