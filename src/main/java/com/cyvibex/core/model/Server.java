/*
 * Talks to the backend over JSON POST requests made with Ion and hands results back through
 * FutureCallback or local broadcasts. A single instance is created by initInstance, whose context
 * is kept in a static field and used by the requests that take no context argument, so
 * initInstance has to run before them. Downloaded apps are merged into AppList, with a per-id
 * timestamp that skips a reload within two seconds, and the latest search is kept in static fields
 * as both a list and a cursor. URL helpers match app links against one pattern.
 */
package com.cyvibex.core.model;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.ion.builder.Builders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;

import com.cyvibex.core.tools.StringTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Server {

    public static String SERVER_APP_URL = "https://www.showcase.example/";
    public static String BASE_URL = SERVER_APP_URL + "api/v1/";
    /**
     * When false, logAsync sends nothing.
     */
    public static Boolean LOG_VISITS = true;

    /**
     * These names serve as the messages of exceptions passed to getApp callbacks, and
     * SERVER_DID_LOAD_CATEGORIES as a broadcast action.
     */
    public static final String SERVER_LOAD_APP_NOT_PARENT = "SERVER_LOAD_APP_NOT_PARENT";
    public static final String SERVER_LOAD_CONTENT_NOT_EXISTS = "SERVER_LOAD_CONTENT_NOT_EXISTS";
    public static final String SERVER_LOAD_APP_ERROR = "SERVER_LOAD_APP_ERROR";
    public static final String SERVER_DID_LOAD_CATEGORIES = "SERVER_DID_LOAD_CATEGORIES";

    // Singleton
    private static Server sInstance = null;
    /**
     * Set by the constructor and used by addLogValues, getCategoriesAsync, getNotifications and
     * logAsync.
     */
    private static Context sContext = null;
    private static SearchConfiguration sLastSearchConfiguration = null;
    /**
     * Replaced as a whole by each successful search; a failed search leaves the previous result in
     * place.
     */
    private static List<App> sLastSearchResult = new ArrayList<>();
    private static MatrixCursor sLastSearchResultCursor = new MatrixCursor(new String[] {"_id", "publicId", "title", "image", "color"});
    /**
     * Maps an id to the time of its last download or 204 confirmation, read by getApp to skip
     * reloading within two seconds.
     */
    private static HashMap<String, Date> sDownloadedApps = new HashMap();

    /**
     * The in-flight search future, kept so the next search can cancel it.
     */
    private Future mSearch;

    /**
     * Constructor
     */
    private Server(Context context) {
        sContext = context;
    }

    /**
     * Add log values
     */
    private JsonObject addLogValues(JsonObject json) {
        // Mutates and returns the same object; the version field holds the package name followed
        // by " - ".
        json.addProperty("sdk", Build.VERSION.RELEASE);
        json.addProperty("platform", "android");
        json.addProperty("version", sContext.getPackageName() + " - ");
        json.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        return json;
    }

    /**
     * Returns Server instance
     */
    public static Server getInstance() {
        return sInstance;
    }

    /**
     * Gets matcher for app URL
     */
    private Matcher getMatcher(String url) {
        // Group 2 is the top-level domain (com, es or cat), group 3 an optional two-character
        // segment with its slash, and group 4 the id, which must start with @, | or -. For a path
        // "en/@shop", group 3 is "en/" and group 4 "@shop".
        return Pattern.compile("^https?://(www.)?showcase.(com|es|cat)/(\\w\\w/)?([@|-].+?)$").matcher(url);
    }

    /**
     * Inits Server instance
     */
    public static Server initInstance(Context context) {
        // Only the first call creates the instance and stores its context; contexts passed later
        // are ignored.
        if (sInstance == null) {
            sInstance = new Server(context);
        }
        return sInstance;
    }

    /**
     * Gets App
     */
    public void getApp(String publicId, Context context, FutureCallback<App> onComplete) {
        // AppList and Config have to be initialized before this call.
        App currentApp = AppList.getInstance().getApp(publicId);

        // Do not reload a recent downloaded app
        Date lastDownloaded = sDownloadedApps.get(publicId.replace("@", ""));
        // Example: an app stored 1500 ms ago is returned at once from AppList with no request; at
        // 2500 ms it is fetched again.
        if (currentApp != null && lastDownloaded != null && new Date().getTime() - lastDownloaded.getTime() <= 2000) {
            currentApp.updateRecentPosition();
            onComplete.onCompleted(null, currentApp);
            return;
        }

        String lastModificationDate = null;
        // Only a stored app that has data sends its modification date; otherwise the body carries
        // the id and the optional fields below.
        if (currentApp != null && currentApp.getData() != null) {
            lastModificationDate = currentApp.getLastModificationDate();
        }

        JsonObject body = new JsonObject();
        body.addProperty("id", publicId);
        if (lastModificationDate != null) {
            body.addProperty("lastModificationDate", lastModificationDate);
        }

        if (Config.getInstance().getUserId() != null && !Config.getInstance().getUserId().isEmpty()) {
            body.addProperty("parentId", Config.getInstance().getUserId());
        }

        if (Config.getInstance().hasAgent()) {
            body.addProperty("agent", Config.getInstance().getAgent());
        }

        body = addLogValues(body);

        // Cancels Ion requests grouped under this context before the new one starts.
        Ion.getDefault(context).cancelAll(context);
        Builders.Any.F req = Ion.with(context)
                .load("POST", Server.BASE_URL + "app")
                .setTimeout(10000)
                .setJsonObjectBody(body);

        // 1- App is requested from the server
        // 2- App is stored in AppList
        // 3- Return to onComplete(null, app)
        req.asJsonObject().withResponse().setCallback((throwable, res) -> {
            // Transport failures and missing responses are both reported as SERVER_LOAD_APP_ERROR
            // with a null app.
            if (throwable != null || res == null) {
                onComplete.onCompleted(new Exception(Server.SERVER_LOAD_APP_ERROR), null);
                return;
            }

            // if response is 204 (no content) the current app is up to date
            if (res.getHeaders().code() == 204) {
                if (currentApp != null) {
                    sDownloadedApps.put(currentApp.getPublicId(), new Date());
                    currentApp.updateRecentPosition();
                    AppList.getInstance().saveAppInfo(currentApp);
                }
                // With no stored app the callback gets a null app and a null exception, so callers
                // have to check the app.
                onComplete.onCompleted(null, currentApp);
                return;
            }

            if (res.getHeaders().code() != 200 || res.getResult() == null) {
                onComplete.onCompleted(new Exception(Server.SERVER_LOAD_APP_ERROR), null);
                return;
            }

            JsonObject data = res.getResult();

            // Checks if there is an error
            if (data.has("error")) {
                // Codes -120 and -140 map to the content-not-exists and not-parent exceptions; any
                // other code gives the generic error.
                int error = data.get("error").getAsInt();

                if (error == -120) {
                    onComplete.onCompleted(new Exception(Server.SERVER_LOAD_CONTENT_NOT_EXISTS), null);
                } else if (error == -140) {
                    onComplete.onCompleted(new Exception(Server.SERVER_LOAD_APP_NOT_PARENT), null);
                } else {
                    onComplete.onCompleted(new Exception(Server.SERVER_LOAD_APP_ERROR), null);
                }
                return;
            }

            // Downloaded app
            String jsonString = data.toString();
            // Parsed even when a stored app exists, so its id can key the download timestamp.
            App downloaded = new App(jsonString);
            sDownloadedApps.put(downloaded.getPublicId(), new Date());

            // If current app exists overrides data, else creates a new one
            if (currentApp != null) {
                // The stored instance is updated in place rather than replaced, so other holders
                // of that object see the new data.
                currentApp.setData(jsonString);
                currentApp.updateRecentPosition();
                AppList.getInstance().saveAppInfo(currentApp);
                onComplete.onCompleted(null, currentApp);
            } else {
                AppList.getInstance().saveAppInfo(downloaded);
                onComplete.onCompleted(null, downloaded);
            }
        });
    }

    /**
     * Gets app id from URL
     */
    public String getAppIdFromUrl(String url) {
        String id = "";

        Matcher m = getMatcher(url);
        if (m.matches()) {
            // Accents are stripped from the id; a URL that does not match gives "".
            id = StringTools.removeAccents(m.group(4));
        }

        return id;
    }

    /**
     * Gets categories
     */
    public void getCategoriesAsync(final String userId) {

        // Categories already loaded skip the request and only rebroadcast, so listeners are
        // notified either way.
        if (!CategoriesList.getInstance().isEmpty()) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(Server.SERVER_DID_LOAD_CATEGORIES));
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);

        Builders.Any.F req = Ion.with(sContext)
                .load("POST", BASE_URL + "categories")
                .setJsonObjectBody(body);

        req.asJsonArray().setCallback((throwable, categories) -> {
            if (throwable == null && categories != null) {
                ArrayList<Category> list = new ArrayList<>();
                for (JsonElement j: categories) {
                    JsonObject category = j.getAsJsonObject();
                    // Each name is resolved to one language at load time, so a later change of
                    // device language does not relabel loaded categories.
                    LocalizedString localizedString = new LocalizedString(category.get("name").getAsJsonObject());
                    list.add(new Category(category.get("id").getAsString(), localizedString.toString(), category.get("color").getAsString()));
                }
                CategoriesList.getInstance().setCategories(list);
            }
            // Sent after failures too, with the categories list left unchanged, so receivers have
            // to read CategoriesList to learn whether loading worked.
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(Server.SERVER_DID_LOAD_CATEGORIES));
        });
    }

    /**
     * Gets domain from URL
     */
    public String getDomain(String url) {
        String domain = null;

        Matcher m = getMatcher(url);
        if (m.matches()) {
            // Returns the top-level domain group, or null when the URL does not match.
            domain = m.group(2);
        }

        return domain;
    }

    /**
     * Gets last search configuration
     */
    public SearchConfiguration getLastSearchConfiguration() {
        return sLastSearchConfiguration;
    }

    /**
     * Gets last search result
     */
    public List<App> getLastSearchResult() {
        return sLastSearchResult;
    }

    /**
     * Gets last search result as cursor
     */
    public Cursor getLastSearchResultAsCursor() {
        // The same cursor object is returned until a successful search replaces it.
        return sLastSearchResultCursor;
    }

    public void getNotifications(final String userId, final FutureCallback<JsonArray> onComplete) {
        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);
        body.addProperty("device", "android");
        body = addLogValues(body);

        Builders.Any.F request = Ion.with(sContext)
                .load("POST", BASE_URL + "notifications")
                .setJsonObjectBody(body);

        request.asJsonArray().setCallback((throwable, response) -> {
            // The throwable and array are passed to the caller unchanged.
            onComplete.onCompleted(throwable, response);
        });
    }

    /**
     * Checks if URL is a Google Play redirect
     */
    public Boolean isGooglePlayRedirect(String url){
        // Matches a go. subdomain of the same three domains followed by one path segment of word
        // characters.
        Pattern p = Pattern.compile("^https?://go.showcase.(com|es|cat)/(\\w+?)$");
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * Is URL valid
     */
    public Boolean isValidUrl(String url) {
        return getMatcher(url).matches();
    }

    /**
     * Log an app visit async
     */
    public void logAsync(final String appId) {
        if (LOG_VISITS) {
            JsonObject body = new JsonObject();
            body.addProperty("contentId", appId);
            body = addLogValues(body);

            Builders.Any.F request = Ion.with(sContext)
                    .load("POST", BASE_URL + "log")
                    .setJsonObjectBody(body);

            // Fire and forget: the response and any error are ignored.
            request.asString().setCallback((throwable, response) -> {});
        }
    }

    /**
     * Search app
     */
    public void searchApp(SearchConfiguration configuration, Context context, FutureCallback<Boolean> onComplete) {
        sLastSearchConfiguration = configuration;

        if (mSearch != null) {
            // Only one search is kept in flight; the previous future is cancelled before its
            // replacement is stored.
            mSearch.cancel(false);
        }

        // The user id is written into the caller's configuration object, the same object saved
        // above as the last configuration.
        configuration.parentId = Config.getInstance().getUserId();

        mSearch = Ion.with(context)
                .load("POST", BASE_URL + "search")
                .setJsonObjectBody(configuration.toJson())
                .asJsonArray();

        mSearch.setCallback((throwable, response) -> {
            List<App> list = new ArrayList<>();
            MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", "publicId", "title", "image", "color"});
            JsonArray apps = (JsonArray) response;

            if (throwable == null && apps != null) {
                // Row ids run 0, 1, 2 in response order, matching positions in the result list.
                int i = 0;
                for (JsonElement j: apps) {
                    App app = new App(j.toString());

                    // With custom categories the image and color columns hold the main category's
                    // string id and background color; otherwise the main activity's icon name and
                    // background color.
                    if (Config.getInstance().hasCustomCategories()) {
                        Category c = app.getMainCategory();
                        matrixCursor.addRow(new Object[] {i, app.getPublicId(), app.getTitle(), c.getStringId(), c.getBackgroundColor()});
                    } else {
                        Activity act = app.getMainActivity();
                        matrixCursor.addRow(new Object[] {i, app.getPublicId(), app.getTitle(), act.getIconName(), act.getBackgroundColor()});
                    }

                    i++;
                    list.add(app);
                }
                sLastSearchResult = list;
                sLastSearchResultCursor = matrixCursor;
                onComplete.onCompleted(null, true);
            } else {
                // On failure the last results stay as they were and the callback receives false.
                onComplete.onCompleted(throwable, false);
            }
        });
    }

    /**
     * Sends contact form
     */
    public void sendContactForm(final JsonObject body, Context context, final FutureCallback<Boolean> onComplete) {
        Builders.Any.F req = Ion.with(context)
                .load("POST", Server.BASE_URL + "form")
                .setJsonObjectBody(body);

        req.asJsonObject().setCallback((throwable, json) -> {
            if (throwable != null) {
                onComplete.onCompleted(throwable, false);
                return;
            }

            // A response counts as failed when its error field is true; the server message, if
            // present, becomes the exception message.
            if (json.get("error").getAsBoolean()) {
                // with message
                if (json.has("message")) {
                    onComplete.onCompleted(new Exception(json.get("message").getAsString()), false);
                } else {
                    // throwable is null at this point, so the callback gets a null exception
                    // together with false.
                    onComplete.onCompleted(throwable, false);
                }
            } else {
                onComplete.onCompleted(null, true);
            }
        });
    }

    /**
     * Search parameters, serialized by toJson into the body of the search request.
     */
    public static class SearchConfiguration {
        public enum Where {
            ALL,
            NAME,
            TAG;
        }

        public enum Distance {
            D500,
            D1000,
            UNLIMITED;
        }

        public Boolean beginning = false;
        public Where where = Where.ALL;
        public String text = "";
        public String parentId = "";
        public Distance distance = Distance.UNLIMITED;
        public Double lat = null;
        public Double lon = null;

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            JsonObject options = new JsonObject();
            JsonObject geo = new JsonObject();

            json.addProperty("text", text);
            // parentId is left out when null or empty.
            if (parentId != null && !parentId.isEmpty()) {
                json.addProperty("parentId", parentId);
            }
            options.addProperty("beginning", beginning);
            options.addProperty("where", where.toString());
            // geo is always present in the JSON but may be empty; lat and lon are added only
            // together.
            if (lat != null && lon != null) {
                geo.addProperty("lat", lat);
                geo.addProperty("lon", lon);
            }
            // Example: D500 adds "dist":"D500"; UNLIMITED adds no dist, so with no coordinates geo
            // is {}.
            if (!distance.equals(Distance.UNLIMITED)) {
                geo.addProperty("dist", distance.toString());
            }

            json.add("options", options);
            json.add("geo", geo);

            return json;
        }
    }
}
