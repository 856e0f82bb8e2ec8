/*
 * Exercises the login sheet of the app activity under Robolectric, against a test server that
 * TestEnvironment starts fresh for each test. Helpers find the sheet by its fragment tag, the app
 * and content fragments by their containers, and the first WebView inside a fragment's view. The
 * bridge registered on that WebView as "cyvibex" is then used to emit the events a login page
 * would send. Sessions come from posting credentials straight to the server's signin endpoint, so
 * a test can store, forge or replay a real signed answer. Results arrive asynchronously, so tests
 * await them rather than asserting at once.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.Auth;
import com.cyvibex.core.tools.WebViewJSBridge;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Sign-in against the stand-in's sign-in service; the login page's part is played through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthSheetTest.OneThreadWebView.class)
public class AuthSheetTest {

    /**
     * Application context shared with the app under test, so Auth.AuthResponse.load here reads
     * what the app saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** As a real WebView, which refuses calls from another thread than the UI one; counts the pages loaded. */
    @Implements(WebView.class)
    public static class OneThreadWebView extends ShadowWebView {
        /**
         * Counts loadUrl calls on this shadow instance; the bad-signature test waits for 2, the
         * first login page plus its reload.
         */
        int loads;

        @Implementation
        protected void loadUrl(String url) {
            // A thread without a Looper gives null here, which also fails the check, so any call
            // made off the main thread throws before the count is raised.
            if (Looper.myLooper() != getMainLooper()) {
                throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
            loads++;
            super.loadUrl(url);
        }
    }

    /**
     * Each test starts a fresh environment; the refused-refresh test relies on a stop and start
     * making the server forget its sessions.
     */
    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /** What the login page gets from the sign-in service for a right user and password. */
    public static String session(String publicId) throws IOException {
        // Builds signin/<publicId>/session under the showcase URL; with doOutput set, writing the
        // form body turns the request into a POST, and reading the input stream returns the JSON
        // answer that tests read for "signature" and "data". An error status makes getInputStream
        // throw IOException.
        HttpURLConnection post = (HttpURLConnection) new URL(TestEnvironment.server.showcaseUrl() + "signin/" + publicId + "/session").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("user=ana&password=saque-2024".getBytes(StandardCharsets.UTF_8));
        return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static AuthSheet sheet(AppActivity activity) {
        // Null when no sheet is attached, which the tests take to mean the sheet has closed.
        return (AuthSheet) activity.getSupportFragmentManager().findFragmentByTag("AUTH_SHEET");
    }

    static AppFragment app(AppActivity activity) {
        return (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Fragment content(AppActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /**
     * Depth-first search that returns the first WebView found, or null; the loop condition is
     * false at once for a view that is not a ViewGroup, so such a leaf yields null.
     */
    static WebView page(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = page(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static WebViewJSBridge bridge(Fragment fragment) {
        // Reaches the page's JavaScript interface through the WebView shadow, under the name the
        // app registered it with.
        return (WebViewJSBridge) shadowOf(page(fragment.getView())).getJavascriptInterface("cyvibex");
    }

    /** Opens padel, whose login is optional, at its page (pdl00002) with the cyvibex bridge. */
    static AppActivity openPadelPage() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@padel");
        // Padel's login is optional, so no sheet may be shown at start.
        assertNull(sheet(activity));
        app(activity).goToContent("pdl00002", null);
        // goToContent is asynchronous; the new fragment is recognised by its tag.
        TestEnvironment.await(() -> "pdl00002".equals(content(activity).getTag()));
        return activity;
    }

    /** Padel's page, its "Entrar" button tapped: the page asks the app to open the login sheet. */
    private AppActivity openPadelLogin() throws Exception {
        AppActivity activity = openPadelPage();
        // The payload is a JSON string, hence the inner quotes.
        bridge(content(activity)).emit("appAction", "\"ols\"");
        TestEnvironment.await(() -> sheet(activity) != null);
        return activity;
    }

    @Test
    public void anAppWithoutAuthOpensWithoutTheSheet() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        assertNull(sheet(activity));
        assertEquals("plz00001", content(activity).getTag());
    }

    @Test
    public void aRequiredLoginOpensTheSheetAtTheLoginPage() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@club");
        // A required login shows the sheet at once, and its WebView has loaded the app's login
        // URL.
        assertTrue(sheet(activity).getDialog().isShowing());
        assertEquals(TestEnvironment.server.showcaseUrl() + "signin/club/login",
                shadowOf(page(sheet(activity).getView())).getLastLoadedUrl());
    }

    @Test
    public void aSignedLoginIsStoredClosesTheSheetAndGoesToTheSuccessContent() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@club");
        String answer = session("club");
        // The server's answer is passed unchanged, as the login page would pass it.
        bridge(sheet(activity)).emit("authDidFinish", answer);
        // Success must both remove the sheet and show clb00002; the stored signature then has to
        // match the one in the answer.
        TestEnvironment.await(() -> sheet(activity) == null && "clb00002".equals(content(activity).getTag()));
        assertEquals(new JSONObject(answer).getString("signature"), Auth.AuthResponse.load(context, "club").getSignature());
    }

    @Test
    public void aLoginThatAsksForARestartGoesBackToTheDefaultContent() throws Exception {
        AppActivity activity = openPadelLogin();
        bridge(sheet(activity)).emit("authDidFinish", session("padel"));
        // After this login the default content pdl00001 is expected, not pdl00002 where the login
        // started.
        TestEnvironment.await(() -> sheet(activity) == null && "pdl00001".equals(content(activity).getTag()));
    }

    @Test
    public void aBadSignatureFromTheBridgeThreadReloadsTheLoginPage() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@club");
        AuthSheet sheet = sheet(activity);
        // The cast holds because @Config installs OneThreadWebView as the WebView shadow.
        OneThreadWebView page = (OneThreadWebView) shadowOf(page(sheet.getView()));
        JSONObject forged = new JSONObject(session("club"));
        // The signed data is changed without signing it again, so its signature no longer matches.
        forged.put("data", forged.getString("data").replace("\"ana\"", "\"luis\""));
        // Emits from another thread, as a JavaScript bridge call would; if the sheet reloaded from
        // that thread the shadow would throw, loads would stay at 1 and the await below would not
        // succeed.
        Thread bridgeThread = new Thread(() -> bridge(sheet).emit("authDidFinish", forged.toString()));
        bridgeThread.start();
        bridgeThread.join();
        TestEnvironment.await(() -> page.loads == 2);
        assertEquals(TestEnvironment.server.showcaseUrl() + "signin/club/login", page.getLastLoadedUrl());
        // The same sheet stays open and nothing is stored.
        assertSame(sheet, sheet(activity));
        assertNull(Auth.AuthResponse.load(context, "club"));
    }

    @Test
    public void aRequiredLoginSheetComesBackAfterARecreationAndLogsIn() throws Exception {
        // Launched through ListContentsTest.launch so the controller is kept for recreate.
        org.robolectric.android.controller.ActivityController<AppActivity> controller = ListContentsTest.launch("@club");
        TestEnvironment.await(() -> sheet(controller.get()) != null);
        // recreate replaces the activity; the new instance must show the sheet again and still
        // accept the login.
        controller.recreate();
        AppActivity activity = controller.get();
        assertTrue(sheet(activity).getDialog().isShowing());
        bridge(sheet(activity)).emit("authDidFinish", session("club"));
        TestEnvironment.await(() -> sheet(activity) == null);
        assertNotNull(Auth.AuthResponse.load(context, "club"));
    }

    @Test
    public void cancellingAnOptionalLoginClosesTheSheet() throws Exception {
        AppActivity activity = openPadelLogin();
        bridge(sheet(activity)).emit("authCancelRequested");
        TestEnvironment.await(() -> sheet(activity) == null);
        assertEquals("pdl00002", content(activity).getTag());
    }

    @Test
    public void cancellingARequiredLoginKeepsTheSheet() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@club");
        bridge(sheet(activity)).emit("authCancelRequested");
        // Runs the queued main-thread work, so a close, had one been posted, would already have
        // happened.
        shadowOf(getMainLooper()).idle();
        assertTrue(sheet(activity).getDialog().isShowing());
    }

    @Test
    public void anExpiredSessionIsRefreshed() throws Exception {
        JSONObject stored = new JSONObject(session("padel"));
        // The session is stored before the app opens; the app must call signin/padel/refresh once
        // and store a new signature without showing the sheet.
        new Auth.AuthResponse("padel", stored).save(context);
        AppActivity activity = TestEnvironment.openApp("@padel");
        TestEnvironment.await(() -> !stored.optString("signature").equals(Auth.AuthResponse.load(context, "padel").getSignature()));
        assertEquals(1, TestEnvironment.server.received("signin/padel/refresh").size());
        assertNull(sheet(activity));
    }

    @Test
    public void aRefusedRefreshForgetsTheSessionAndAsksToLogIn() throws Exception {
        String stored = session("padel");
        // The sign-in service starts afresh: it knows that session no more.
        TestEnvironment.stop();
        TestEnvironment.start();
        new Auth.AuthResponse("padel", new JSONObject(stored)).save(context);
        AppActivity activity = TestEnvironment.openApp("@padel");
        TestEnvironment.await(() -> sheet(activity) != null);
        assertNull(Auth.AuthResponse.load(context, "padel"));
    }

    @Test
    public void aChangedCertificateLogsOut() throws Exception {
        new Auth.AuthResponse("club", new JSONObject(session("club"))).save(context);
        // An earlier visit saw another certificate.
        context.getSharedPreferences("auth_settings", Context.MODE_PRIVATE).edit().putString("club_publicCertHash", "0f").commit();
        AppActivity activity = TestEnvironment.openApp("@club");
        assertNotNull(sheet(activity));
        assertNull(Auth.AuthResponse.load(context, "club"));
    }

    @Test
    public void theLogoutActionLogsOutAndAsksAgain() throws Exception {
        new Auth.AuthResponse("club", new JSONObject(session("club"))).save(context);
        AppActivity activity = TestEnvironment.openApp("@club");
        assertNull(sheet(activity));
        app(activity).goToContent("clb00003", null);
        // Opening clb00003 must log out and show the sheet again; 100 ms lets a content without a
        // screen start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(Auth.AuthResponse.load(context, "club"));
        assertNotNull(sheet(activity));
    }
}
