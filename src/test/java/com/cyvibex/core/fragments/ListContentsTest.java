/*
 * Robolectric tests for the detail-list, image, gallery and feed contents, plus static helpers
 * that MediaContentsTest also imports. setUp only starts the environment, and each test opens its
 * own app, so a test can change preferences or cached content JSON before the screen is built. The
 * helpers navigate by content id through AppFragment and wait for the content fragment's tag. They
 * also lay out a ListView by hand so its rows exist, and read the resource behind a row's link
 * icon. The assertions cover row text, visibility and icons, the content or activity a tap opens,
 * and the HTML a feed detail loads.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.activity.ImageGalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The list and media contents: detail list, image, gallery and feed with its detail. */
@RunWith(RobolectricTestRunner.class)
public class ListContentsTest {
    /**
     * Set by each test, since setUp does not open an app here.
     */
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /**
     * Package-private and static, so other test classes in this package can reuse it.
     */
    static Fragment content(AppActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /** Goes to a content from the current one, as LinkToContent does. */
    static Fragment open(AppActivity activity, String id) throws InterruptedException {
        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        app.goToContent(id, content(activity));
        // Waits for both a non-null content and a matching tag, because the old content stays in
        // place until the change is applied.
        TestEnvironment.await(() -> content(activity) != null && id.equals(content(activity).getTag()));
        return content(activity);
    }

    /** Opens an app at its first content and keeps its controller, to re-create the screen as the system does. */
    static ActivityController<AppActivity> launch(String id) throws InterruptedException {
        // setup() takes the activity through create, start and resume, with APP_PUBLIC_ID telling
        // AppActivity which app to open.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), AppActivity.class).putExtra(AppActivity.APP_PUBLIC_ID, id)).setup();
        TestEnvironment.await(() -> content(controller.get()) != null);
        return controller;
    }

    static View row(ListView list, int position) {
        // A 0 spec is UNSPECIFIED; laying the list out at 1080x4000 makes it create child views
        // for the rows that fit in that height.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Children cover only visible rows, so the adapter position is offset: with first visible
        // position 2, position 3 is child 1. A row outside the 4000 px gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int icon(View row) {
        // Uses the Robolectric shadow to get the drawable resource id the link icon was built
        // from, so the test compares resource ids instead of bitmaps.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewLink)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailListShowsItsRowsAndATapOpensTheLinkedContent() throws Exception {
        activity = TestEnvironment.openApp("@plaza");
        ListView list = open(activity, "plz00002").getView().findViewById(R.id.listView);

        View header = row(list, 0);
        assertEquals("Turismo", ((TextView) header.findViewById(R.id.textViewTitle)).getText().toString());
        // The header row has no link, so its link icon is GONE.
        assertEquals(View.GONE, header.findViewById(R.id.imageViewLink).getVisibility());
        View history = row(list, 1);
        assertEquals("La plaza desde 1620", ((TextView) history.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals(View.VISIBLE, history.findViewById(R.id.imageView).getVisibility());
        assertEquals(R.drawable.ic_row_link, icon(history));
        assertEquals("2 p.", ((TextView) row(list, 2).findViewById(R.id.textViewTag)).getText().toString());

        // Position 1 is the row with a link; the click navigates to plz00005, which must be a
        // TextFragment.
        list.performItemClick(history, 1, 1);
        TestEnvironment.await(() -> "plz00005".equals(content(activity).getTag()));
        assertTrue(content(activity) instanceof TextFragment);
    }

    @Test
    public void aStyleTwoImageWithoutItsSizeIsShown() throws Exception {
        activity = TestEnvironment.openApp("@plaza");
        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The cached content JSON is edited before the list is opened, so row 3 is built without
        // its imageSize field.
        app.getApp().getContent("plz00002", false).getJSONObject("data").getJSONArray("items").getJSONObject(3).remove("imageSize");
        ListView list = open(activity, "plz00002").getView().findViewById(R.id.listView);
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void detailListRowsShowTheChevronOfTheLinkKind() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("LOCALE_CODE", "es").commit(); // Spanish chosen before, as Config keeps it
        // The locale preference is written before openApp, so the app starts with it already in
        // place.
        activity = TestEnvironment.openApp("@market");
        ListView list = content(activity).getView().findViewById(R.id.listView);
        // Rows 2, 3 and 6 link to different kinds of target, and each shows its own chevron
        // resource.
        assertEquals(R.drawable.ic_row_calendar_event, icon(row(list, 2)));
        assertEquals(R.drawable.ic_row_call, icon(row(list, 3)));
        assertEquals(R.drawable.ic_row_external, icon(row(list, 6)));
    }

    @Test
    public void aTapOnTheImageOpensItsLink() throws Exception {
        activity = TestEnvironment.openApp("@plaza");
        View image = open(activity, "plz00010").getView().findViewById(R.id.imageView);
        // The image needs a size before touches are dispatched, so that (500, 500) falls inside
        // its 1080x1080 bounds.
        image.measure(0, 0);
        image.layout(0, 0, 1080, 1080);
        long now = android.os.SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
        // A down followed 50 ms later by an up at the same point makes a tap; idling the looper
        // then lets the click handler navigate.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500, 500, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        TestEnvironment.await(() -> "plz00011".equals(content(activity).getTag()));
    }

    @Test
    public void aTapOnAGalleryImageOpensTheViewerAtThatImage() throws Exception {
        activity = TestEnvironment.openApp("@plaza");
        GridView grid = open(activity, "plz00009").getView().findViewById(R.id.gridView);
        assertEquals(3, grid.getNumColumns());
        // Clicks grid position 1, the second image.
        grid.performItemClick(null, 1, 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), started.getComponent().getClassName());
        // The IMAGE_LIST extra holds the full image URLs, each built from the test server's base
        // URL.
        assertEquals(TestEnvironment.server.showcaseUrl() + "resource/image/gallery-2",
                started.getStringArrayListExtra("IMAGE_LIST").get(1));
        // Building the gallery from the captured intent shows the clicked index reaching the
        // viewer: three pages, opened at index 1.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, started).setup().get();
        ViewPager pager = gallery.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aFeedItemOpensItsDetailWithTitleDateAndBody() throws Exception {
        activity = TestEnvironment.openApp("@plaza");
        ListView list = open(activity, "plz00007").getView().findViewById(R.id.listView);
        View first = row(list, 0);
        // The expected date comes from the same Tools call the app uses, so the assertion follows
        // whatever format that call produces.
        String date = com.cyvibex.core.tools.Tools.timestampToDateString(1732960800);
        assertEquals("Concierto de primavera", ((TextView) first.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(date, ((TextView) first.findViewById(R.id.textViewTag)).getText().toString());
        assertEquals("Puestos abiertos hasta medianoche el viernes.",
                ((TextView) row(list, 1).findViewById(R.id.textViewDescription)).getText().toString());

        list.performItemClick(first, 0, 0);
        TestEnvironment.await(() -> content(activity) instanceof FeedDetailFragment);
        // The detail's view is a WebView, and its HTML is read from the last loadDataWithBaseURL
        // call.
        String html = shadowOf((WebView) content(activity).getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Concierto de primavera"));
        assertTrue(html.contains("<div class=\"date\">" + date + "</div>"));
        assertTrue(html.contains("La banda municipal toca en la plaza"));
    }
}
