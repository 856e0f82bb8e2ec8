/*
 * Reads an app's auth JSON and tells a caller, through AuthCallback, whether the user still has to
 * authenticate. validate first detects a change of config.publicCert by comparing SHA-256 hashes
 * kept in the "auth_settings" preferences, and on a change it drops the stored session. For the
 * "custom" type it loads the AuthResponse saved under the public id in "auth_responses" and checks
 * its ECDSA signature against that certificate. A response with no expiry or a past expiry is
 * posted to config.refreshUrl, and the server's answer is either saved or removed.
 */
package com.cyvibex.core.model;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.ion.builder.Builders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth implements Serializable {

    public static final String AUTH_TYPE_NONE = "none";
    public static final String AUTH_TYPE_CYVIBEX = "cyvibex";
    public static final String AUTH_TYPE_CUSTOM = "custom";

    public static final String AUTH_RESULT_SUCCESS = "success";
    public static final String AUTH_RESULT_INVALID = "invalid";
    public static final String AUTH_RESULT_EXPIRED = "expired";

    private final JSONObject auth;
    private final String publicId;

    public Auth(JSONObject auth, String publicId) {
        this.auth = auth;
        this.publicId = publicId;
    }

    /**
     * Writes two lowercase hex digits per byte, and %02x treats a Byte as unsigned; for example
     * {0x0A, (byte) 0xFF} gives "0aff", and a 32-byte SHA-256 digest gives 64 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Computes SHA-256 of config.publicCert and compares it against the stored hash.
     * Always stores the new hash so subsequent calls use the current cert as baseline.
     *
     * @return true when a previously stored hash differs from the current one, false otherwise.
     */
    private boolean checkAndInvalidateIfCertChanged(Context context) {
        String cert = getConfig().optString("publicCert");
        // With no certificate, returns before reading or writing the saved hash.
        if (cert.isEmpty()) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(cert.getBytes(StandardCharsets.UTF_8));
            String currentHash = bytesToHex(hash);
            String prefsName = "auth_settings";
            SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The hash is kept per public id, so each app tracks its own certificate.
            String key = publicId + "_publicCertHash";
            String savedHash = settings.getString(key, null);
            // The write happens before the comparison. On the very first call savedHash is null
            // and the result is false; a second call with the same certificate also returns false.
            settings.edit().putString(key, currentHash).apply();
            boolean changed = savedHash != null && !savedHash.equals(currentHash);
            return changed;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Sends the stored raw response as the JSON body. The callback runs when Ion completes the
     * request, so validate answers asynchronously on this path.
     */
    private void postRefresh(Context context, String url, JSONObject body, String identifier, AuthCallback callback) {
        Builders.Any.F request = Ion.with(context).load("POST", url).setHeader("Content-Type", "application/json").setStringBody(body.toString());
        request.asString().setCallback((error, result) -> {
            // On a network error the stored response is left untouched and authentication is
            // reported as needed.
            if (error != null || result == null) {
                callback.onResult(true);
                return;
            }

            try {
                JSONObject rawResponse = new JSONObject(result.toString());
                AuthResponse response = new AuthResponse(identifier, rawResponse);

                if (AUTH_RESULT_SUCCESS.equals(response.getResult()) && verifyResponse(response)) {
                    // A successful response that the configured certificate verifies replaces the
                    // stored one under the same identifier.
                    response.save(context);
                    callback.onResult(false);
                    return;
                }

                // Any result other than a verified "success" removes the stored response.
                response.clean(context);
                callback.onResult(true);
            } catch (JSONException e) {
                // A body that is not JSON also keeps the stored response and reports that
                // authentication is needed.
                callback.onResult(true);
            }
        });
    }

    /**
     * Returns null when "config" is absent or not an object. checkAndInvalidateIfCertChanged,
     * validate and verifyResponse call optString on the result directly.
     */
    public JSONObject getConfig() {
        return auth.optJSONObject("config");
    }

    public String getPublicId() {
        return publicId;
    }

    /**
     * Both a null auth object and a missing "type" key give "none".
     */
    public String getType() {
        if (auth == null) {
            return AUTH_TYPE_NONE;
        }

        return auth.optString("type", AUTH_TYPE_NONE);
    }

    /**
     * Checks only presence and expiry, not the signature. A stored response without "expires"
     * counts as active.
     */
    public boolean hasActiveSession(Context context) {
        AuthResponse response = AuthResponse.load(context, publicId);
        return response != null && !response.isExpired();
    }

    public boolean isEnabled() {
        return !getType().equals(AUTH_TYPE_NONE);
    }

    /**
     * The default for "required" is isEnabled(), which is true at that point, so enabled auth
     * counts as required unless the JSON says "required": false.
     */
    public boolean isRequired() {
        return isEnabled() && auth.optBoolean("required", isEnabled());
    }

    public void logout(Context context) {
        AuthResponse response = AuthResponse.load(context, publicId);
        if (response != null) response.clean(context);
    }

    /**
     * Each path calls the callback exactly once. It does so synchronously, except on the refresh
     * path, where postRefresh answers later.
     */
    public void validate(Context context, AuthCallback callback) {
        if (!isEnabled()) {
            callback.onResult(false);
            return;
        }

        // Cert rotation detection: if publicCert changed since last check, the persisted
        // token belongs to the old cert and is invalidated.
        if (checkAndInvalidateIfCertChanged(context)) {
            // The old session is removed, and whether login is needed then depends only on
            // isRequired.
            logout(context);
            callback.onResult(isRequired());
            return;
        }

        String type = getType();
        if (AUTH_TYPE_NONE.equals(type)) {
            callback.onResult(false);
            return;
        }

        // For this type no local session check is made, so authentication is never reported as
        // needed.
        if (AUTH_TYPE_CYVIBEX.equals(type)) {
            callback.onResult(false);
            return;
        }

        if (AUTH_TYPE_CUSTOM.equals(type)) {
            AuthResponse response = AuthResponse.load(context, publicId);
            // A missing or unverifiable session is left in storage. Whether to log in depends on
            // isRequired.
            if (response == null || !verifyResponse(response)) {
                callback.onResult(isRequired());
                return;
            }

            // Only a session with an expiry still in the future is accepted without a refresh. A
            // session with no "expires" key also goes to refresh.
            if (response.getExpires() != null && !response.isExpired()) {
                callback.onResult(false);
                return;
            }

            String refreshUrl = getConfig().optString("refreshUrl");
            // With no refresh URL, a stale or undated session means the user must authenticate.
            if (refreshUrl.isEmpty()) {
                callback.onResult(true);
                return;
            }

            // publicId becomes the response identifier, so a refreshed response overwrites the
            // stored one.
            postRefresh(context, refreshUrl, response.getRawResponse(), publicId, callback);
            return;
        }

        // Unknown type: authentication is needed.
        callback.onResult(true);
    }

    /**
     * Strips the PEM markers and all whitespace, base64-decodes the result and parses it as an
     * X.509 certificate. The certificate's public key then checks a SHA256withECDSA signature over
     * the payload. An empty certificate returns false.
     */
    public boolean verifyResponse(AuthResponse response) {
        String publicCert = getConfig().optString("publicCert");
        if (publicCert.isEmpty()) {
            return false;
        }

        try {
            String cleanCert = publicCert.replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replaceAll("\\s+", "");
            byte[] certBytes = Base64.decode(cleanCert, Base64.DEFAULT);

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));

            PublicKey publicKey = cert.getPublicKey();
            // The payload joins result, issued, expires and data with no separators; for example
            // "success", 100, 200 and "x" give "success100200x", and missing fields add "".
            byte[] signedData = response.getSignaturePayload().getBytes(StandardCharsets.UTF_8);
            byte[] signatureBytes = Base64.decode(response.getSignature(), Base64.DEFAULT);

            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(publicKey);
            sig.update(signedData);

            return sig.verify(signatureBytes);
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException ignored) {
            return false;
        }
    }

    public interface AuthCallback {

        /**
         * needsAuth is true when the user must sign in before continuing.
         */
        void onResult(boolean needsAuth);
    }

    /**
     * One server auth response, stored as its JSON text in the "auth_responses" preferences under
     * an identifier, which validate sets to the public id. The JSON fields are "result", "issued",
     * "expires", "data" and "signature", with the times in seconds.
     */
    public static class AuthResponse {

        private static final String PREFS_NAME = "auth_responses";
        private final String identifier;
        private final JSONObject data;

        public AuthResponse(String identifier, JSONObject data) {
            this.identifier = identifier;
            this.data = data;
        }

        /**
         * Returns null when nothing is stored or the stored text is not valid JSON.
         */
        public static AuthResponse load(Context context, String identifier) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String data = prefs.getString(identifier, null);
            if (data == null) return null;

            try {
                JSONObject json = new JSONObject(data);
                return new AuthResponse(identifier, json);
            } catch (JSONException e) {
                return null;
            }
        }

        public void clean(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(identifier);
            editor.apply();
        }

        public String getData() {
            return data.optString("data");
        }

        /**
         * Treats "expires" as seconds and converts it to milliseconds, so 60 becomes 60,000 ms. A
         * value that is not a number gives null.
         */
        public Date getExpires() {
            if (!data.has("expires")) {
                return null;
            }

            try {
                long expires = data.getLong("expires");
                return new Date(expires * 1000L);
            } catch (JSONException e) {
                return null;
            }
        }

        public Date getIssued() {
            if (!data.has("issued")) {
                return null;
            }

            try {
                long issued = data.getLong("issued");
                return new Date(issued * 1000L);
            } catch (JSONException e) {
                return null;
            }
        }

        public JSONObject getRawResponse() {
            return data;
        }

        public String getResult() {
            return data.optString("result");
        }

        public String getSignature() {
            return data.optString("signature");
        }

        public String getSignaturePayload() {
            return data.optString("result") + data.optString("issued") + data.optString("expires") + data.optString("data");
        }

        /**
         * With no expiry this returns false. An expiry equal to the current millisecond already
         * counts as expired.
         */
        public boolean isExpired() {
            Date expires = getExpires();
            return expires != null && expires.getTime() <= System.currentTimeMillis();
        }

        /**
         * Replaces any response already stored under this identifier. apply writes to disk
         * asynchronously.
         */
        public void save(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(identifier, data.toString());
            editor.apply();
        }
    }
}
