/*
 * Robolectric tests for the video, PDF, map and incidence contents, reusing the content and open
 * helpers from ListContentsTest. setUp opens the same app for every test, so its first content,
 * plz00001, is the starting point and also where the tests expect to land after a back press or
 * when no navigation happens. Outcomes are read from the content fragment's tag, from activities
 * the shadow activity records as started, from files in the app's files directory and from
 * requests the test server records. A few tests stop or hold the server to force the cached-file
 * and cancelled-download paths.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static com.cyvibex.core.fragments.ListContentsTest.content;
import static com.cyvibex.core.fragments.ListContentsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/** Video, PDF, map and incidence-report contents. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentsTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
        activity = TestEnvironment.openApp("@plaza");
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    @Test
    public void aYoutubeVideoPlaysInTheViewWithoutTheAppAndItsButtonOpensTheBrowser() throws Exception {
        // The video content's WebView is given the video URL directly.
        WebView web = open(activity, "plz00008").getView().findViewById(R.id.webView);
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(web).getLastLoadedUrl());

        // The button starts an activity whose data is the same URL.
        content(activity).getView().findViewById(R.id.button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", started.getDataString());
    }

    @Test
    public void aVimeoVideoGoesToTheVimeoAppWhenInstalled() throws Exception {
        ComponentName vimeo = new ComponentName("com.vimeo.android.videoapp", "com.vimeo.android.videoapp.Main");
        // Registering a launcher activity for that package makes the shadow package manager report
        // the app as installed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(vimeo);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(vimeo, launcher);

        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        app.goToContent("plz00019", content(activity));
        // Only idles instead of calling open, because the content never changes here and open's
        // wait for a new tag would not end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("https://player.vimeo.com/video/76979871", shadowOf(activity).getNextStartedActivity().getDataString());
        // The video goes to the external app while the content stays at plz00001.
        assertEquals("plz00001", content(activity).getTag());
    }

    @Test
    public void aPdfIsDownloadedShownAndKeptForTheNextVisit() throws Exception {
        PDFView pdf = open(activity, "plz00006").getView().findViewById(R.id.pdfview);
        TestEnvironment.await(() -> pdf.getPageCount() == 2);
        // The downloaded PDF is written to the files directory under the name the content uses.
        assertTrue(new File(activity.getFilesDir(), "guide-plaza.pdf").length() > 0);

        activity.onBackPressed();
        // With the server stopped, the second open can only show the two pages by reading the file
        // kept from the first visit.
        TestEnvironment.server.stop();
        PDFView again = open(activity, "plz00006").getView().findViewById(R.id.pdfview);
        TestEnvironment.await(() -> again.getPageCount() == 2);
    }

    @Test
    public void leavingAPdfMidDownloadCancelsItQuietly() throws Exception {
        File file = new File(activity.getFilesDir(), "guide-plaza.pdf");
        // Holding the server's monitor keeps the download from finishing while the content is
        // opened and left.
        synchronized (TestEnvironment.server) { // the stand-in answers one request at a time: hold it
            open(activity, "plz00006");
            activity.onBackPressed();
            // Runs the back press while the download is still blocked, so leaving happens before
            // it completes.
            shadowOf(getMainLooper()).idle();
        }
        // After the server is released, the partial file must be removed.
        TestEnvironment.await(() -> !file.exists());
        assertEquals("plz00001", content(activity).getTag());
        // Leaving quietly means no error dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aMapShowsItsMarkersAndTracksAndAMarkerOpensItsLink() throws Exception {
        open(activity, "plz00011");
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) content(activity).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        TestEnvironment.await(() -> map.get() != null && map.get().getMarkers().size() == 2);
        assertEquals(1, map.get().getPolylines().size());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.get().getMapType());

        Marker plaza = map.get().getMarkers().get(0);
        assertEquals("Ayuntamiento", plaza.getSnippet());
        // Clicking the marker itself does not navigate; only a click on its info window opens the
        // link.
        map.get().clickMarker(plaza);
        assertEquals("plz00011", content(activity).getTag());
        map.get().clickInfoWindow(plaza);
        TestEnvironment.await(() -> "plz00002".equals(content(activity).getTag()));
    }

    @Test
    public void aMapLeftAndOpenedAgainIsThereOnce() throws Exception {
        open(activity, "plz00011");
        open(activity, "plz00002");
        activity.onBackPressed();
        TestEnvironment.await(() -> content(activity) instanceof MapFragment);
        // Counts SupportMapFragments among the activity's fragments and the map content's children
        // together; exactly one means coming back did not add a second map.
        assertEquals(1, Stream.concat(activity.getSupportFragmentManager().getFragments().stream(),
                content(activity).getChildFragmentManager().getFragments().stream()).filter(f -> f instanceof SupportMapFragment).count());
    }

    @Test
    public void anIncidenceContentOpensTheReportsOfItsKey() throws Exception {
        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        app.goToContent("plz00017", content(activity));
        // Idling lets goToContent run; peek leaves the recorded intent in place, so
        // getNextStartedActivity below still returns it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        TestEnvironment.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(com.belrenia.core.activities.IncidenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The request to the defaults endpoint carried the incidence content's id.
        assertEquals("plaza-council", TestEnvironment.server.received("reports/api/v1/defaults").get(0).get("id").getAsString());
        assertFalse(activity.isFinishing());
    }
}
