/*
 * Decides which JSON items are visible using each item's "visibility" object. It checks platform,
 * auth, locale, date range and geolocation in that order, and after the platform check each test
 * runs only while the previous ones passed. A passing item also gets a score, and a lower score
 * ranks better. A single shared instance holds the application context and the last known
 * location. That location is refreshed every 10 seconds by LocationUpdateTask on a Timer, which
 * the first getInstance call with a non-null context starts.
 */
package com.cyvibex.core.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentCondition {

    /**
     * Created eagerly. Its context and timer are filled in by getInstance.
     */
    private static final ContentCondition sInstance = new ContentCondition();
    Context mContext;
    /**
     * Written by LocationUpdateTask and cleared to null when the fix is stale or location is off.
     */
    Location mLocation;
    private Timer mUpdateLocationTimer;

    /**
     * A null visibility is always visible with score 0. Only the date and geolocation checks add
     * to the score.
     */
    private Score getConditionScore(JSONObject visibility, App app) {
        boolean result = true;
        long score = 0;

        if (visibility == null) {
            return new Score(true, 0);
        }

        JSONObject platform = visibility.optJSONObject("platform");
        if (platform != null) {
            // An object that does not set "android": true hides the item; for example {"ios":
            // true} hides it.
            boolean isAndroid = platform.optBoolean("android", false);
            result = isAndroid;
        }

        JSONObject auth = visibility.optJSONObject("auth");
        if (result && auth != null) {
            Auth appAuth = app.getAuth();

            // Each auth key is compared only if present, so {"enabled": true} ignores the required
            // and logged state.
            if (auth.has("enabled")) {
                result = auth.optBoolean("enabled") == appAuth.isEnabled();
            }

            if (result && auth.has("required")) {
                result = auth.optBoolean("required") == appAuth.isRequired();
            }

            if (result && auth.has("logged")) {
                // Needs mContext, so getInstance must have been called with a context first.
                result = auth.optBoolean("logged") == appAuth.hasActiveSession(mContext);
            }
        }


        JSONObject locale = visibility.optJSONObject("locale");
        if (result && locale != null && locale.has("code")) {
            String possibleLocale = locale.optString("code");
            // Requires Config to be initialized. With no saved locale the code must equal the
            // empty string.
            result = possibleLocale.equals(Config.getInstance().getSelectedLocale());
        }

        JSONObject date = visibility.optJSONObject("date");
        if (result && date != null) {
            long currentMillis = System.currentTimeMillis();

            // The values are seconds converted to milliseconds, and 0 or a missing key leaves that
            // side open. For example, start 100 with end 0 is visible from 100,000 ms onward, and
            // both zero is always visible.
            long start = date.optLong("start") * 1000;
            long end = date.optLong("end") * 1000;

            if ((currentMillis >= start && end == 0) || (currentMillis >= start && currentMillis <= end) || (start == 0 && currentMillis <= end)) {
                result = true;
            } else {
                result = false;
            }

            // Adds milliseconds since start. Within the same rules, a later start scores lower. One
            // day after start adds 86,400,000.
            score += currentMillis - start;
        }

        JSONObject geolocation = visibility.optJSONObject("geolocation");
        if (result && geolocation != null && geolocation.has("coordinates")) {
            if (mLocation == null) {
                // Without a known location a geolocation condition cannot be met.
                result = false;
                score = Integer.MAX_VALUE;
            } else {
                JSONObject coordinates = geolocation.optJSONObject("coordinates");
                // If "coordinates" is not an object, no distance check is made and the result
                // stays as it was.
                if (coordinates != null) {
                    Location appLocation = new Location("");
                    appLocation.setLatitude(coordinates.optDouble("lat"));
                    appLocation.setLongitude(coordinates.optDouble("lon"));

                    // Location.distanceTo gives metres, so "radius" is read in metres too.
                    float distance = mLocation.distanceTo(appLocation);

                    if (geolocation.has("radius")) {
                        result = distance <= geolocation.optDouble("radius");
                    } else {
                        result = true;
                    }

                    // The compound assignment casts the sum back to long, so a distance of 250.7 m
                    // adds 250.
                    score += distance;
                }
            }
        }

        return new Score(result, score);
    }

    /**
     * A null context returns the instance without touching the context or the timer.
     */
    public static ContentCondition getInstance(Context context) {
        if (context != null) {
            sInstance.mContext = context.getApplicationContext();
            sInstance.updateCurrentLocation();
        }

        return sInstance;
    }

    /**
     * True only when the device location mode is not off and both fine and coarse permissions are
     * granted. A missing setting gives false.
     */
    final boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        try {
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }

        int hasLocation = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasLocation == PackageManager.PERMISSION_GRANTED) {
            int hasCoarse = mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (hasCoarse == PackageManager.PERMISSION_GRANTED && locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            }
        }

        return false;
    }

    private void updateCurrentLocation() {
        if (mUpdateLocationTimer == null) {
            // new Handler() binds to the calling thread's Looper, so the first
            // getInstance(context) must run on a thread that has one.
            final Handler handler = new Handler();

            mUpdateLocationTimer = new Timer();
            LocationUpdateTask task = new LocationUpdateTask(this, handler);
            // Runs the first check at once and then every 10,000 ms. The null check means only one
            // timer runs at a time.
            mUpdateLocationTimer.schedule(task, 0, 10000);
        }
    }

    public boolean evaluateCondition(JSONObject visibility, App app) {
        return getConditionScore(visibility, app).result;
    }

    /**
     * A null array gives null, and items with no "visibility" object are kept.
     */
    public JSONArray filterItemsByVisibility(JSONArray items, App app) {
        if (items == null) {
            return null;
        }

        JSONArray filteredItems = new JSONArray();

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject visibility = item.optJSONObject("visibility");
            if (evaluateCondition(visibility, app)) {
                filteredItems.put(item);
            }
        }

        return filteredItems;
    }

    /**
     * The strict < keeps the earlier item on a tie; for example scores 500, 200, 200 pick the
     * second item. The method returns null when nothing matches.
     */
    public JSONObject getBestItemByVisibility(JSONArray items, App app) {
        if (items == null) {
            return null;
        }

        JSONObject filteredItem = null;
        long filteredItemScore = Long.MAX_VALUE;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject visibility = item.optJSONObject("visibility");

            ContentCondition.Score score = getConditionScore(visibility, app);
            if (score.result && score.score < filteredItemScore) {
                filteredItem = item;
                filteredItemScore = score.score;
            }
        }

        return filteredItem;
    }

    /**
     * Setting the field to null lets a later getInstance(context) start a fresh timer.
     */
    public void stopUpdatingLocation() {
        if (mUpdateLocationTimer != null) {
            mUpdateLocationTimer.cancel();
            mUpdateLocationTimer.purge();
            mUpdateLocationTimer = null;
        }
    }

    public class Score {

        public boolean result;
        public long score;

        public Score(boolean result, long score) {
            this.result = result;
            this.score = score;
        }
    }
}
