/*
 * Exercises Auth against the sign-in service under signin/club/ on the StandInServer that
 * TestEnvironment.start returns. app() fetches an app's JSON from api/v1/app and builds an App
 * from it. signIn posts credentials to a service's session endpoint and saves the answer as the
 * "club" AuthResponse. needsLogin runs Auth.validate and blocks until its callback answers. The
 * saved session is stored on the application context and outlives one Auth object, so tests check
 * hasActiveSession, the stored response and the number of calls the server received at
 * signin/club/refresh.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvibex.core.TestEnvironment;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The club app asks for a custom sign-in, whose service (signin/club/...) signs its sessions. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private StandInServer standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        standIn = TestEnvironment.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /**
     * Blocking POST of a JSON body that returns the response body as UTF-8; an error status makes
     * getInputStream throw, so the test fails there.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The app as the server gives it to a build of its own parent. */
    private App app(String id) throws Exception {
        // The id is sent with a leading @.
        return new App(post(standIn.showcaseUrl() + "api/v1/app", "{\"id\": \"@" + id + "\"}"));
    }

    /** What the login page hands the app after signing in at the given service. */
    private void signIn(StandInServer service, String user, String password) throws Exception {
        // User and password are spliced into the JSON unescaped, so they must not contain quotes
        // or backslashes.
        String answer = post(service.showcaseUrl() + "signin/club/session",
                "{\"user\": \"" + user + "\", \"password\": \"" + password + "\"}");
        // The answer is wrapped as the "club" response and saved, as the login page would hand it
        // to the app.
        new Auth.AuthResponse("club", new JSONObject(answer)).save(context);
    }

    private boolean needsLogin(Auth auth) throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The callback's Boolean is true when a login is needed; await polls until it has been
        // set.
        auth.validate(context, done::set);
        TestEnvironment.await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void anAppWithoutSignInAsksForNone() throws Exception {
        Auth auth = app("plaza").getAuth();
        assertEquals(Auth.AUTH_TYPE_NONE, auth.getType());
        assertFalse(needsLogin(auth));
    }

    @Test
    public void aValidSignedSessionLetsTheUserInWithoutAsking() throws Exception {
        Auth auth = app("club").getAuth();
        // Before any sign-in the club app needs a login.
        assertTrue(needsLogin(auth));

        signIn(standIn, "ana", "saque-2024");
        assertTrue(auth.hasActiveSession(context));
        assertFalse(needsLogin(auth));
        // A still valid session is accepted without any call to the refresh endpoint.
        assertTrue(standIn.received("signin/club/refresh").isEmpty());
    }

    @Test
    public void anExpiredSessionIsRenewedByTheSignInService() throws Exception {
        Auth auth = app("club").getAuth();
        signIn(standIn, "eva", "volea-2024"); // her sessions run out at once
        // The saved session has already expired, so it is not active before validation.
        assertFalse(auth.hasActiveSession(context));

        // validate renews it through signin/club/refresh, called exactly once, and then reports no
        // login needed.
        assertFalse(needsLogin(auth));
        assertEquals(1, standIn.received("signin/club/refresh").size());
        assertTrue(auth.hasActiveSession(context));
    }

    @Test
    public void anExpiredSessionTheServiceNoLongerKnowsIsDropped() throws Exception {
        Auth auth = app("club").getAuth();
        // A second server only signs the session and is then stopped, so the service validate's
        // renewal calls does not know it.
        StandInServer before = StandInServer.start(); // a service run that opened the session and is gone
        signIn(before, "eva", "volea-2024");
        before.stop();

        assertTrue(needsLogin(auth));
        assertEquals(1, standIn.received("signin/club/refresh").size());
        // The failed renewal also deletes the stored response.
        assertNull(Auth.AuthResponse.load(context, "club"));
    }

    @Test
    public void aChangedCertificateEndsTheSession() throws Exception {
        App club = app("club");
        signIn(standIn, "ana", "saque-2024");
        assertFalse(needsLogin(club.getAuth()));

        JSONObject rotated = new JSONObject(club.getData());
        // Replacing publicCert in the app's auth config makes the stored signed session fail
        // verification under the new certificate.
        rotated.getJSONObject("auth").getJSONObject("config").put("publicCert", "another certificate");
        assertTrue(needsLogin(new App(rotated.toString()).getAuth()));
        assertNull(Auth.AuthResponse.load(context, "club"));
    }

    @Test
    public void loggingOutEndsTheSession() throws Exception {
        Auth auth = app("club").getAuth();
        signIn(standIn, "ana", "saque-2024");
        // logout ends the session locally; validate then asks for a login again.
        auth.logout(context);
        assertFalse(auth.hasActiveSession(context));
        assertTrue(needsLogin(auth));
    }

    @Test
    public void aRenewalTheCertificateDoesNotVerifyIsNotTaken() throws Exception {
        JSONObject club = new JSONObject(app("club").getData());
        signIn(standIn, "eva", "volea-2024");
        // a refresh service that answers success without signing it
        HttpServer unsigned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unsigned.createContext("/", ex -> {
            // The answer claims success but carries no signature, so the renewal must be refused.
            byte[] answer = "{\"result\": \"success\", \"data\": \"{}\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        unsigned.start();
        try {
            // Points refreshUrl in the app's auth config at this server, so validate's renewal is
            // sent here.
            club.getJSONObject("auth").getJSONObject("config").put("refreshUrl", "http://127.0.0.1:" + unsigned.getAddress().getPort() + "/");
            assertTrue(needsLogin(new App(club.toString()).getAuth()));
            assertNull(Auth.AuthResponse.load(context, "club"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            unsigned.stop(0);
        }
    }
}
