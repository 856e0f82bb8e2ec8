// Stand-in server, sign-in service: the custom auth behind an app's auth.config.loginUrl and refreshUrl.
// signin/<publicId>/login is the login page (a form that posts to signin/<publicId>/session and hands the
// answer to the app's cyvibex bridge); session and refresh answer {result, issued, expires, data, signature},
// signed SHA256withECDSA over result+issued+expires+data with data/signin-key.pem, whose certificate
// (data/signin-cert.pem) is the apps' auth.config.publicCert. Accounts come from data/signin.json.
package stubs.server;

import static stubs.server.StandInServer.send;
import static stubs.server.StandInServer.sendJson;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

class SignIn {

    private final PrivateKey key;
    private final X509Certificate cert;
    private final String certBase64;
    private final StandInServer server;
    private final JsonObject accounts;
    /** Open sessions: session id to the publicId it was opened for. */
    private final Map<String, String> sessions = new HashMap<>();

    SignIn(StandInServer server) {
        this.server = server;
        try {
            certBase64 = pemBody("signin-cert.pem");
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pemBody("signin-key.pem"))));
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certBase64)));
            accounts = JsonParser.parseString(Files.readString(StandInServer.DATA.resolve("signin.json"))).getAsJsonObject();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in sign-in key", e);
        }
    }

    private static String pemBody(String file) throws IOException {
        return Files.readString(StandInServer.DATA.resolve(file)).replaceAll("-----[A-Z ]+-----|\\s", "");
    }

    /** The certificate as bare Base64, as an app's auth.config.publicCert. */
    String certificate() {
        return certBase64;
    }

    void handle(HttpExchange ex, String[] parts, byte[] body) throws IOException {
        JsonObject account = parts.length == 3 && accounts.has(parts[1]) ? accounts.getAsJsonObject(parts[1]) : null;
        if (account == null) {
            StandInServer.notFound(ex);
        } else if (parts[2].equals("login")) {
            send(ex, 200, "text/html; charset=utf-8", page(str(account, "title")).getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals("session") && "POST".equals(ex.getRequestMethod())) {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject sent = new JsonObject();
            if (type.startsWith("application/json")) {
                sent = StandInServer.jsonBody(body);
            } else {
                StandInServer.formBody(body).forEach(sent::addProperty);
            }
            sendJson(ex, login(parts[1], account, str(sent, "user"), str(sent, "password")));
        } else if (parts[2].equals("refresh") && "POST".equals(ex.getRequestMethod())) {
            JsonObject sent = StandInServer.jsonBody(body);
            server.keep("signin/" + parts[1] + "/refresh", sent);
            sendJson(ex, refresh(parts[1], account, sent));
        } else {
            StandInServer.notFound(ex);
        }
    }

    private synchronized JsonObject login(String publicId, JsonObject account, String user, String password) {
        for (JsonElement element : account.getAsJsonArray("users")) {
            JsonObject known = element.getAsJsonObject();
            if (str(known, "user").equals(user) && str(known, "password").equals(password)) {
                byte[] id = new byte[12];
                new SecureRandom().nextBytes(id);
                String session = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
                sessions.put(session, publicId);
                JsonObject data = new JsonObject();
                data.addProperty("user", user);
                data.addProperty("name", str(known, "name"));
                data.addProperty("session", session);
                // a user with a "lifetime" of its own (such as 0, a session that has already run out) overrides the account's
                return signed("success", known.has("lifetime") ? known : account, data.toString());
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("result", "invalid");
        return result;
    }

    /** A stored answer comes back: checked against the key, then renewed while its session is open. */
    private synchronized JsonObject refresh(String publicId, JsonObject account, JsonObject sent) {
        JsonObject result = new JsonObject();
        String session = null;
        try {
            Signature verify = Signature.getInstance("SHA256withECDSA");
            verify.initVerify(cert.getPublicKey());
            verify.update(payload(sent).getBytes(StandardCharsets.UTF_8));
            if (verify.verify(Base64.getMimeDecoder().decode(String.valueOf(str(sent, "signature"))))) {
                session = str(JsonParser.parseString(str(sent, "data")).getAsJsonObject(), "session");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            session = null;
        }
        if (session == null) {
            result.addProperty("result", "invalid");
        } else if (!publicId.equals(sessions.get(session))) {
            result.addProperty("result", "expired");
        } else {
            result = signed("success", account, str(sent, "data"));
        }
        return result;
    }

    private static String payload(JsonObject answer) {
        return String.valueOf(str(answer, "result")) + str(answer, "issued") + str(answer, "expires") + str(answer, "data");
    }

    private JsonObject signed(String result, JsonObject account, String data) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("issued", now);
        answer.addProperty("expires", now + account.get("lifetime").getAsLong());
        answer.addProperty("data", data);
        try {
            Signature sign = Signature.getInstance("SHA256withECDSA");
            sign.initSign(key);
            sign.update(payload(answer).getBytes(StandardCharsets.UTF_8));
            answer.addProperty("signature", Base64.getEncoder().encodeToString(sign.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static String page(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>"
                + "<form id=\"f\" method=\"post\" action=\"session\">"
                + "<p><input name=\"user\" placeholder=\"User\" autocomplete=\"username\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p id=\"msg\"></p><button type=\"submit\">Sign in</button> <button type=\"button\" id=\"cancel\">Cancel</button></form>"
                + "<script>var f = document.getElementById('f');"
                + "f.onsubmit = function (e) { e.preventDefault();"
                + " fetch('session', {method: 'POST', body: new URLSearchParams(new FormData(f))})"
                + " .then(function (r) { return r.json(); }).then(function (r) {"
                + "  if (r.result === 'success') { cyvibex.emit('authDidFinish', JSON.stringify(r)); }"
                + "  else { document.getElementById('msg').textContent = 'Wrong user or password.'; } }); };"
                + "document.getElementById('cancel').onclick = function () { cyvibex.emit('authCancelRequested'); };"
                + "</script></body></html>";
    }
}
