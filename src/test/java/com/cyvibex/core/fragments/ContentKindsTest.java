/*
 * Opens contents of each kind in the plaza and market apps and checks what each produces. A
 * content may load HTML or a URL in a WebView, start an intent for the dialer, calendar, mail or
 * browser, show an alert dialog, send a local broadcast, or put another fragment in the content
 * container. The private open helper builds a new activity for each call and picks the first
 * locale when a locale dialog appears. It then navigates to the content and idles the main looper
 * 100 ms so contents without a screen have started. current reads the fragment in the content
 * container of the latest activity, and listen collects local broadcasts for an action into a list
 * that tests read after opening.
 */
package com.cyvibex.core.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.R;
import com.cyvibex.core.TestEnvironment;
import com.cyvibex.core.activity.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentKindsTest {
    /**
     * Set by open, and by the recreation test from its controller; current() reads it.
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

    @Test
    public void sourceShowsItsHtmlWithOfflineBulmaAndVue() throws Exception {
        // The HTML given to loadDataWithBaseURL must have the style and script libraries inlined
        // and no "[[OFFLINE_" marker left.
        String html = shadowOf((WebView) open("@plaza", "plz00003").getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<style>/*! bulma.io"));
        assertTrue(html.contains("<script>/*!\n * Vue.js v2"));
        assertFalse(html.contains("[[OFFLINE_"));
    }

    @Test
    public void aSourcePageIsShownAgainAfterARecreation() throws Exception {
        ActivityController<AppActivity> controller = ListContentsTest.launch("@plaza");
        ListContentsTest.open(controller.get(), "plz00003");
        // recreate replaces the activity, so the field is reset to the new instance before
        // current() is read.
        controller.recreate();
        activity = controller.get();
        assertTrue(shadowOf((WebView) current().getView()).getLastLoadDataWithBaseURL().data.contains("<style>/*! bulma.io"));
    }

    @Test
    public void callOpensTheDialer() throws Exception {
        open("@market", "mkt00005");
        // A call starts the dialer and leaves the first content shown.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34910000002", dial.getDataString());
        assertEquals("mkt00001", current().getTag()); // no screen of its own
    }

    @Test
    public void calendarEventOpensTheCalendarEditor() throws Exception {
        open("@market", "mkt00004");
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        // Begin and end are passed as millisecond extras.
        assertEquals(1735927200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1735941600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Mercado nocturno", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Mercado de Abastos", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void alertButtonsOpenTheirContents() throws Exception {
        open("@plaza", "plz00012");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ListView buttons = alert.findViewById(R.id.listView);
        assertEquals(2, buttons.getAdapter().getCount()); // no Cancel below the first content
        // getView builds the second button's row; clicking it must dismiss the alert and open
        // plz00007.
        buttons.getAdapter().getView(1, null, buttons).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals("plz00007", current().getTag());
    }

    @Test
    public void anAlertOpensOverAScreenThatHoldsARootView() throws Exception {
        open("@plaza", "plz00005");
        // Adds a view with id root to the activity; the alert must still appear as a dialog and
        // add nothing under that view.
        FrameLayout root = new FrameLayout(activity);
        root.setId(R.id.root);
        activity.addContentView(root, new ViewGroup.LayoutParams(0, 0));
        ((AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).goToContent("plz00012", current());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void aPageWithAnInvalidCertificateIsNotLoaded() throws Exception {
        WebView web = open("@plaza", "plz00004").getView().findViewById(R.id.webView);
        List<String> answers = new ArrayList<>();
        // Calls the SSL error callback directly, with a handler that records which answer it got
        // and a null error.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        // Confirming the certificate dialog must cancel the load, so "cancel" is the only answer
        // recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void linkOpensItsPageInTheApp() throws Exception {
        WebView web = open("@plaza", "plz00004").getView().findViewById(R.id.webView);
        // A link content loads its URL in the app's WebView.
        assertEquals(TestEnvironment.server.showcaseUrl() + "rgpd/plaza", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void externalLinkOpensTheBrowser() throws Exception {
        open("@market", "mkt00008");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://market.example", view.getDataString());
    }

    @Test
    public void aPageLinkToAShowcaseContentOpensItInTheApp() throws Exception {
        WebView web = open("@plaza", "plz00004").getView().findViewById(R.id.webView);
        // True means the app handled the URL itself; a link to a content id on the content host
        // opens that content.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://content-host.example/plz00005"));
        shadowOf(getMainLooper()).idle();
        assertEquals("plz00005", current().getTag());
    }

    @Test
    public void aTextLinkWithoutASchemeGoesOutOfTheApp() throws Exception {
        WebView web = (WebView) open("@plaza", "plz00005").getView();
        // A relative link is handed to an outside activity with its data unchanged.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "horarios.html"));
        assertEquals("horarios.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFilePickedForAPageUploadReachesThePage() throws Exception {
        WebView web = open("@plaza", "plz00004").getView().findViewById(R.id.webView);
        List<Uri> received = new ArrayList<>();
        // The callback keeps only the first URI; the picker is answered through the activity's
        // result.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> received.add(uris[0]), null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://documents/photo.jpg");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0));
    }

    @Test
    public void aDownloadIsSavedToTheDocumentPicked() throws Exception {
        WebView web = open("@plaza", "plz00004").getView().findViewById(R.id.webView);
        String url = TestEnvironment.server.showcaseUrl() + "resource/pdf/guide-plaza";
        // After the download starts, the app asks where to save it through ACTION_CREATE_DOCUMENT;
        // the await is there because that request comes asynchronously.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "attachment; filename=guide.pdf", "application/pdf", 0);
        TestEnvironment.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());

        Uri chosen = Uri.parse("content://documents/guide.pdf");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Writes to the chosen URI land in the byte array.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, document);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(chosen));
        // Waits until the latest toast is no longer the download one, then expects the saved
        // message.
        TestEnvironment.await(() -> !"Descarga completada".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Archivo guardado", ShadowToast.getTextOfLatestToast());
        // ISO-8859-1 maps each byte to one char, so the file's first bytes can be compared as
        // text.
        assertTrue(document.toString("ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void aliasShowsTheContentItsVisibleItemLinks() throws Exception {
        BaseContentFragment shown = open("@plaza", "plz00014");
        // The alias resolves to plz00011 and shows it as a map.
        assertTrue(shown instanceof MapFragment);
        assertEquals("plz00011", shown.getContentId());
    }

    @Test
    public void qrShowsTheContentItsVisibleItemLinks() throws Exception {
        BaseContentFragment shown = open("@plaza", "plz00015");
        assertTrue(shown instanceof ImageFragment);
        assertEquals("plz00010", shown.getContentId());
    }

    @Test
    public void mailOpensAMailAppFilledIn() throws Exception {
        open("@market", "mkt00006");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("puestos@market.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Consulta", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hola:", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textShowsItsHtml() throws Exception {
        String html = shadowOf((WebView) open("@plaza", "plz00005").getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>La plaza se trazó en 1620"));
        // No "%@(" marker may be left in the HTML.
        assertFalse(html.contains("%@("));
    }

    @Test
    public void actionIsBroadcast() throws Exception {
        // The receiver is registered before open, because the broadcast is sent while the content
        // opens.
        List<Intent> heard = listen(ActionFragment.ACTION);
        open("@plaza", "plz00018");
        assertEquals(ActionFragment.ACTION_OPEN_FAVORITES, heard.get(0).getStringExtra(ActionFragment.ACTION));
    }

    @Test
    public void relationIsBroadcast() throws Exception {
        List<Intent> heard = listen(RelationFragment.APP_RELATED);
        open("@plaza", "plz00016");
        assertEquals("@market", heard.get(0).getStringExtra(RelationFragment.APP_RELATED_PUBLIC_ID));
    }

    @Test
    public void anUnknownKindShowsTheErrorScreen() throws Exception {
        assertTrue(open("@plaza", "plz00021") instanceof ErrorFragment);
    }

    /** Opens the app (picking the first locale if asked), then the content as a link does; returns what shows. */
    private BaseContentFragment open(String app, String contentId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra(AppActivity.APP_PUBLIC_ID, app);
        activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        // Either a content appears or a dialog does, which is the locale choice.
        TestEnvironment.await(() -> current() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (current() == null) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            TestEnvironment.await(() -> current() != null);
        }
        AppFragment appFragment = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The current content is passed as the one the link is followed from.
        appFragment.goToContent(contentId, current());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); // contents without a screen start 100 ms later
        return (BaseContentFragment) current();
    }

    private Fragment current() {
        // Null until an activity has been built.
        return activity == null ? null : activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static List<Intent> listen(String action) {
        List<Intent> heard = new ArrayList<>();
        // Registers on the application's LocalBroadcastManager; delivery goes through the main
        // looper, which open idles before it returns.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }
}
