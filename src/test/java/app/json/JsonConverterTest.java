/*
 * Tests the JSON converters and JsonRequestBody against a real HTTP server on a loopback port.
 * serve starts a server that records the request body and Content-Type, then answers with a fixed
 * reply. ion loads that URL through Ion with a converter, and await runs Robolectric's main looper
 * until the callback has stored its error and result in done. Each test starts at most one server,
 * and stop shuts it down afterwards.
 */
package app.json;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.stream.OutputStreamDataSink;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The converters and the request body against a loopback server, as the README shows them. */
@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {
    /**
     * Set by serve, and null in a test that never starts one, which stop checks for.
     */
    private HttpServer server;
    /**
     * Atomic because the server's handler thread writes it and the test thread reads it.
     */
    private final AtomicReference<String> received = new AtomicReference<>();
    private final AtomicReference<String> receivedType = new AtomicReference<>();
    /**
     * Holds the callback's {error, result}, or {error} for a raw write, and stays null until it
     * arrives.
     */
    private final AtomicReference<Object[]> done = new AtomicReference<>();

    /** Starts a server that keeps the request body and answers with the given reply. */
    private String serve(String contentType, byte[] reply) throws Exception {
        // Port 0 asks the system for any free port, and the URL built below reads back the port it
        // chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            receivedType.set(ex.getRequestHeaders().getFirst("Content-Type"));
            ex.getResponseHeaders().add("Content-Type", contentType);
            // The reply length is sent up front, so the body goes out with a fixed Content-Length.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Ion answers on its own thread and posts to the main looper: idle it until the reply. */
    private Object[] await() throws Exception {
        // Waits ten seconds at most. Each round runs the main looper's pending tasks, where Ion
        // delivers its callbacks, then sleeps 10 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (done.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout done is still null, and the test fails with "no reply".
        assertNotNull("no reply", done.get());
        return done.get();
    }

    @SuppressWarnings("unchecked")
    private Object[] ion(String reply, JsonConverter converter) throws Exception {
        Ion.with(RuntimeEnvironment.getApplication())
                .load(serve("application/json", reply.getBytes(StandardCharsets.UTF_8)))
                .as(converter)
                .setCallback((e, result) -> done.set(new Object[] {e, result}));
        return await();
    }

    @Test
    public void readsAnObjectReply() throws Exception {
        Object[] reply = ion("{\"name\":\"plaza\",\"open\":true}", new JsonObjectConverter());
        assertNull(reply[0]);
        assertEquals("plaza", ((JsonObject) reply[1]).get("name").getAsString());
    }

    @Test
    public void readsAnArrayReply() throws Exception {
        Object[] reply = ion("[{\"id\":1},{\"id\":2}]", new JsonArrayConverter());
        assertNull(reply[0]);
        assertEquals(2, ((JsonArray) reply[1]).size());
    }

    @Test
    public void refusesAReplyOfTheWrongKind() throws Exception {
        // An array reply given to an object converter reaches the callback as a ClassCastException
        // instead of a result, and the exception message text is checked as well.
        Object[] reply = ion("[{\"id\":1}]", new JsonObjectConverter());
        assertTrue(reply[0] instanceof ClassCastException);
        assertEquals("com.google.gson.JsonArray can not be casted to com.google.gson.JsonObject",
                ((Exception) reply[0]).getMessage());
    }

    @Test
    public void refusesANullReply() throws Exception {
        // The JSON literal null yields no object, which the converter reports as a
        // JsonParseException with a null result.
        Object[] reply = ion("null", new JsonObjectConverter());
        assertTrue(reply[0] instanceof JsonParseException);
        assertNull(reply[1]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void decodesTheReplyWithItsCharset() throws Exception {
        // The bytes are ISO-8859-1, so the accented letters come back intact only if the converter
        // decodes with the charset named in the Content-Type.
        byte[] latin1 = "{\"name\":\"Ñandú\"}".getBytes(StandardCharsets.ISO_8859_1);
        Ion.with(RuntimeEnvironment.getApplication())
                .load(serve("application/json; charset=ISO-8859-1", latin1))
                .as(new JsonObjectConverter())
                .setCallback((e, result) -> done.set(new Object[] {e, result}));
        assertEquals("Ñandú", ((JsonObject) await()[1]).get("name").getAsString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendsAJsonRequestBody() throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("note", "Calle Mayor, 3");
        // The request goes through AsyncHttpClient directly instead of Ion, so only the body's own
        // serialisation and Content-Type reach the server.
        AsyncHttpRequest request = new AsyncHttpPost(serve("application/json", "{\"ok\":true}".getBytes()));
        request.setBody(new JsonRequestBody(new Gson(), json));
        // The null third argument means no extra callback, and the result arrives through
        // setCallback.
        AsyncHttpClient.getDefaultInstance().execute(request, new JsonObjectConverter(), null)
                .setCallback((e, result) -> done.set(new Object[] {e, result}));
        Object[] reply = await();
        assertNull(reply[0]);
        assertEquals("{\"note\":\"Calle Mayor, 3\"}", received.get());
        assertEquals("application/json", receivedType.get());
        assertTrue(((JsonObject) reply[1]).get("ok").getAsBoolean());
    }

    @Test
    public void aBodyWrittenBeforeItsLengthIsAskedHoldsTheWholeJson() throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("note", "Calle Mayor, 3");
        JsonRequestBody body = new JsonRequestBody(new Gson(), json);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Writes with a null request into a stream sink, and the completion callback stores its
        // error, which is null on success.
        body.write(null, new OutputStreamDataSink(AsyncServer.getDefault(), sent), e -> done.set(new Object[] {e}));
        assertNull(await()[0]);
        assertEquals("{\"note\":\"Calle Mayor, 3\"}", sent.toString("UTF-8"));
        // length() is asked after the write and must still equal the bytes written, here the 25
        // bytes of the JSON.
        assertEquals(sent.size(), body.length());
    }
}
