/*
 * Robolectric tests that open an app through TestEnvironment and check how the content fragment in
 * R.id.contentContainer lays out its list items, header, footer, rows and maps, and where its
 * links lead. Each test gets a fresh environment from setUp, which tearDown stops again. The
 * helpers find the current content fragment, scroll the main RecyclerView to a position and idle
 * the main looper so the view holder is bound before assertions read it. Further helpers send
 * touches, read a press animation's end alpha and collect GoogleMap instances. Navigation is
 * checked by comparing the content fragment's tag with a content id.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The plaza app's first content, plz00001, is a layout holding every component kind; plz00022 holds
 * a grid of four buttons in three columns and two maps.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutFragmentTest {
    /**
     * Opened in setUp for each test, so every test starts at the app's first content.
     */
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // The environment must be running before openApp is called.
        TestEnvironment.start();
        activity = TestEnvironment.openApp("@plaza");
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    /**
     * Looked up on every call rather than kept, because navigation puts a different fragment in
     * the container and an old reference would point at the content that was left.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /**
     * requireView throws IllegalStateException if the content fragment has no view yet.
     */
    private RecyclerView list(int id) {
        return content().requireView().findViewById(id);
    }

    /**
     * Advances the main looper's clock by 200 ms, running posted tasks and any delayed ones that
     * fall due in that window; used after scrolls, taps and back presses.
     */
    private static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Scrolling alone does not bind the holder: the looper has to run the layout pass first,
     * otherwise findViewHolderForAdapterPosition returns null and the itemView access throws.
     */
    private View item(int position) {
        list(R.id.recyclerView).scrollToPosition(position);
        settle();
        return list(R.id.recyclerView).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the R.id.textView child, so the view passed in must contain a TextView with that id.
     */
    private static String text(View view) {
        return ((TextView) view.findViewById(R.id.textView)).getText().toString();
    }

    /**
     * Only works for plain colour backgrounds; any other drawable fails the cast.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Down time and event time are the same and the touch is at (1, 1), which is inside any
     * laid-out view; the event is recycled after dispatch because obtain takes it from a shared
     * pool.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The alpha the view's press animation ends at. */
    private static float finalAlpha(View view) {
        // Null if the view has no animation set, so this must run after a touch has started the
        // fade.
        Animation fade = view.getAnimation();
        Transformation look = new Transformation();
        // Fixing the start at 0 and sampling at 1000 ms makes the result independent of the clock;
        // it is the end value only when the animation lasts 1000 ms or less.
        fade.setStartTime(0);
        fade.getTransformation(1000, look);
        return look.getAlpha();
    }

    /** The map fragment goes to the fragment that ViewTools finds around the list: AppFragment. */
    private GoogleMap map() {
        // getMapAsync delivers each map through a callback on the main looper, so the list stays
        // empty until settle runs.
        List<GoogleMap> maps = new ArrayList<>();
        Fragment app = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Every child of the app fragment is cast to SupportMapFragment, so any other kind of
        // child fragment makes this throw.
        for (Fragment child : app.getChildFragmentManager().getFragments()) {
            ((SupportMapFragment) child).getMapAsync(maps::add);
        }
        settle();
        // Takes the last map collected; with no map children this throws
        // IndexOutOfBoundsException.
        return maps.get(maps.size() - 1);
    }

    @Test
    public void showsEachComponentKindAsItsJsonSays() {
        // Positions 0 to 7 of the first content each hold a different component kind, and each
        // block below checks one position.
        View photo = item(0);
        assertEquals("Plaza Mayor\nGuía y agenda", text(photo));
        assertEquals(0xFFFFFFFF, ((TextView) photo.findViewById(R.id.textView)).getCurrentTextColor());
        assertEquals("Guía", photo.getContentDescription());

        // One child in layoutButtons means all of the buttons fit into a single row.
        ViewGroup buttons = item(1).findViewById(R.id.layoutButtons);
        ViewGroup buttonsRow = (ViewGroup) buttons.getChildAt(0);
        assertEquals(1, buttons.getChildCount());
        assertEquals("Agenda", buttonsRow.getChildAt(0).getContentDescription());
        assertEquals("Mapa", buttonsRow.getChildAt(1).getContentDescription());

        View line = item(3).findViewById(R.id.layoutSeparator);
        // The separator's width is half the list's width, so a 1080 px list gives a 540 px line.
        assertEquals(list(R.id.recyclerView).getWidth() / 2, line.getWidth());
        assertEquals(0xFFCCCCCC, background(line));

        TextView text = item(5).findViewById(R.id.textView);
        assertEquals("Bienvenidos", text.getText().toString());
        assertEquals(0xFF333333, text.getCurrentTextColor());
        assertEquals(0xFFFAFAFA, background(text));
        assertEquals(Gravity.CENTER, text.getGravity());

        // Each slider page must be exactly as wide as the slider itself.
        RecyclerView slider = item(6).findViewById(R.id.layoutSlider);
        assertEquals(2, slider.getAdapter().getItemCount());
        assertEquals("Fiestas de mayo", text(slider.getChildAt(0)));
        assertEquals(slider.getWidth(), slider.getChildAt(0).getWidth());
        assertEquals(0xFFF5F5F5, background(slider));

        RecyclerView group = item(7).findViewById(R.id.layoutGroup);
        assertEquals("Horarios", text(group.getChildAt(0)));
        // The group's second child is itself a row holding a vertical stack of texts.
        RecyclerView stack = group.getChildAt(1).findViewById(R.id.layoutRow);
        assertEquals("Lunes a viernes", text(stack.getChildAt(0)));
        assertEquals("9:00 a 14:00", text(stack.getChildAt(1)));
        // The second text must start at or below the bottom of the first, which shows they are
        // stacked and not side by side.
        assertTrue(stack.getChildAt(1).getTop() >= stack.getChildAt(0).getBottom());
    }

    @Test
    public void aComponentWithALinkOpensItOnTapWithPressFeedback() {
        // Position 5 is the text with a link: pressing fades it to 0.5, and releasing fades it
        // back to 1.
        View text = item(5);
        touch(text, MotionEvent.ACTION_DOWN);
        assertEquals(0.5f, finalAlpha(text), 0.001f);
        touch(text, MotionEvent.ACTION_UP);
        assertEquals(1f, finalAlpha(text), 0.001f);
        // The navigation triggered by the tap only runs once the looper is idled.
        settle();
        assertEquals("plz00005", content().getTag());
    }

    @Test
    public void aRowStyleLaysOutItsCells() {
        View row = item(4);
        RecyclerView cells = row.findViewById(R.id.layoutRow);
        float density = activity.getResources().getDisplayMetrics().density;
        // style "two": cells 0.3 and 0.7 of the width left by its margin (8 each side) and the chevron (20)
        int width = list(R.id.recyclerView).getWidth() - (int) (16 * density) - (int) (20 * density);
        // Each cell is truncated on its own. For example, density 1 and a 1080 px list leave 1080
        // - 16 - 20 = 1044, giving 313 and 730 px, one pixel short of the full width.
        assertEquals((int) (width * 0.3), cells.getChildAt(0).getWidth());
        assertEquals((int) (width * 0.7), cells.getChildAt(1).getWidth());
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutRowChevron).getVisibility());
        // cellsPosition "m": the thin line is centred against the taller photo cell
        View line = cells.getChildAt(0);
        // A non-zero top margin shows the centring was applied. For example, a 100 px row and a 2
        // px line give (100 - 2) / 2 = 49.
        int lineTop = ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).topMargin;
        assertNotEquals(0, lineTop);
        assertEquals((cells.getHeight() - line.getHeight()) / 2, lineTop);
    }

    @Test
    public void theMapPlacesItsOwnAndItsExternalMarkers() {
        View mapItem = item(2);
        // no size: its own height, 150 dp
        assertEquals((int) (150 * activity.getResources().getDisplayMetrics().density),
                mapItem.findViewById(R.id.layoutMap).getLayoutParams().height);
        // The map's content gives it three markers, one polyline and the satellite type.
        GoogleMap map = map();
        assertEquals(3, map.getMarkers().size());
        assertEquals("Villanueva", map.getMarkers().get(0).getSnippet());
        assertEquals("Ayuntamiento", map.getMarkers().get(1).getSnippet());
        assertEquals(1, map.getPolylines().size());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // the external marker's link opens on a tap of its info window; back again, nothing repeats
        Marker external = map.getMarkers().get(1);
        map.clickInfoWindow(external);
        settle();
        assertEquals("plz00002", content().getTag());
        // After going back, the map item is bound again; the marker count is then checked once
        // more so markers added a second time would show up.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // Binding position 2 again recreates the map, and map() picks up its newest instance.
        item(2);
        assertEquals(3, map().getMarkers().size());
    }

    @Test
    public void showsTheHeaderAndTheFooterAroundTheList() {
        RecyclerView header = list(R.id.recyclerViewHeader);
        RecyclerView footer = list(R.id.recyclerViewFooter);
        View line = header.getChildAt(0).findViewById(R.id.layoutSeparator);
        assertEquals(0xFFCCCCCC, background(line));
        assertEquals("Ayuntamiento de Villanueva", text(footer.getChildAt(0)));
        RecyclerView main = list(R.id.recyclerView);
        // The main list must sit exactly between header and footer, with no gap or overlap at
        // either edge.
        assertEquals(header.getBottom(), main.getTop());
        assertEquals(footer.getTop(), main.getBottom());
    }

    @Test
    public void theListKeepsItsScrollWhenTheUserComesBack() {
        RecyclerView main = list(R.id.recyclerView);
        View text = item(5);
        // The first visible position must not be 0 after scrolling to item 5; otherwise the
        // restore check at the end would pass even without any saved scroll.
        int first = ((LinearLayoutManager) main.getLayoutManager()).findFirstVisibleItemPosition();
        assertNotEquals(0, first);
        // the list's own view state would bring the scroll back too: only LayoutFragment's is kept here
        main.setSaveEnabled(false);

        // Clicking the text with the link opens plz00005, and the back press returns to the list.
        text.performClick();
        settle();
        assertEquals("plz00005", content().getTag());
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // Fetched again because going back gives the content a new view with a new RecyclerView.
        main = list(R.id.recyclerView);
        assertEquals(first, ((LinearLayoutManager) main.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Navigates the same way a link does: through AppFragment.goToContent, with the current
     * content passed in, then waits for the new tag.
     */
    private void openServices() throws InterruptedException {
        AppFragment app = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        app.goToContent("plz00022", content());
        TestEnvironment.await(() -> "plz00022".equals(content().getTag()));
    }

    /**
     * Four buttons with three per row need ceil(4 / 3) = 2 rows, and the fourth button is the
     * first child of the second row.
     */
    @Test
    public void buttonsBeyondTheLastFullRowGoOnARowOfTheirOwn() throws Exception {
        openServices();
        ViewGroup buttons = item(0).findViewById(R.id.layoutButtons);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Avisos", ((ViewGroup) buttons.getChildAt(1)).getChildAt(0).getContentDescription());
    }

    /**
     * Positions 1 and 2 of plz00022 each hold one MapView; a different first marker title on each
     * shows that neither map draws the other's data.
     */
    @Test
    public void eachMapOfALayoutShowsInItsOwnPlace() throws Exception {
        openServices();
        String[] titles = {"Plaza Mayor", "Mercado de Abastos"};
        for (int i = 1; i <= 2; i++) {
            ViewGroup place = (ViewGroup) ((ViewGroup) item(i).findViewById(R.id.layoutMap)).getChildAt(0);
            assertEquals(1, place.getChildCount());
            List<GoogleMap> maps = new ArrayList<>();
            ((MapView) place.getChildAt(0)).getMapAsync(maps::add);
            settle();
            assertEquals(titles[i - 1], maps.get(0).getMarkers().get(0).getTitle());
        }
    }
}
