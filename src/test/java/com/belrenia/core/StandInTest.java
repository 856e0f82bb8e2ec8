/*
 * Base class for tests that call a local server. Before each test it starts StandInServer and
 * points Server.BASE_URL and PHOTO_URL at it, and after each test it stops it. waitFor polls a
 * condition while running main-looper tasks, and initCore uses it to wait until Core.init's
 * listener answers.
 */
package com.belrenia.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import com.belrenia.core.model.Config;
import com.belrenia.core.model.Core;
import com.belrenia.core.model.Server;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubs.server.StandInServer;

/** The reports stand-in for each test, and the wait for Ion's answers on the main looper. */
public abstract class StandInTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // These fields are static, so every Server call in the test goes here until a test changes
        // them.
        Server.BASE_URL = server.reportsUrl();
        Server.PHOTO_URL = server.photoUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits ten seconds at most. Each round, idle runs the tasks Ion posted to the main
        // looper, then the thread sleeps 10 ms.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold at the deadline.
        assertTrue(done.getAsBoolean());
    }

    /** Core.init with an owner and a listener, as GiLauncher calls it; the listener's answer. */
    protected static Boolean initCore(Activity activity, String owner) throws InterruptedException {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        Core.init(activity, new Config(owner, Color.parseColor("#1E6FA8"), ""), (e, result) -> ok.set(result));
        // Waiting for a non-null value only shows that the listener was called, since its answer
        // may be false.
        waitFor(() -> ok.get() != null);
        return ok.get();
    }
}
