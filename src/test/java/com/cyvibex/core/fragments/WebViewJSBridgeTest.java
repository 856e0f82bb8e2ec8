/*
 * Checks calls from a page to the app through the cyvibex bridge. openPadelPage from AuthSheetTest
 * opens a page, bridge(...).emit simulates a call from its JavaScript, and the app's reply is read
 * back as the last script the shadowed WebView evaluated. TestEnvironment.start and stop bracket
 * each test.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static com.cyvibex.core.fragments.AuthSheetTest.bridge;
import static com.cyvibex.core.fragments.AuthSheetTest.content;
import static com.cyvibex.core.fragments.AuthSheetTest.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.PushStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page's calls to the app through the cyvibex bridge (the app action is in AuthSheetTest: "ols"). */
@RunWith(RobolectricTestRunner.class)
public class WebViewJSBridgeTest {

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    @Test
    public void answersThePageWithTheDeviceId() throws Exception {
        // The token is saved before the page opens, so the bridge has a device id to report.
        new PushStore(RuntimeEnvironment.getApplication()).saveToken("device-7");
        AppActivity activity = AuthSheetTest.openPadelPage();
        bridge(content(activity)).emit("getPushNotificationDeviceId");
        // The reply is evaluated through the main looper, so the looper is idled before the script
        // is read.
        shadowOf(getMainLooper()).idle();
        // The payload is JSON text quoted again with JSONObject.quote, so the page's receive gets
        // a single string argument, not an object.
        assertEquals("window.cyvibexBridge.receive('getPushNotificationDeviceId', "
                        + JSONObject.quote("{\"os\":\"android\",\"deviceId\":\"device-7\"}") + ");",
                shadowOf(page(content(activity).getView())).getLastEvaluatedJavascript());
    }

    @Test
    public void opensTheContentThePageNames() throws Exception {
        AppActivity activity = AuthSheetTest.openPadelPage();
        // The argument is JSON text, hence the inner quotes; the shown content changes
        // asynchronously, so the test waits for its tag.
        bridge(content(activity)).emit("loadContentWithId", "\"pdl00003\"");
        TestEnvironment.await(() -> "pdl00003".equals(content(activity).getTag()));
    }
}
