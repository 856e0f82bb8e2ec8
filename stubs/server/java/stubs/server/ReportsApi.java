// Stand-in server, reports API: the calls of com.belrenia.core.model.Server (defaults, types, create,
// addPhoto, incidences, addNote, suggestion, photo/{id}/{w}/{h}), answered from data/reports.json
// (owners with their defaults, types and states; existing incidences) and what the app sends. Every
// answer carries the Date header the app syncs its clock with; the session hash is decrypted and checked.
package stubs.server;

import static stubs.server.StandInServer.send;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

class ReportsApi {

    /** Minutes either side of the server time in which a session hash is accepted. */
    private static final int WINDOW = 10;
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

    private final StandInServer server;
    private final JsonObject owners;
    private final Map<String, Incidence> incidences = new LinkedHashMap<>();
    private final Map<String, BufferedImage> photos = new HashMap<>();
    /** sha1(token) of the next photo upload to the incidence id it belongs to. */
    private final Map<String, String> uploads = new HashMap<>();
    private int lastId, lastNumber, lastPhoto;

    private static class Incidence {
        String owner;
        long modified;
        JsonObject json;
    }

    ReportsApi(StandInServer server) {
        this.server = server;
        JsonObject seed = server.seed("reports.json").getAsJsonObject();
        owners = seed.getAsJsonObject("owners");
        for (Map.Entry<String, JsonElement> photo : seed.getAsJsonObject("photos").entrySet()) {
            photos.put(photo.getKey(), Media.plain(800, 600, photo.getValue().getAsString()));
            lastPhoto = Math.max(lastPhoto, Integer.parseInt(photo.getKey()));
        }
        for (JsonElement element : seed.getAsJsonArray("incidences")) {
            Incidence incidence = new Incidence();
            incidence.json = element.getAsJsonObject().deepCopy();
            incidence.owner = incidence.json.remove("owner").getAsString();
            incidence.modified = incidence.json.remove("modified").getAsLong();
            incidences.put(str(incidence.json, "id"), incidence);
            lastId = Math.max(lastId, Integer.parseInt(str(incidence.json, "id")));
            lastNumber = Math.max(lastNumber, incidence.json.get("number").getAsInt());
        }
    }

