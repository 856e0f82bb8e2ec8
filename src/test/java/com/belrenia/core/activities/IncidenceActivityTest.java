/*
 * Drives IncidenceActivity, the report form, through Robolectric against the local server. The
 * tests cover loading report types, adding photos from the camera and the gallery with their EXIF
 * places, picking a place on the map, the checks before sending, and the create and addPhoto
 * requests. Helpers open the form after Core.init, wait for the map, fetch the latest AlertDialog
 * and check its message, choose a type, and write small JPEGs with a GPS position. The assertions
 * depend on the server's replies, such as the list of types and the identifier stored after a
 * send.
 */
package com.belrenia.core.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.exifinterface.media.ExifInterface;

import com.belrenia.core.R;
import com.belrenia.core.StandInTest;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IncidenceActivityTest extends StandInTest {

    /** The gallery's MediaStore: every image URI resolves to one file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the path after Robolectric has built the provider.
         */
        static String sPath;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI or selection, the cursor has one row with one DATA column, so any
            // gallery URI resolves to sPath.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sPath});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The form as GiLauncher opens it: Core.init for the owner, then IncidenceActivity, its types loaded. */
    static IncidenceActivity openForm() throws Exception {
        // Core.init needs an activity, so a plain one is built and set up just for that call.
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        Spinner types = form.findViewById(R.id.spinnertype);
        // The type spinner gets its adapter when the types load, and the defaults come from
        // Core.init. Both arrive asynchronously, so the form is returned only once both are there.
        waitFor(() -> types.getAdapter() != null && Preferences.getInstance().getDefaults() != null);
        return form;
    }

    static GoogleMap map(android.app.Activity activity) throws Exception {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        waitFor(() -> map.get() != null);
        return map.get();
    }

    static AlertDialog dialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares against the resource's text, so the check fails if a different dialog was shown
        // last.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    static void chooseType(IncidenceActivity form, int position) {
        ((Spinner) form.findViewById(R.id.spinnertype)).setSelection(position);
        // Running the main looper lets the spinner's selection listener run before the test goes
        // on.
        shadowOf(getMainLooper()).idle();
    }

    static File jpeg(File file, double latitude, double longitude) throws Exception {
        file.getParentFile().mkdirs();
        // A blank 64×48 image is enough for ExifInterface to hold a GPS tag, and saveAttributes
        // rewrites the file with that tag.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setLatLong(latitude, longitude);
        exif.saveAttributes();
        return file;
    }

    @Test
    public void sendsAReportWithPhotosFromTheCameraAndTheGallery() throws Exception {
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        // Contact data and consent are stored first, so the form fills in name and email and does
        // not ask for consent on send.
        Prefs.putString("PREFS_NAME", "Marta");
        Prefs.putString("PREFS_EMAIL", "marta@mail.example");
        Prefs.putBoolean("PREFS_RGPD", true);
        // Both permissions are granted up front, so neither photo source asks for them at run
        // time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        IncidenceActivity form = openForm();
        assertEquals("Marta", ((EditText) form.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("marta@mail.example", ((EditText) form.findViewById(R.id.editTextEmail)).getText().toString());
        Spinner types = form.findViewById(R.id.spinnertype);
        // The adapter has five types as served, and position 2 is the one chosen at the end and
        // sent as "2".
        assertEquals(5, types.getAdapter().getCount());
        assertEquals("Bache en la calzada", types.getAdapter().getItem(2));
        GoogleMap map = map(form);

        // Camera: the photo carries its place, which the user accepts.
        form.findViewById(R.id.imageButton1).performClick();
        // Item 0 of the source dialog is the camera, and the gallery paths pick item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture output is a content URI under the app's FileProvider authority, not a file
        // path.
        assertEquals("com.cyvibex.app.FileProvider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The form has already created the photo's file before launching the camera, and the test
        // writes a JPEG with a position into it, as a camera would.
        File[] taken = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        jpeg(taken[0], 40.4160, -3.7070);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // The detected-place dialog appears because the photo carries GPS EXIF, and accepting it
        // moves the marker.
        dialog(R.string.incidence_geolocation_detected).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The tolerance is 1e-4 because EXIF stores coordinates as rationals, which round the
        // value.
        assertEquals(new LatLng(40.4160, -3.7070).latitude, map.getMarkers().get(0).getPosition().latitude, 1e-4);

        // Gallery: a picker app answers ACTION_PICK with a MediaStore image.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery.example";
        picker.activityInfo.name = "Gallery";
        // Registers an app that resolves ACTION_PICK on the images URI, so the pick intent has a
        // handler.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, picker);
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.sPath = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg"), 40.4160, -3.7070).getPath();
        form.findViewById(R.id.imageButton2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // After the second photo, the third slot turns visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageButton3).getVisibility());

        // The type is chosen last, after the notes: Send goes ahead.
        ((EditText) form.findViewById(R.id.editTextNotes)).setText("Bache frente al mercado");
        chooseType(form, 2);
        shadowOf(form).clickMenuItem(R.id.action_send);
        // The progress dialog shows while sending, and its dismissal marks the end of the create
        // and photo requests.
        waitFor(() -> !form.mProgressDialog.isShowing());
        dialog(R.string.incidence_sent_message);

        // received gives the JSON bodies the server got at that path, in order, and the first
        // create carries type, sender and geo.
        JsonObject sent = server.received("reports/api/v1/create").get(0);
        assertEquals("2", sent.get("type").getAsString());
        assertEquals("Marta", sent.getAsJsonObject("sender").get("name").getAsString());
        assertTrue(sent.getAsJsonObject("sender").get("rgpd").getAsBoolean());
        assertEquals(40.4160, sent.getAsJsonObject("geo").get("lat").getAsDouble(), 1e-9);
        // There is one addPhoto request per photo added: the camera one and the gallery one.
        assertEquals(2, server.received("reports/api/v1/addPhoto").size());
        assertTrue(server.received("reports/api/v1/addPhoto").get(1).get("imageBytes").getAsInt() > 0);
        // After a successful send, the stored incidence identifiers must include "503".
        assertTrue(Preferences.getInstance().getIncidencesIdentifiers().contains("503"));
    }

    @Test
    public void refusesWhatItChecksBeforeSending() throws Exception {
        IncidenceActivity form = openForm();
        shadowOf(form).clickMenuItem(R.id.action_send);
        // With no type chosen yet, the type is the first check to refuse the send.
        dialog(R.string.incidences_fields_required_message_type);

        // A place out of the area, picked on the map.
        form.findViewById(R.id.buttonOpenMap).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals(IncidenceMapActivity.class.getName(), picker.getComponent().getClassName());
        // The map picker returns its place as CURRENT_LATITUDE and CURRENT_LONGITUDE extras. Here
        // 40.5, -3.7074 is refused as out of radius, while 40.4157, -3.7071 below is accepted.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("CURRENT_LATITUDE", 40.5).putExtra("CURRENT_LONGITUDE", -3.7074));
        chooseType(form, 1);
        shadowOf(form).clickMenuItem(R.id.action_send);
        dialog(R.string.incidence_out_of_radius);

        // Back in the area, contact data never agreed to: the consent dialog, and the refusal behind it.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("CURRENT_LATITUDE", 40.4157).putExtra("CURRENT_LONGITUDE", -3.7071));
        ((EditText) form.findViewById(R.id.editTextNotes)).setText("Farola apagada");
        ((EditText) form.findViewById(R.id.editTextEmail)).setText("marta@mail.example");
        shadowOf(form).clickMenuItem(R.id.action_send);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The refusal dialog is the last one shown, so the consent dialog is the one before it.
        AlertDialog rgpd = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("Protección de datos", shadowOf(rgpd).getTitle().toString());
        dialog(R.string.incidence_error_required_rgpd);
        rgpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the consent handler finish before the next send.
        shadowOf(getMainLooper()).idle();

        // Consent given; the name the owner requires is missing.
        shadowOf(form).clickMenuItem(R.id.action_send);
        shadowOf(getMainLooper()).idle();
        dialog(R.string.incidence_error_required_name);
        // The name check comes after consent, and nothing has reached create.
        assertTrue(server.received("reports/api/v1/create").isEmpty());
    }

    @Test
    public void retriesTheTypesAfterAFailedLoadAndSends() throws Exception {
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        Prefs.putString("PREFS_NAME", "Marta");
        Prefs.putString("PREFS_EMAIL", "marta@mail.example");
        Prefs.putBoolean("PREFS_RGPD", true);
        // A server that is started and stopped at once leaves a URL where every connection fails,
        // so the types load fails.
        StandInServer gone = StandInServer.start();
        Server.BASE_URL = gone.reportsUrl();
        gone.stop();
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        View retry = form.findViewById(R.id.buttonRetry);
        // The retry button appears only after the failed load reaches the main looper.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);

        // Points back at the live server before retrying, so the second load succeeds and the
        // button hides again.
        Server.BASE_URL = server.reportsUrl();
        retry.performClick();
        Spinner types = form.findViewById(R.id.spinnertype);
        waitFor(() -> types.getAdapter() != null);
        assertEquals(View.GONE, retry.getVisibility());

        // The form's own Core.init failed: Send goes ahead with the defaults loaded before it opened.
        form.findViewById(R.id.buttonOpenMap).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("CURRENT_LATITUDE", 40.4157).putExtra("CURRENT_LONGITUDE", -3.7071));
        ((EditText) form.findViewById(R.id.editTextNotes)).setText("Farola apagada");
        chooseType(form, 1);
        shadowOf(form).clickMenuItem(R.id.action_send);
        waitFor(() -> !form.mProgressDialog.isShowing());
        dialog(R.string.incidence_sent_message);
    }

    @Test
    public void anErrorPageForTheTypesOffersRetry() throws Exception {
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        // The "gone/" path answers with an error page instead of the types, and that also shows
        // retry.
        Server.BASE_URL = server.showcaseUrl() + "gone/";
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        waitFor(() -> form.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deletingThePhotoRechecksSend() throws Exception {
        IncidenceActivity form = openForm();
        form.findViewById(R.id.buttonOpenMap).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("CURRENT_LATITUDE", 40.4157).putExtra("CURRENT_LONGITUDE", -3.7071));
        // Only the gallery permission is needed, since item 1 picks from the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        View slot = form.findViewById(R.id.imageButton1);
        slot.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        chooseType(form, 1);

        // The only photo goes, no notes: nothing left to send.
        slot.performClick();
        // Tapping a filled slot asks to delete it, and the positive button removes the photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.action_send);
        dialog(R.string.incidences_fields_required_message);
        // With neither a photo nor notes, send is refused with the required-fields message and no
        // create is sent.
        assertTrue(server.received("reports/api/v1/create").isEmpty());
    }

    @Test
    public void aPlacePickedBeforeTheMapIsReadyIsMarkedOnIt() throws Exception {
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The system ends the form while the map picker is open, and restores it for the result.
        ActivityController<IncidenceActivity> ended = Robolectric.buildActivity(IncidenceActivity.class).setup();
        Bundle state = new Bundle();
        // Saving state through pause and stop and then destroying acts like the system ending the
        // activity.
        ended.pause().saveInstanceState(state).stop().destroy();
        ActivityController<IncidenceActivity> restored = Robolectric.buildActivity(IncidenceActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The map result arrives after the restore but before resume, while the map is not ready
        // yet.
        shadowOf(restored.get()).callOnActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("CURRENT_LATITUDE", 40.4157).putExtra("CURRENT_LONGITUDE", -3.7071));
        restored.resume();
        // The marker for the earlier result appears once the map is ready.
        assertEquals(40.4157, map(restored.get()).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void aFailedCreateIsAnError() throws Exception {
        initCore(Robolectric.buildActivity(Activity.class).setup().get(), "plaza-council");
        Prefs.putString("PREFS_NAME", "Marta");
        Prefs.putString("PREFS_EMAIL", "marta@mail.example");
        Prefs.putBoolean("PREFS_RGPD", true);
        IncidenceActivity form = openForm();
        form.findViewById(R.id.buttonOpenMap).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("CURRENT_LATITUDE", 40.4157).putExtra("CURRENT_LONGITUDE", -3.7071));
        ((EditText) form.findViewById(R.id.editTextNotes)).setText("Farola apagada");
        chooseType(form, 1);

        // An error page instead of the reply, then no reply at all.
        Server.BASE_URL = server.showcaseUrl() + "gone/";
        shadowOf(form).clickMenuItem(R.id.action_send);
        // The error page makes create fail, which ends in the error dialog.
        waitFor(() -> !form.mProgressDialog.isShowing());
        dialog(R.string.incidence_error_message);
        // With the server stopped, the second send gets no reply at all and also ends in the error
        // dialog.
        server.stop();
        shadowOf(form).clickMenuItem(R.id.action_send);
        waitFor(() -> !form.mProgressDialog.isShowing());
        dialog(R.string.incidence_error_message);
        // The form stays open after both failures, and no identifier is stored.
        assertFalse(form.isFinishing());
        assertTrue(Preferences.getInstance().getIncidencesIdentifiers().isEmpty());
    }
}
