/*
 * Checks that the splash starts MainActivity two seconds after it appears. It also checks that,
 * with defaultMenuItemPosition set to 0, the splash fetches the main app beforehand, so that
 * MainActivity shows it without asking the server again. launch() is the shared route to the main
 * screen, used here and by StartApp.
 */
package com.cyvibex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.AppList;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /** The splash, then the main screen at its first screen (search). */
    static MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor advances the main looper's clock by two seconds and runs whatever falls due,
        // which is when the splash starts the next screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void opensTheMainScreenAfterTwoSecondsWithoutLoadingTheMainApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1900 ms is 100 ms short of the delay, so nothing has been started yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        MainActivity main = launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        // No request to api/v1/app means neither the splash nor the search screen loaded an app.
        assertTrue(TestEnvironment.server.received("api/v1/app").isEmpty());
    }

    @Test
    public void preloadsTheMainAppAndOpensItWhenTheTwoSecondsAreOver() throws Exception {
        MainActivityTest.setting("defaultMenuItemPosition", "0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // await only idles the looper without moving its clock, so the app arrives while the
        // two-second delay is still pending.
        TestEnvironment.await(() -> AppList.getInstance().getApp("@plaza") != null);
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TestEnvironment.await(() -> main.getToolbar().getTitle() != null && "Plaza Mayor".contentEquals(main.getToolbar().getTitle()));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppFragment);
        // One request in all: MainActivity shows the app fetched during the splash instead of
        // fetching it again.
        assertEquals(1, TestEnvironment.server.received("api/v1/app").size());
    }
}