    void handle(HttpExchange ex, String endpoint, String[] parts, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
        if (parts.length == 7 && parts[3].equals("photo") && photos.containsKey(parts[4])) {
            photo(ex, photos.get(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.notFound(ex);
            return;
        }
        JsonElement reply;
        if (endpoint.equals("defaults") || endpoint.equals("types")) {
            JsonObject form = new JsonObject();
            StandInServer.formBody(body).forEach(form::addProperty);
            server.keep("reports/api/v1/" + endpoint, form);
            JsonObject owner = owners.has(String.valueOf(str(form, "id"))) ? owners.getAsJsonObject(str(form, "id")) : null;
            reply = endpoint.equals("types") ? (owner == null ? new JsonArray() : owner.get("types"))
                    : (owner == null ? error(102) : owner.get("defaults"));
        } else if (endpoint.equals("addPhoto")) {
            reply = addPhoto(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
        } else {
            JsonObject json = StandInServer.jsonBody(body);
            server.keep("reports/api/v1/" + endpoint, json);
            String owner = owner(str(json, "hash"));
            if (owner == null) {
                reply = error(100);
            } else if (endpoint.equals("create")) {
                reply = create(owner, json);
            } else if (endpoint.equals("incidences")) {
                reply = incidences(owner, json);
            } else if (endpoint.equals("addNote")) {
                reply = addNote(owner, json);
            } else if (endpoint.equals("suggestion")) {
                reply = blank(str(json, "text")) ? error(113) : new JsonObject();
            } else {
                StandInServer.notFound(ex);
                return;
            }
        }
        StandInServer.sendJson(ex, reply);
    }

    private static JsonObject error(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static String hex(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The owner a session hash was made for, or null. The hash is AES/CBC/PKCS5Padding (zero IV, Base64) of
     * {"id": owner, "hash": sha1(owner + "+" + D + "+" + digit)}, keyed with the ASCII of md5hex(D), where D is
     * the minute (UTC, "mmyhhMMdd") on the app's synced clock: every minute of the window is tried.
     */
    private String owner(String hash) {
        byte[] sealed;
        try {
            sealed = Base64.getMimeDecoder().decode(String.valueOf(hash));
        } catch (IllegalArgumentException e) {
            return null;
        }
        SimpleDateFormat minute = new SimpleDateFormat("mmyhhMMdd");
        minute.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        for (int m = -WINDOW; m <= WINDOW; m++) {
            String date = minute.format(new Date(now + m * 60000L));
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex("MD5", date).getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
                JsonObject inner = JsonParser.parseString(new String(aes.doFinal(sealed), StandardCharsets.UTF_8)).getAsJsonObject();
                String id = str(inner, "id");
                for (int digit = 0; digit < 10 && id != null && owners.has(id); digit++) {
                    if (hex("SHA-1", id + "+" + date + "+" + digit).equals(str(inner, "hash"))) {
                        return id;
                    }
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                // not this minute
            }
        }
        return null;
    }

    /** Spanish DNI (8 digits and letter) or NIE (X/Y/Z, 7 digits and letter). */
    private static boolean validIdNumber(String id) {
        String upper = id.trim().toUpperCase(Locale.ROOT);
        if (!upper.matches("[XYZ0-9][0-9]{7}[A-Z]")) return false;
        int number = Integer.parseInt("XYZ".indexOf(upper.charAt(0)) >= 0 ? "XYZ".indexOf(upper.charAt(0)) + upper.substring(1, 8) : upper.substring(0, 8));
        return "TRWAGMYFPDXBNJZSQVHLCKE".charAt(number % 23) == upper.charAt(8);
    }

    private static boolean flag(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() && json.get(key).getAsBoolean();
    }

    private synchronized JsonElement create(String ownerId, JsonObject json) {
        JsonObject owner = owners.getAsJsonObject(ownerId);
        JsonObject defaults = owner.getAsJsonObject("defaults");
        JsonObject type = null;
        for (JsonElement t : owner.getAsJsonArray("types")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(str(json, "type"))) type = t.getAsJsonObject();
        }
        JsonObject sender = json.has("sender") ? json.getAsJsonObject("sender") : new JsonObject();
        JsonObject geo = json.has("geo") ? json.getAsJsonObject("geo") : new JsonObject();
        String email = str(sender, "email"), idNumber = str(sender, "idNumber");
        double lat = geo.has("lat") ? geo.get("lat").getAsDouble() : 0, lon = geo.has("lon") ? geo.get("lon").getAsDouble() : 0;
        JsonObject rgpd = defaults.getAsJsonObject("rgpd");
        if (type == null) return error(101);
        if (flag(defaults, "requiredName") && blank(str(sender, "name"))) return error(116);
        if (flag(defaults, "requiredEmail") && blank(email)) return error(117);
        if (flag(defaults, "requiredPhone") && blank(str(sender, "phone"))) return error(118);
        if (flag(defaults, "requiredAddress") && blank(str(geo, "address"))) return error(119);
        if (flag(defaults, "requiredComments") && blank(str(json, "notes"))) return error(120);
        if (flag(defaults, "requiredIdNumber") && blank(idNumber)) return error(122);
        if (!blank(idNumber) && !validIdNumber(idNumber)) return error(123);
        if (!blank(email) && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(104);
        int radius = defaults.has("radius") ? defaults.get("radius").getAsInt() : 0;
        JsonObject centre = defaults.getAsJsonObject("location");
        if (radius > 0 && ((lat == 0 && lon == 0) || ShowcaseApi.distance(lat, lon, centre.get("latitude").getAsDouble(), centre.get("longitude").getAsDouble()) * 1000 > radius)) return error(121);
        if (flag(rgpd, "active") && flag(rgpd, "mustAccept")) {
            if (!sender.has("rgpd") || sender.get("rgpd").isJsonNull()) return error(124);
            if (!sender.get("rgpd").getAsBoolean()) return error(125);
        }

        Incidence incidence = new Incidence();
        incidence.owner = ownerId;
        incidence.modified = System.currentTimeMillis();
        JsonObject made = new JsonObject();
        made.addProperty("id", String.valueOf(++lastId));
        made.addProperty("number", ++lastNumber);
        made.add("type", type.deepCopy());
        made.add("state", owner.getAsJsonArray("states").get(0).deepCopy());
        made.addProperty("creationDate", incidence.modified);
        made.addProperty("notes", str(json, "notes"));
        made.addProperty("publicUserCanRespond", flag(owner, "publicUserCanRespond"));
        JsonObject user = new JsonObject();
        user.addProperty("name", str(sender, "name"));
        user.addProperty("email", email);
        user.addProperty("phoneNumber", str(sender, "phone"));
        user.addProperty("idNumber", idNumber);
        user.addProperty("rgpd", flag(sender, "rgpd"));
        made.add("user", user);
        JsonObject address = new JsonObject();
        address.addProperty("street", str(geo, "address") == null ? "" : str(geo, "address"));
        JsonObject at = new JsonObject();
        at.addProperty("latitude", lat);
        at.addProperty("longitude", lon);
        address.add("geolocation", at);
        made.add("address", address);
        made.add("photos", new JsonArray());
        made.add("publicNotes", new JsonArray());
        incidence.json = made;
        incidences.put(str(made, "id"), incidence);

        JsonObject reply = new JsonObject();
        reply.addProperty("id", str(made, "id"));
        reply.addProperty("token", newToken(str(made, "id")));
        return reply;
    }

    private String newToken(String incidenceId) {
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        String text = HexFormat.of().formatHex(token);
        uploads.put(hex("SHA-1", text), incidenceId);
        return text;
    }

    /** The named parts of a multipart/form-data body, as bytes. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String content = part.substring(split + 4);
                parts.put(name.group(1), content.substring(0, Math.max(0, content.length() - 2)).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private synchronized JsonElement addPhoto(Map<String, byte[]> parts) throws IOException {
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8).trim() : "";
        JsonObject kept = new JsonObject();
        kept.addProperty("token", token);
        kept.addProperty("imageBytes", parts.containsKey("image") ? parts.get("image").length : 0);
        server.keep("reports/api/v1/addPhoto", kept);
        String incidenceId = uploads.get(token);
        if (incidenceId == null) return error(130);
        BufferedImage image = parts.containsKey("image") ? ImageIO.read(new ByteArrayInputStream(parts.get("image"))) : null;
        if (image == null) return error(131);
        uploads.remove(token);
        String photoId = String.valueOf(++lastPhoto);
        photos.put(photoId, image);
        Incidence incidence = incidences.get(incidenceId);
        JsonObject photo = new JsonObject();
        photo.addProperty("id", photoId);
        incidence.json.getAsJsonArray("photos").add(photo);
        incidence.modified = System.currentTimeMillis();
        JsonObject reply = new JsonObject();
        reply.addProperty("token", newToken(incidenceId));
        return reply;
    }

    /** The caller's incidences of this owner, newest first; "changed" when modified after lastUpdate. */
    private synchronized JsonElement incidences(String owner, JsonObject json) {
        long lastUpdate = json.has("lastUpdate") ? json.get("lastUpdate").getAsLong() : 0;
        List<Incidence> mine = new ArrayList<>();
        for (JsonElement id : json.has("ids") ? json.getAsJsonArray("ids") : new JsonArray()) {
            Incidence incidence = incidences.get(id.getAsString());
            if (incidence != null && incidence.owner.equals(owner) && !mine.contains(incidence)) mine.add(incidence);
        }
        mine.sort(Comparator.comparingLong((Incidence i) -> i.json.get("creationDate").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (Incidence incidence : mine) {
            JsonObject out = incidence.json.deepCopy();
            out.addProperty("changed", incidence.modified > lastUpdate);
            list.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.add("incidences", list);
        return reply;
    }

    private synchronized JsonElement addNote(String owner, JsonObject json) {
        Incidence incidence = incidences.get(String.valueOf(str(json, "id")));
        if (incidence == null || !incidence.owner.equals(owner)) return error(112);
        if (!flag(incidence.json, "publicUserCanRespond")) return error(111);
        if (blank(str(json, "note"))) return error(113);
        JsonObject note = new JsonObject();
        note.addProperty("text", str(json, "note").trim());
        note.addProperty("date", System.currentTimeMillis());
        note.addProperty("fromApp", true);
        note.add("state", incidence.json.get("state").deepCopy());
        incidence.json.getAsJsonArray("publicNotes").add(note);
        incidence.modified = System.currentTimeMillis();
        return new JsonObject();
    }

    /** A stored photo scaled to w x h, as JPEG. */
    private static void photo(HttpExchange ex, BufferedImage source, int w, int h) throws IOException {
        if (w < 1 || h < 1 || w > 2048 || h > 2048) {
            send(ex, 400, "text/plain", "bad size".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }
}
