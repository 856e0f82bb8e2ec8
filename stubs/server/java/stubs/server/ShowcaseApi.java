// Stand-in server, showcase API: the calls of com.cyvibex.core.model.Server under api/v1/ (app, search,
// categories, notifications, log, form) and the RGPD page, answered from the seeded apps
// (data/apps.json, categories.json, notifications.json) and what the app sends.
package stubs.server;

import static stubs.server.StandInServer.send;
import static stubs.server.StandInServer.sendJson;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ShowcaseApi {

    private final StandInServer server;
    private final JsonArray apps;
    final JsonArray categories;
    private final JsonArray notifications;
    private final Media media;
    private final Map<String, Integer> visits = new HashMap<>();

    ShowcaseApi(StandInServer server) {
        this.server = server;
        this.apps = server.seed("apps.json").getAsJsonArray();
        this.categories = server.seed("categories.json").getAsJsonArray();
        this.notifications = server.seed("notifications.json").getAsJsonArray();
        this.media = new Media(server, this);
    }

    void handle(HttpExchange ex, String path, String[] parts, byte[] body) throws IOException {
        if (parts.length == 3 && path.startsWith("api/v1/") && "POST".equals(ex.getRequestMethod())) {
            JsonObject json = StandInServer.jsonBody(body);
            server.keep(path, json);
            switch (parts[2]) {
                case "app": app(ex, json); return;
                case "search": sendJson(ex, search(json)); return;
                case "categories": sendJson(ex, categories(str(json, "userId"))); return;
                case "notifications": sendJson(ex, notifications(str(json, "userId"))); return;
                case "log": sendJson(ex, log(str(json, "contentId"))); return;
                case "form": sendJson(ex, form(json)); return;
            }
        } else if (parts.length == 2 && parts[0].equals("rgpd") && app(parts[1]) != null) {
            JsonObject app = app(parts[1]);
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy</title></head><body><h1>"
                    + str(app, "name") + "</h1><p>" + str(app, "name") + " keeps the data you send it only to answer you."
                    + " Write to " + str(app, "email") + " to see or delete it.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (parts[0].equals("resource") || parts[0].equals("resources")) {
            media.handle(ex, parts);
            return;
        }
        StandInServer.notFound(ex);
    }

    JsonObject app(String publicId) {
        for (JsonElement app : apps) {
            if (publicId.equals(str(app.getAsJsonObject(), "publicId"))) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    /** The app that holds a content id. */
    JsonObject owner(String contentId) {
        for (JsonElement app : apps) {
            JsonObject contents = app.getAsJsonObject().getAsJsonObject("contents");
            if (contents != null && contents.has(contentId)) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject error(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    /** "@publicId" or a content id ("-" prefixed or not): the whole app, 204 when the sent date is current. */
    private void app(HttpExchange ex, JsonObject json) throws IOException {
        String id = str(json, "id") == null ? "" : str(json, "id");
        JsonObject app = id.startsWith("@") ? app(id.substring(1)) : owner(id.replaceFirst("^-", ""));
        if (app == null && !id.startsWith("@")) {
            app = app(id);
        }
        if (app == null) {
            sendJson(ex, error(-120));
            return;
        }
        String parentId = str(json, "parentId");
        if (parentId != null && !parentId.equals(str(app, "parent"))) {
            sendJson(ex, error(-140));
            return;
        }
        if (String.valueOf(app.get("lastModificationDate").getAsInt()).equals(str(json, "lastModificationDate"))) {
            send(ex, 204, null, new byte[0]);
            return;
        }
        sendJson(ex, app);
    }

    private static String fold(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static boolean matches(String field, String text, boolean beginning) {
        field = fold(field);
        if (!beginning) {
            return field.contains(text);
        }
        for (String word : field.split("[^\\p{L}\\p{N}]+")) {
            if (word.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    /** Apps filtered by text (name and/or tags), parent and distance; without contents, auth or modification date. */
    private JsonArray search(JsonObject json) {
        String text = fold(str(json, "text"));
        JsonObject options = json.has("options") ? json.getAsJsonObject("options") : new JsonObject();
        String where = str(options, "where") == null ? "ALL" : str(options, "where");
        boolean beginning = options.has("beginning") && options.get("beginning").getAsBoolean();
        JsonObject geo = json.has("geo") ? json.getAsJsonObject("geo") : new JsonObject();
        String dist = str(geo, "dist");
        double limit = "D500".equals(dist) ? 0.5 : "D1000".equals(dist) ? 1.0 : Double.MAX_VALUE;
        String parentId = str(json, "parentId");

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : apps) {
            JsonObject app = element.getAsJsonObject();
            if (parentId != null && !parentId.equals(str(app, "parent"))) {
                continue;
            }
            boolean byName = !where.equals("TAG") && matches(str(app, "name"), text, beginning);
            boolean byTag = false;
            for (JsonElement tag : app.has("tags") ? app.getAsJsonArray("tags") : new JsonArray()) {
                byTag |= !where.equals("NAME") && matches(tag.getAsString(), text, beginning);
            }
            if (!text.isEmpty() && !byName && !byTag) {
                continue;
            }
            JsonObject item = app.deepCopy();
            item.remove("contents");
            item.remove("auth");
            item.remove("lastModificationDate");
            if (geo.has("lat") && geo.has("lon")) {
                JsonObject at = app.has("addresses") ? app.getAsJsonArray("addresses").get(0).getAsJsonObject().getAsJsonObject("geolocation") : null;
                if (at == null) {
                    if (dist != null) continue;
                } else {
                    double km = distance(geo.get("lat").getAsDouble(), geo.get("lon").getAsDouble(), at.get("lat").getAsDouble(), at.get("lon").getAsDouble());
                    if (km > limit) continue;
                    item.addProperty("distance", Math.round(km * 1000) / 1000.0);
                }
            }
            found.add(item);
        }
        if (geo.has("lat")) {
            found.sort(Comparator.comparingDouble(a -> a.has("distance") ? a.get("distance").getAsDouble() : Double.MAX_VALUE));
        }
        JsonArray result = new JsonArray();
        found.forEach(result::add);
        return result;
    }

    /** Haversine distance in km. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The categories the apps of a user (all apps for no user) are filed under, in seed order. */
    private JsonArray categories(String userId) {
        Set<String> used = new LinkedHashSet<>();
        for (JsonElement app : apps) {
            if (userId == null || userId.equals(str(app.getAsJsonObject(), "parent"))) {
                JsonArray ids = app.getAsJsonObject().getAsJsonArray("categories");
                if (ids != null) ids.forEach(id -> used.add(id.getAsString()));
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement category : categories) {
            if (used.contains(str(category.getAsJsonObject(), "id"))) result.add(category);
        }
        return result;
    }

    /** The user's notifications and those sent to everyone (no userId), newest first. */
    private JsonArray notifications(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : notifications) {
            String to = str(element.getAsJsonObject(), "userId");
            if (to == null || to.equals(userId)) list.add(element.getAsJsonObject());
        }
        list.sort(Comparator.comparingLong((JsonObject n) -> n.get("date").getAsLong()).reversed());
        JsonArray result = new JsonArray();
        list.forEach(result::add);
        return result;
    }

    private synchronized JsonObject log(String contentId) {
        if (contentId == null || owner(contentId) == null) {
            return error(-120);
        }
        JsonObject result = new JsonObject();
        result.addProperty("contentId", contentId);
        result.addProperty("visits", visits.merge(contentId, 1, Integer::sum));
        return result;
    }

    private static JsonObject formError(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", true);
        result.addProperty("message", message);
        return result;
    }

    /** Checks the values sent for a contact form against its items, in item order (b, h, l and p send nothing). */
    private JsonObject form(JsonObject json) {
        if (json.size() != 1) return formError("One form at a time.");
        String contentId = json.keySet().iterator().next();
        JsonObject owner = owner(contentId);
        JsonObject content = owner == null ? null : owner.getAsJsonObject("contents").getAsJsonObject(contentId);
        if (content == null || !"cf".equals(str(content, "kind"))) return formError("This form does not exist.");
        JsonObject data = content.getAsJsonObject("data");
        JsonObject sent = json.getAsJsonObject(contentId);
        if (!String.valueOf(str(data, "version")).equals(str(sent, "version"))) return formError("This form has changed: open it again.");
        JsonArray values = sent.has("values") ? sent.getAsJsonArray("values") : new JsonArray();
        int v = 0;
        for (JsonElement element : data.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            String kind = String.valueOf(str(item, "kind")), title = str(item, "title");
            boolean mandatory = item.has("mandatory") && item.get("mandatory").getAsBoolean();
            if (Set.of("b", "h", "l", "p").contains(kind)) continue;
            if (v >= values.size()) return formError("Some answers are missing.");
            JsonElement value = values.get(v++);
            if (kind.equals("i")) {
                if (!value.isJsonArray()) return formError("Unexpected answer for an image.");
            } else if (kind.equals("y")) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) return formError(title + ": yes or no.");
                if (mandatory && !value.getAsBoolean()) return formError(title + " must be accepted.");
            } else {
                String answer = value.isJsonPrimitive() ? value.getAsString().trim() : "";
                if (mandatory && answer.isEmpty()) return formError(title + " is required.");
                if (kind.equals("o") && !answer.isEmpty()) {
                    List<String> options = new ArrayList<>();
                    item.getAsJsonArray("items").forEach(o -> options.add(o.getAsString()));
                    boolean multi = item.has("multiselect") && item.get("multiselect").getAsBoolean();
                    String[] picked = multi ? answer.split(", ") : new String[] {answer};
                    for (String p : picked) {
                        if (!options.contains(p)) return formError(title + ": \"" + p + "\" is not an option.");
                    }
                    int min = item.has("minSelection") ? item.get("minSelection").getAsInt() : -1;
                    int max = item.has("maxSelection") ? item.get("maxSelection").getAsInt() : -1;
                    if (multi && (picked.length < min || (max >= 1 && picked.length > max))) return formError(title + ": wrong number of options.");
                }
            }
        }
        if (v != values.size()) return formError("Too many answers.");
        boolean geoRequired = data.has("geoRequired") && data.get("geoRequired").getAsBoolean();
        JsonObject geo = sent.has("geo") && sent.get("geo").isJsonObject() ? sent.getAsJsonObject("geo") : null;
        if (geoRequired && (geo == null || !geo.has("lat") || !geo.has("lon"))) return formError("This form needs your location.");
        JsonObject result = new JsonObject();
        result.addProperty("error", false);
        return result;
    }
}
