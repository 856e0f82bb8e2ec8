/*
 * Talks to the reports web API through one shared Server instance. It reports most results to the
 * app as local broadcasts, while getDefaults answers through a callback. configure must run first,
 * because every request reads the stored application context and most also read the Config. The
 * create, incidences, addNote and suggestion requests carry an AES-encrypted session hash built
 * from the owner id and a server-corrected UTC clock, and successful responses other than photo
 * uploads update that clock offset from their Date header. Sending an incidence takes two stages:
 * createIncidenceAsync posts the report, then sendIncidencePhotos uploads the photos one by one,
 * passing each returned token on to the next upload.
 */
package com.belrenia.core.model;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.FutureCallback;

import com.koushikdutta.async.http.Headers;

import com.koushikdutta.ion.Ion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.belrenia.core.model.crypt.AES256Cipher;
import com.belrenia.core.model.crypt.Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    /**
     * The single instance handed out by getInstance. The constructor is private, so all callers
     * share the photo-upload state and the clock offset below.
     */
    private static final Server sInstance = new Server();
    /**
     * Application context set by configure. Every request and broadcast reads it, so configure
     * must be called before anything else.
     */
    private static Context sContext;

    /**
     * Endpoint names such as create, types, addPhoto or addNote are appended to this prefix.
     */
    public static String BASE_URL = "https://www.reports.example/api/v1/";
    public static String PHOTO_URL = "https://www.reports.example/api/v1/photo/";
    /**
     * Supplies the owner id and the push registration id. Only a non-null Config passed to
     * configure replaces it.
     */
    private Config mConfig;

    /**
     * Local broadcast actions. Each request sends one matching success or error action when its
     * response arrives or when building the request fails.
     */
    public static final String SERVER_DID_LOAD_TYPES = "SERVER_DID_LOAD_TYPES";
    public static final String SERVER_LOAD_TYPES_ERROR = "SERVER_LOAD_TYPES_ERROR";

    public static final String SERVER_DID_LOAD_DEFAULTS = "SERVER_DID_LOAD_DEFAULTS";
    public static final String SERVER_LOAD_DEFAULTS_ERROR = "SERVER_LOAD_DEFAULTS_ERROR";

    public static final String SERVER_DID_LOAD_INCIDENCES = "SERVER_DID_LOAD_INCIDENCES";
    public static final String SERVER_LOAD_INCIDENCES_ERROR = "SERVER_LOAD_INCIDENCES_ERROR";

    public static final String SERVER_DID_SEND_INCIDENCE = "SERVER_DID_SEND_INCIDENCE";
    public static final String SERVER_SEND_INCIDENCE_ERROR = "SERVER_SEND_INCIDENCE_ERROR";
    /**
     * Specific validation failures, chosen from the server's numeric error code in
     * createIncidenceAsync.
     */
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES";
    public static final String SERVER_SEND_INCIDENCE_PHOTO_ERROR = "SERVER_SEND_INCIDENCE_PHOTO_ERROR";
    public static final String SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS = "SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT";
    public static final String SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT = "SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT";
    public static final String SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL = "SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD";
    public static final String SERVER_SEND_INCIDENCE_MISSING_RGPD = "SERVER_SEND_INCIDENCE_MISSING_RGPD";
    /**
     * Progress broadcast sent at each step of the photo chain, carrying an integer "status" extra.
     */
    public static final String SERVER_SENDING_INCIDENCE_STATUS = "SERVER_SENDING_INCIDENCE_STATUS";

    public static final String SERVER_DID_REPLY = "SERVER_DID_REPLY";
    public static final String SERVER_REPLY_ERROR = "SERVER_REPLY_ERROR";
    public static final String SERVER_REPLY_ERROR_DISABLED = "SERVER_REPLY_ERROR_DISABLED";

    public static final String SERVER_DID_SEND_SUGGESTION = "SERVER_DID_SEND_SUGGESTION";
    public static final String SERVER_SUGGESTION_ERROR = "SERVER_SUGGESTION_ERROR";

    /**
     * Index of the next photo of mIncidence to upload. It is reset to 0 when a send starts and
     * again after the last photo.
     */
    private int mUploadPhotos=0;
    /**
     * Incidence whose photos are being uploaded. createIncidenceAsync sets it, and it is cleared
     * once every photo has been accepted.
     */
    private Incidence mIncidence = null;
    /**
     * Milliseconds to add to the local clock to match the server's Date header. It stays 0 until a
     * response sets it, and goes back to 0 when that header cannot be parsed.
     */
    private long differenceDateInterval = 0;

    private Server() {}

    /**
     * Adds a "log" object holding the OS release, the platform, the package name and the device
     * maker and model. It changes the given body and returns the same object.
     */
    private JsonObject addLogValues(JsonObject jsonObject) {
        JsonObject logJSON = new JsonObject();
        logJSON.addProperty("sdk", Build.VERSION.RELEASE);
        logJSON.addProperty("platform", "android");
        logJSON.addProperty("version", sContext.getPackageName() + " - ");
        logJSON.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        jsonObject.add("log", logJSON);
        return jsonObject;
    }

    /**
     * Builds the session token. The corrected UTC time is formatted as minute, year, 12-hour hour,
     * month and day. That string is joined with the owner id and one random digit, SHA-1 hashed,
     * and wrapped in JSON with the owner id. The JSON is then AES-encrypted, keyed by the MD5 of
     * the same time string.
     */
    private String generateSessionHash() throws Exception {
        DateFormat mmyhhMMdd = new SimpleDateFormat("mmyhhMMdd", Locale.US);
        mmyhhMMdd.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Uses the server-corrected time. With an offset of 5000, the formatted minute is taken
        // from the current time plus five seconds.
        String currentDate = mmyhhMMdd.format(new Date(System.currentTimeMillis() + differenceDateInterval));
        // (int)(Math.random() * 10) yields a digit from 0 to 9, so two hashes made in the same
        // minute can still differ.
        String hashKey = mConfig.getOwnerId() + "+" + currentDate + "+" + String.valueOf((int) (Math.random() * 10));

        final JSONObject payload = new JSONObject();
        try {
            payload.put("id", mConfig.getOwnerId());
            payload.put("hash", Hash.sha1(hashKey));
        } catch (JSONException e) {
            // A JSON failure surfaces as a plain Exception whose message is the send-error action.
            // Callers catch it and broadcast their own error action.
            throw new Exception(SERVER_SEND_INCIDENCE_ERROR);
        }

        return AES256Cipher.AES_Encode(payload.toString(), Hash.md5(currentDate));
    }

    public static Server getInstance(){
        return sInstance;
    }

    private void saveIdentifier(String id) {
        Preferences.getInstance().addIncidenceIdentifier(id);
    }

    /**
     * Uploads photo number mUploadPhotos, then calls itself again from the upload callback with
     * the token the server returned. This keeps the photos going strictly one at a time, in list
     * order. The first call receives the token from the create response, and any failure ends the
     * chain with an error broadcast.
     */
    private void sendIncidencePhotos(String token) {
        try {
            Intent intent = new Intent(SERVER_SENDING_INCIDENCE_STATUS);
            // Status is 40 before the first photo and 80 before the second, and so on. The final
            // call, which finds no photo left, also sends one.
            intent.putExtra("status", (mUploadPhotos + 1) * 40);
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);

            if (mUploadPhotos < mIncidence.getPhotos().size()) {
                String filename = UUID.randomUUID().toString();
                Uri uri = Uri.parse(mIncidence.getPhotos().get(mUploadPhotos));
                String path;

                // A content URI is resolved to a file path through the MediaStore DATA column. Any
                // other URI's path is used directly.
                if ("content".equals(uri.getScheme())) {
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = sContext.getContentResolver().query(uri, filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();
                        path = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                } else {
                    path = uri.getPath();
                }

                Bitmap originalBitmap = BitmapFactory.decodeFile(path);

                // Fits the image inside 1000 by 1000 while keeping its aspect ratio. A 4000x3000
                // photo gives scale min(0.25, 0.333) = 0.25 and becomes 1000x750. A 500x400 photo
                // gives scale 2 and is enlarged to 1000x800.
                float scale = Math.min(1000.0f/originalBitmap.getWidth(), 1000.0f/originalBitmap.getHeight());
                Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.round(originalBitmap.getWidth() * scale), Math.round(originalBitmap.getHeight() * scale), true);

                // Temporary file in the cache directory, named with a random UUID prefix. It is
                // deleted if writing fails, and again once the upload callback runs.
                final File fileToUpload = File.createTempFile(filename, ".jpg", sContext.getCacheDir());

                try (FileOutputStream fos = new FileOutputStream(fileToUpload)) {
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    fos.flush();
                } catch (Exception e) {
                    fileToUpload.delete();
                    throw e;
                }
                // Both bitmaps are released before the upload starts, because only the written
                // file is sent.
                originalBitmap.recycle();
                newBitmap.recycle();

                // Posts the SHA-1 of the current token together with the JPEG as multipart form
                // data. The JSON reply carries the token for the next photo.
                Ion.with(sContext)
                        .load("POST", BASE_URL + "addPhoto")
                        .setMultipartParameter("token", Hash.sha1(token))
                        .setMultipartFile("image", fileToUpload)
                        .asJsonObject()
                        .setCallback((e, response) -> {
                            // Removes the temporary file whatever the outcome of the upload.
                            fileToUpload.delete();

                            // A transport failure or missing body gives the photo-error action,
                            // while a server-reported error gives the general send-error action.
                            if (e != null || response == null) {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_PHOTO_ERROR));
                            } else {
                                if (response.has("error")) {
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR));
                                } else {
                                    // The index advances only after the server has accepted this
                                    // photo. The chain then continues with the fresh token.
                                    mUploadPhotos++;
                                    sendIncidencePhotos(response.get("token").getAsString());
                                }
                            }
                        });
            } else {
                // All photos are done, so the shared state is cleared for the next send before
                // success is broadcast.
                mIncidence = null;
                mUploadPhotos=0;
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_DID_SEND_INCIDENCE));
            }
        } catch (Exception e) {
            // Any exception while preparing a photo stops the chain here, such as a file that
            // cannot be decoded or a failed cursor query. No later photos are tried.
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_PHOTO_ERROR));
        }
    }

    /**
     * Stores the server's HTTP Date minus the device clock. For example, a header 5000 ms ahead of
     * local time stores 5000. Missing headers leave the previous offset unchanged.
     */
    private void setReferenceDate(Headers headers) {
        if (headers == null || headers.get("Date") == null) {
            return;
        }

        try {
            // Uses the HTTP date layout with English day and month names in GMT, so parsing does
            // not depend on the device locale.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date responseDate = formatter.parse(headers.get("Date"));
            this.differenceDateInterval = responseDate.getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            this.differenceDateInterval = 0;
        }
    }

    /**
     * Stores the application context rather than the given one, so the long-lived singleton does
     * not keep a shorter-lived context. A null config keeps the one set earlier.
     */
    public void configure(Context context, Config config){
        Server.sContext = context.getApplicationContext();

        if(config != null){
            mConfig = config;
        }
    }

    /**
     * Posts the incidence report, and on success starts the photo chain and records the returned
     * id locally. The incidence and the photo index are shared fields, so a new call replaces any
     * send still in progress. Outcomes arrive only as broadcasts.
     */
    public void createIncidenceAsync(Incidence incidence) {
        mIncidence = incidence;
        mUploadPhotos = 0;

        try {
            JsonObject body = new JsonObject();
            // The type must be a JSON object with an "id". If it is missing, the exception lands
            // in the outer catch and becomes a send-error broadcast.
            body.addProperty("type", incidence.getType().get("id").getAsString());
            body.addProperty("notes", incidence.getNotes());
            body.addProperty("deviceId", mConfig.getPushRegistrationId());

            JsonObject geo = new JsonObject();
            geo.addProperty("lat", incidence.getLatitude());
            geo.addProperty("lon", incidence.getLongitude());
            geo.addProperty("address", incidence.getAddress());
            body.add("geo", geo);

            JsonObject sender = new JsonObject();
            sender.addProperty("name", incidence.getName());
            sender.addProperty("email", incidence.getEmail());
            sender.addProperty("phone", incidence.getPhone());
            sender.addProperty("idNumber", incidence.getVat());
            sender.addProperty("rgpd", incidence.getRgpd());
            body.add("sender", sender);

            // Hash generation can throw, and that also becomes a send-error broadcast through the
            // outer catch.
            body.addProperty("hash", generateSessionHash());
            body = addLogValues(body);

            Ion.with(sContext)
                    .load("POST", BASE_URL + "create")
                    .setJsonObjectBody(body)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, response) -> {
                        // A network failure or an empty body gives the generic send-error action.
                        if (e != null || response == null || response.getResult() == null) {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR));
                        } else {
                            if (response.getResult().has("error")) {
                                // Maps the server's numeric error code to a specific validation
                                // action. Unknown codes fall back to the generic send-error
                                // action.
                                switch (response.getResult().get("error").getAsInt()) {
                                    case 116:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME));
                                        break;

                                    case 117:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL));
                                        break;

                                    case 118:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE));
                                        break;

                                    case 119:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS));
                                        break;

                                    case 120:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES));
                                        break;

                                    case 121:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS));
                                        break;

                                    case 122:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT));
                                        break;

                                    case 123:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT));
                                        break;

                                    case 104:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL));
                                        break;

                                    case 124:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_MISSING_RGPD));
                                        break;

                                    case 125:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD));
                                        break;

                                    default:
                                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(Server.SERVER_SEND_INCIDENCE_ERROR));
                                        break;
                                }
                            } else {
                                // Updates the clock offset before the photo chain starts.
                                if (response.getHeaders() != null) {
                                    setReferenceDate(response.getHeaders().getHeaders());
                                }

                                // Starts the photo chain with the create token. With no photos it
                                // just broadcasts progress 40 and then success.
                                sendIncidencePhotos(response.getResult().get("token").getAsString());
                                // Stores the id so that getIncidencesAsync includes it in later
                                // requests.
                                saveIdentifier(response.getResult().get("id").getAsString());
                            }
                        }
                    });

        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SEND_INCIDENCE_ERROR));
        }
    }

    public Config getConfig(){
        return mConfig;
    }

    /**
     * Loads the owner defaults and stores them in Preferences. It reports through the callback
     * instead of a broadcast: true on success and false on any failure, always with a null
     * exception argument.
     */
    public void getDefaults(FutureCallback<Boolean> callback) {
        Ion.with(sContext)
                .load("POST", BASE_URL + "defaults")
                .setBodyParameter("id", mConfig.getOwnerId())
                .asJsonObject()
                .withResponse()
                .setCallback((e, result) -> {
                    if (e != null || result == null || result.getException() != null) {
                        callback.onCompleted(null, false);
                    } else if (result.getResult().has("error")) {
                        callback.onCompleted(null, false);
                    } else {
                        if (result.getHeaders() != null) {
                            setReferenceDate(result.getHeaders().getHeaders());
                        }

                        Defaults defaults = new Defaults(result.getResult());
                        Preferences.getInstance().setDefaults(defaults);
                        callback.onCompleted(null, true);
                    }
                });
    }

    /**
     * Fetches the incidences whose ids were saved locally. With no saved ids, no request is made
     * and an empty list is reported as loaded. Any exception while building the request clears the
     * list and reports an error.
     */
    public void getIncidencesAsync() {
        try{
            // Gson turns the stored id collection into a JSON array for the "ids" field.
            JsonArray idArray = new GsonBuilder().create().toJsonTree(Preferences.getInstance().getAllIncidencesIdentifiers()).getAsJsonArray();
            if (idArray.size() > 0) {
                JsonObject body = new JsonObject();
                body.add("ids", idArray);
                body.addProperty("hash", generateSessionHash());
                body.addProperty("lastUpdate", Preferences.getInstance().getLastUpdateDate());

                Ion.with(sContext)
                        .load("POST", BASE_URL + "incidences")
                        .setJsonObjectBody(body)
                        .asJsonObject()
                        .withResponse()
                        .setCallback((e, response) -> {
                            // Success needs a body that has an "incidences" field and no "error"
                            // field. Anything else, including a network failure, is broadcast as a
                            // load error.
                            if (response != null && response.getResult() != null && !response.getResult().has("error") && response.getResult().has("incidences")) {
                                if (response.getHeaders() != null) {
                                    setReferenceDate(response.getHeaders().getHeaders());
                                }

                                Incidences.getInstance().setIncidences(response.getResult().get("incidences").getAsJsonArray());
                                LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_DID_LOAD_INCIDENCES));

                                // The check date is updated only after listeners have been told
                                // about the new list.
                                Preferences.getInstance().updateCheckDate();
                            } else {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_LOAD_INCIDENCES_ERROR));
                            }
                        });

            } else {
                /*
                    Aquí entra si el usuario NO tiene incidencias guardadas
                 */
                Incidences.getInstance().setIncidences(new JsonArray());
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_DID_LOAD_INCIDENCES));
            }
        } catch (Exception e){
            Incidences.getInstance().setIncidences(new JsonArray());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_LOAD_INCIDENCES_ERROR));
        }
    }

    /**
     * Fetches the owner's incidence types as a JSON array and replaces the Types singleton's list
     * with it.
     */
    public void getTypesAsync() {
        Ion.with(sContext)
                .load("POST", BASE_URL + "types")
                .setBodyParameter("id", mConfig.getOwnerId())
                .asJsonArray()
                .withResponse()
                .setCallback((e, response) -> {
                    if (e != null || response == null || response.getResult() == null) {
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_LOAD_TYPES_ERROR));
                    } else {
                        if (response.getHeaders() != null) {
                            setReferenceDate(response.getHeaders().getHeaders());
                        }

                        Types.getInstance().setTypes(response.getResult());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_DID_LOAD_TYPES));
                    }
                });
    }

    /**
     * Posts a note on an existing incidence. Error code 111 broadcasts the disabled action, and
     * any other code is sent as a string "error" extra on the did-reply action. Every failure path
     * then also broadcasts the reply-error action.
     */
    public void reply(Incidence incidence, String note) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("note", note);
            body.addProperty("id", incidence.getId());
            body.addProperty("hash", generateSessionHash());

            Ion.with(sContext)
                    .load("POST", BASE_URL + "addNote")
                    .setJsonObjectBody(body)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, response) -> {
                        if (response == null || response.getResult() == null || response.getResult().has("error")) {
                            if (response != null && response.getResult() != null) {
                                if (response.getResult().get("error").getAsInt() == 111) {
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(Server.SERVER_REPLY_ERROR_DISABLED));
                                } else {
                                    Intent intent = new Intent(Server.SERVER_DID_REPLY);
                                    intent.putExtra("error", response.getResult().get("error").getAsString());
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                                }
                            }

                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(Server.SERVER_REPLY_ERROR));
                        } else {
                            if (response.getHeaders() != null) {
                                setReferenceDate(response.getHeaders().getHeaders());
                            }

                            Intent intent = new Intent(Server.SERVER_DID_REPLY);
                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                        }
                    });
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_REPLY_ERROR));
        }
    }

    /**
     * Posts a free-text suggestion with contact details and the session hash. Any failure,
     * including one while building the hash, broadcasts the suggestion-error action.
     */
    public void sendSuggestionAsync(String name, String email, String phone, String suggestion) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("email", email);
            body.addProperty("phone", phone);
            body.addProperty("text", suggestion);
            body.addProperty("hash", generateSessionHash());

            Ion.with(sContext)
                    .load("POST", BASE_URL + "suggestion")
                    .setJsonObjectBody(body)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, response) -> {
                        if (response == null || response.getResult() == null || response.getResult().has("error")) {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(Server.SERVER_SUGGESTION_ERROR));
                        } else {
                            if (response.getHeaders() != null) {
                                setReferenceDate(response.getHeaders().getHeaders());
                            }

                            Intent intent = new Intent(Server.SERVER_DID_SEND_SUGGESTION);
                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                        }
                    });
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SERVER_SUGGESTION_ERROR));
        }
    }
}
