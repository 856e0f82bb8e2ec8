// Stand-in server: a small local replacement for the two servers the app talks to, the showcase API
// (com.cyvibex.core.model.Server, Auth, images and PDFs) and the reports API
// (com.belrenia.core.model.Server). Plain com.sun.net.httpserver on 127.0.0.1, seeded afresh from the
// JSON files of stubs/server/data on every start; what it is sent is kept in memory only.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /** The seed folder, relative to the project folder (the working directory of tests and the start command). */
    static final Path DATA = Paths.get(System.getProperty("standin.data", "stubs/server/data"));

    private final HttpServer http;
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    final String base;
    final ShowcaseApi showcase;
    final ReportsApi reports;
    final SignIn signIn;

    private StandInServer(HttpServer http) throws IOException {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.signIn = new SignIn(this);
        this.showcase = new ShowcaseApi(this);
        this.reports = new ReportsApi(this);
        http.createContext("/", this::handle);
    }

    /** Starts a fresh server on 127.0.0.1 at a free port. */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StandInServer server = new StandInServer(http);
        http.start();
        return server;
    }

    /** Value for com.cyvibex.core.model.Server.SERVER_APP_URL (BASE_URL is this + "api/v1/"). */
    public String showcaseUrl() {
        return base;
    }

    /** Value for com.belrenia.core.model.Server.BASE_URL. */
    public String reportsUrl() {
        return base + "reports/api/v1/";
    }

    /** Value for com.belrenia.core.model.Server.PHOTO_URL. */
    public String photoUrl() {
        return reportsUrl() + "photo/";
    }

    /** The JSON bodies received so far by one endpoint, e.g. "api/v1/form" or "reports/api/v1/create". */
    public synchronized List<JsonObject> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, new ArrayList<>()));
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start();
        System.out.println("SERVER_APP_URL=" + server.showcaseUrl());
        System.out.println("BASE_URL=" + server.showcaseUrl() + "api/v1/");
        System.out.println("REPORTS_BASE_URL=" + server.reportsUrl());
        System.out.println("REPORTS_PHOTO_URL=" + server.photoUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] parts = path.split("/");
            if (path.startsWith("reports/api/v1/")) {
                reports.handle(ex, path.substring(15), parts, body);
            } else if (path.startsWith("signin/")) {
                signIn.handle(ex, parts, body);
            } else {
                showcase.handle(ex, path, parts, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Keeps a JSON body as received by an endpoint. */
    synchronized void keep(String endpoint, JsonObject body) {
        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
    }

    /** Reads a seed file; "${base}" stands for this server's address and "${cert}" for the sign-in certificate. */
    JsonElement seed(String file) {
        try {
            String text = Files.readString(DATA.resolve(file), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("${base}", base).replace("${cert}", signIn.certificate()));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in seed " + file, e);
        }
    }

    /** A member as text, or null when it is absent or JSON null. */
    static String str(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static JsonObject jsonBody(byte[] body) {
        JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    static Map<String, String> formBody(byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (status == 204 || status == 304) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
