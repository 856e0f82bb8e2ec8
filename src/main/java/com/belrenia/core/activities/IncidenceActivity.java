/*
 * Runs an incident-report form in which the user picks a type, attaches up to three photos, sets a
 * position and fills contact fields before sending. The position can come from the map's
 * my-location fix, from the map picker screen, or from a photo's EXIF GPS tags. The photo slots'
 * tags, mLatitude/mLongitude and mType are shared state; checkSendButton reads them after every
 * edit to keep mCanSendIncidence current. Sending and type loading are asynchronous calls on
 * Server. Their outcomes come back as local broadcasts, which the receivers below handle only
 * between onResume, where they are registered, and onPause, where they are removed. The map marker
 * is drawn only after the maps SDK reports it is initialized and getMapAsync has delivered the
 * map.
 */
package com.belrenia.core.activities;

import com.devspark.robototextview.inflater.RobotoInflater;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;

import com.devspark.robototextview.widget.RobotoEditText;
import com.devspark.robototextview.widget.RobotoTextView;
import com.belrenia.core.R;
import com.belrenia.core.model.Core;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.Types;
import com.belrenia.core.model.tools.Tools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;
import androidx.exifinterface.media.ExifInterface;

/**
 * The class is its own click listener for the three photo slots and its own maps SDK callback. The
 * map is therefore requested only after MapsInitializer.initialize, called in onResume, reports
 * back through onMapsSdkInitialized.
 */
@SuppressWarnings("deprecation")
public class IncidenceActivity extends AppCompatActivity implements View.OnClickListener, OnMapsSdkInitializedCallback {

    /**
     * Intent extra key for a preselected type. onCreate reads it with getSerializableExtra,
     * converts it with toString and parses the text as a JSON object.
     */
    public static final String TYPE = "TYPE";

    /**
     * The three photo slots in layout order. A slot's tag holds the photo URI string when it is
     * filled and null when it is empty. These tags are the only record of attached pictures:
     * checkSendButton reads them, and so does the send action when it builds the Incidence.
     */
    private final ArrayList<ImageButton> mButtons = new ArrayList<ImageButton>();
    /**
     * Activity result codes, matched in onActivityResult. They form a separate space from the
     * permission codes below, so SELECT_FILE and REQUEST_PERMISSION_LOCATION can share the value
     * 1.
     */
    private static final int SELECT_FILE = 1;
    private static final int SELECT_LOCATION = 2;
    private static final int REQUEST_CAMERA = 0;
    /**
     * Permission request codes, matched in onRequestPermissionsResult to resume the action that
     * needed the permission.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 2;
    private static final int REQUEST_PERMISSION_READ = 3;
    /**
     * Prefs keys for contact data and consent. Saved values prefill the form and decide
     * whether the consent dialog is shown again.
     */
    private static final String PREFS_EMAIL = "PREFS_EMAIL";
    private static final String PREFS_NAME = "PREFS_NAME";
    private static final String PREFS_PHONE = "PREFS_PHONE";
    private static final String PREFS_VAT = "PREFS_VAT";
    /**
     * Stores the consent choice, true for accepted and false for declined. showRgpdIfNeeded
     * removes it whenever the contact data differs from what was saved, so a missing key means no
     * choice exists for the current data.
     */
    private static final String PREFS_RGPD = "PREFS_RGPD";
    /**
     * Horizontal dialog scaled 0 to 100 that is shown during a send. The status receiver animates
     * its progress, and the result receivers close it.
     */
    ProgressDialog mProgressDialog;
    /**
     * Types as loaded from the Types singleton. List index i corresponds to spinner position i + 1
     * because position 0 is a blank entry. A null or empty list means the types still have to be
     * loaded.
     */
    private List<JsonObject> mTypes;
    private RobotoEditText mEditTextName;
    private RobotoEditText mEditTextVAT;
    private RobotoEditText mEditTextEmail;
    private RobotoEditText mEditTextPhone;
    private RobotoEditText mEditTextNotes;
    private RobotoEditText mEditTextAddress;
    private Spinner mSpinnerTypes;
    /**
     * Selected type, or null when none is selected. It is set from the launching intent or from
     * the spinner, and both checkSendButton and the send action require it.
     */
    private JsonObject mType;
    /**
     * Indeterminate, cancelable dialog shown while types load. The receivers for both load
     * outcomes close it.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Hidden after a successful type load and shown after a failed one. Tapping it calls
     * updateTypesList again.
     */
    private Button mRetryButton;
    /**
     * Recomputed by checkSendButton after every text, photo and type change.
     */
    private Boolean mCanSendIncidence = false;
    /**
     * Report position. When both values are 0.0 the form has no position yet: the send action
     * treats 0,0 as missing, and the map frames the default area instead.
     */
    private Double mLatitude = 0.0;
    private Double mLongitude = 0.0;
    private String mCurrentPhotoPath;
    private MapFragment mMapView;
    /**
     * Stays null until getMapAsync delivers the map. showMarker and enableLocationControls both
     * check it first.
     */
    private GoogleMap mMap;
    private ProgressBar mProgressMap;
    private Button mButtonOpenMap;
    private Defaults mDefaults;
    /**
     * Coordinates of the last photo that raised the use-photo-location prompt. They are kept so
     * that a later photo at the same spot does not ask again.
     */
    private Double mLastPhotoLatitude = 0.0;
    private Double mLastPhotoLongitude = 0.0;

    /**
     * On SERVER_DID_LOAD_TYPES, rebuilds mTypes and the spinner adapter from the Types singleton.
     * It then closes the loading dialog, hides the retry button and reapplies any selected type.
     */
    private final BroadcastReceiver mTypesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTypes = new ArrayList<JsonObject>();
            List<CharSequence> labels = new ArrayList<>();
            Types types = Types.getInstance();
            // A blank first label makes spinner position 0 mean "no type". Every real type
            // therefore sits one position after its list index.
            labels.add("");
            for (int i = 0; i < types.count(); i++) {
                mTypes.add(types.get(i));
                labels.add(types.get(i).get("name").getAsString());
            }
            mSpinnerTypes.setAdapter(new ArrayAdapter<CharSequence>(IncidenceActivity.this, android.R.layout.simple_spinner_dropdown_item, labels));

            mLoadingDialog.dismiss();
            mRetryButton.setVisibility(View.GONE);

            // Reselects a type already chosen, for example one passed in the intent. indexOf uses
            // Gson JsonObject equality, so a type at index 2 selects position 3. If the type is
            // absent, indexOf gives -1 and position 0, the blank entry, is selected.
            if (mType != null) {
                mSpinnerTypes.setSelection(mTypes.indexOf(mType) + 1);
            }
        }
    };

    /**
     * On SERVER_LOAD_TYPES_ERROR, closes the loading dialog and shows the retry button, leaving
     * the spinner as it was.
     */
    private final BroadcastReceiver mTypesErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingDialog.dismiss();
            mRetryButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * On SERVER_DID_SEND_INCIDENCE, the report has been accepted. The OK button closes the
     * activity, so the filled form does not stay on screen.
     */
    private final BroadcastReceiver mIncidenceSentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            builder.setTitle(R.string.incidence_sent);
            builder.setMessage(R.string.incidence_sent_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                IncidenceActivity.this.finish();
            });
            builder.show();
        }
    };

    /**
     * Generic send failure. The form stays open with all its data, so the user can press send
     * again.
     */
    private final BroadcastReceiver mIncidenceErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_error_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    };

    /**
     * Invalid-email result. The send action broadcasts the same action when a typed email lacks an
     * @.
     */
    private final BroadcastReceiver mIncidenceErrorInvalidEmailReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_error_invalid_email);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    };

    /**
     * Invalid-VAT result. The send action itself checks only whether VAT is empty and never
     * broadcasts this action, so it arrives only from another sender.
     */
    private final BroadcastReceiver mIncidenceErrorInvalidVATReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_error_invalid_vat);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    };

    /**
     * The position lies outside the allowed area. The form stays open so the user can move the
     * point.
     */
    private final BroadcastReceiver mIncidenceErrorOutOfBounds = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_out_of_radius);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    };

    /**
     * A single receiver registered in onResume for eight actions, and the action name selects the
     * message. The send action's own field checks also broadcast these actions. An action that
     * matches no case leaves a dialog with only a title.
     */
    private final BroadcastReceiver mIncidenceErrorRequiredFieldReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL":
                        builder.setMessage(R.string.incidence_error_required_email);
                        break;
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE":
                        builder.setMessage(R.string.incidence_error_required_phone);
                        break;
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT":
                        builder.setMessage(R.string.incidence_error_required_vat);
                        break;
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME":
                        builder.setMessage(R.string.incidence_error_required_name);
                        break;
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS":
                        builder.setMessage(R.string.incidence_error_required_address);
                        break;
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES":
                        builder.setMessage(R.string.incidence_error_required_notes);
                        break;
                    // Both consent actions share a single message.
                    case "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD":
                    case "SERVER_SEND_INCIDENCE_MISSING_RGPD":
                        builder.setMessage(R.string.incidence_error_required_rgpd);
                        break;
                }
            }
            builder.setTitle(R.string.incidence_error);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    };

    /**
     * Photo-upload failure. The dialog reports the incidence as notified and closes the activity
     * the same way a success does.
     */
    private final BroadcastReceiver mIncidenceErrorPhotoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceActivity.this);
            builder.setTitle(R.string.incidence_notified);
            builder.setMessage(R.string.incidence_notified_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                IncidenceActivity.this.finish();
            });
            builder.show();
        }
    };

    /**
     * Receives send progress as a percentage on the 0 to 100 scale set by setMax.
     */
    private final BroadcastReceiver mIncidenceStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0.
            int value = intent.getIntExtra("status", 0);

            // Check if dialog is active
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // Animate progress
                ObjectAnimator animation = ObjectAnimator.ofInt(mProgressDialog, "progress", mProgressDialog.getProgress(), value);
                // Animates from the value currently shown to the new value over five seconds,
                // easing out, so that large jumps look gradual.
                animation.setDuration(5000);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            }
        }
    };

    /**
     * True only when the camera permission is granted at runtime.
     */
    private boolean checkCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 13 (TIRAMISU), images are covered by READ_MEDIA_IMAGES instead of
     * READ_EXTERNAL_STORAGE, so the SDK level decides which permission is checked. onClick
     * requests the same one.
     */
    private boolean checkGalleryPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either precision is accepted, although onCreate asks only for fine location.
     */
    private boolean checkLocationPermission() {
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reads the GPS EXIF tags of a just-added photo and offers to use them as the report position.
     * A file URI opens by its path, and any other URI is resolved through getRealPathFromURI. Any
     * exception is swallowed, whether from an unresolvable path, an unreadable file or a malformed
     * tag, so a photo without usable EXIF simply skips the prompt.
     */
    private void checkPhotoLocation(String photo) {
        double latitude = 0;
        double longitude = 0;
        try {
            Uri photoUri = Uri.parse(photo);
            ExifInterface reader = new ExifInterface("file".equals(photoUri.getScheme()) ? photoUri.getPath() : getRealPathFromURI(this, photoUri));

            String attrLATITUDE = reader.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String attrLONGITUDE = reader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String attrLATITUDE_REF = reader.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String attrLONGITUDE_REF = reader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

            // All four tags must be present. Otherwise both values stay 0, and the check below
            // ignores the photo.
            if ((attrLATITUDE != null) && (attrLATITUDE_REF != null) && (attrLONGITUDE != null) && (attrLONGITUDE_REF != null)) {

                // A reference other than N or E negates the value. For example, 33/1,52/1,0/1 with
                // reference S gives about -33.8667.
                if (attrLATITUDE_REF.equals("N")) {
                    latitude = convertToDegree(attrLATITUDE);
                } else {
                    latitude = 0 - convertToDegree(attrLATITUDE);
                }

                if (attrLONGITUDE_REF.equals("E")) {
                    longitude = convertToDegree(attrLONGITUDE);
                } else {
                    longitude = 0 - convertToDegree(attrLONGITUDE);
                }
            }

            // Prompts only when both coordinates are nonzero and both differ from the previous
            // photo's. A photo sharing either coordinate with the last one, or lying exactly on
            // the equator or the prime meridian, does not prompt. The last-photo values are stored
            // before the dialog, so declining also suppresses a repeat prompt for the same spot.
            if ((latitude != 0) && (longitude != 0) && (!mLastPhotoLatitude.equals(latitude)) && (!mLastPhotoLongitude.equals(longitude))) {
                mLastPhotoLatitude = latitude;
                mLastPhotoLongitude = longitude;

                // If has photo geolocation ask for updating latitude / longitude
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Accepting copies the photo position into the report position and redraws the
                // marker. Declining leaves the position unchanged.
                builder.setMessage(R.string.incidence_geolocation_detected).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    mLatitude = mLastPhotoLatitude;
                    mLongitude = mLastPhotoLongitude;
                    showMarker();
                }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                });
                builder.show();
            }

        } catch (Exception ex) {
            // Do Nothing
        }
    }

    /**
     * Sending is allowed when a type is chosen and at least one photo slot is filled or the notes
     * are non-empty. With a type and notes "x" but no photos the result is true; with photos but
     * no type it is false. Contact fields play no part here and are checked only when send is
     * pressed.
     */
    private void checkSendButton() {
        mCanSendIncidence = false;

        for (ImageButton btn : mButtons) {
            if (btn.getTag() != null) {
                mCanSendIncidence = true;
                break;
            }
        }

        if (!mCanSendIncidence) {
            mCanSendIncidence = !mEditTextNotes.getText().toString().isEmpty();
        }

        if (mCanSendIncidence) {
            mCanSendIncidence = mType != null;
        }

    }

    /**
     * Converts an EXIF rational triple "D/d,M/m,S/s" to decimal degrees. For example,
     * 40/1,26/1,4650/100 gives 40 + 26/60 + 46.5/3600 ≈ 40.4463. A missing part or slash throws,
     * which checkPhotoLocation catches. A zero denominator produces Infinity or NaN rather than an
     * exception.
     */
    private Double convertToDegree(String stringDMS) {
        Double result;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double d0 = Double.valueOf(stringD[0]);
        Double d1 = Double.valueOf(stringD[1]);
        Double D = d0 / d1;

        String[] stringM = DMS[1].split("/", 2);
        Double m0 = Double.valueOf(stringM[0]);
        Double m1 = Double.valueOf(stringM[1]);
        Double M = m0 / m1;

        String[] stringS = DMS[2].split("/", 2);
        Double s0 = Double.valueOf(stringS[0]);
        Double s1 = Double.valueOf(stringS[1]);
        Double S = s0 / s1;

        result = D + (M / 60) + (S / 3600);

        return result;
    }

    /**
     * Creates an empty JPEG in the public Pictures folder for the camera to write into. The file
     * name is JPEG_, a yyyyMMdd_HHmmss timestamp, an underscore and a unique suffix added by
     * createTempFile.
     */
    private File createImageFile() throws IOException {

        // Getting current date and time
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = simpleDateFormat.format(new Date());

        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mCurrentPhotoPath = "file://" + image.getAbsolutePath();

        return image;
    }

    /**
     * Turns on the my-location layer and hides the built-in location button and zoom controls. It
     * is called both when the map becomes ready and when location permission is granted, because
     * either can happen second.
     */
    private void enableLocationControls() {
        if (checkLocationPermission() && (mMap != null)) {
            if (checkLocationPermission()) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
            }
        }
    }

    /**
     * Launches the camera with a content URI for a newly created file. If the file cannot be
     * created, an error dialog is shown and the camera is not started.
     */
    private void getCameraPhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;

        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.incidence_photo_error).setMessage(R.string.incidence_photo_error_message).setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
        }

        if (photoFile != null) {
            // The authority is the package name followed by .FileProvider. It must match a
            // declared FileProvider, or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".FileProvider", photoFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        }
    }

    private void getGalleryPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            if (!getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                startActivityForResult(intent, SELECT_FILE);

                return;
            }

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_FILE);
        } catch (android.content.ActivityNotFoundException ex) {

            Toast.makeText(this, getString(R.string.action_pick_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves contact fields for prefill and consent comparison. Blank values do not overwrite
     * stored ones, so clearing a field keeps the old saved value. The consent flag is always
     * written.
     */
    private void saveUserData(String email, String name, String phone, String vat, Boolean rgpd) {
        if (!email.isEmpty()) {
            Prefs.putString(PREFS_EMAIL, email);
        }

        if (!name.isEmpty()) {
            Prefs.putString(PREFS_NAME, name);
        }

        if (!phone.isEmpty()) {
            Prefs.putString(PREFS_PHONE, phone);
        }

        if (!vat.isEmpty()) {
            Prefs.putString(PREFS_VAT, vat);
        }

        Prefs.putBoolean(PREFS_RGPD, rgpd);
    }

    /**
     * Marks the position as set by turning the open-map button into a transparent overlay and
     * hiding the map spinner, then draws the marker.
     */
    private void showMarker() {
        mButtonOpenMap.setAlpha(1.0f);
        mButtonOpenMap.setBackgroundColor(Color.TRANSPARENT);
        mButtonOpenMap.setText("");

        mProgressMap.setVisibility(View.GONE);

        // Without a map yet, the marker is drawn once the map is ready.
        if (mMap == null) {
            return;
        }

        // Clearing first leaves exactly one marker, at the current position, which the camera then
        // centres on at zoom 17.
        mMap.clear();

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(mLatitude, mLongitude));

        mMap.addMarker(options);

        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mLatitude, mLongitude)).zoom(17).build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Consent is tied to the exact contact data it was given for. The dialog appears when consent
     * is enabled and either no choice is stored or consent is required but was declined.
     * builder.show does not block: this method returns at once, and the choice is saved only when
     * a button is pressed.
     */
    private void showRgpdIfNeeded(String email, String name, String phone, String vat) {

        // Missing keys compare as empty strings. For example, stored email a@b with c@d typed
        // makes needRgpd true, so the stored consent is dropped and the dialog is shown again.
        Boolean needRgpd = !((email.equals(Prefs.getString(PREFS_EMAIL, ""))) && (name.equals(Prefs.getString(PREFS_NAME, ""))) && (phone.equals(Prefs.getString(PREFS_PHONE, ""))) && (vat.equals(Prefs.getString(PREFS_VAT, ""))));

        if (needRgpd) {
            Prefs.remove(PREFS_RGPD);
        }

        if (mDefaults.hasRGPD()) {
            if ((!Prefs.contains(PREFS_RGPD)) || ((mDefaults.rgpdRequired()) && (!Prefs.getBoolean(PREFS_RGPD, false)))) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mDefaults.rgpdTitle());
                builder.setMessage(mDefaults.rgpdMessage());

                builder.setPositiveButton(mDefaults.rgpdButtonAccept(), (dialog, which) -> {
                    dialog.dismiss();
                    // Accepting saves the current contact data together with consent true. The
                    // next comparison therefore matches, and no dialog appears until the data
                    // changes.
                    saveUserData(email, name, phone, vat, true);
                });

                builder.setNegativeButton(mDefaults.rgpdButtonDecline(), (dialog, which) -> {
                    dialog.dismiss();
                    saveUserData(email, name, phone, vat, false);
                });

                if (!mDefaults.rgpdLink().isEmpty()) {
                    // The neutral button opens the configured link in a viewer. It is added only
                    // when the link is non-empty.
                    builder.setNeutralButton(R.string.rgpd_link, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mDefaults.rgpdLink()))));
                }

                builder.show();
            }
        }
    }

    /**
     * Only checks whether a usable location provider is enabled; the fix itself arrives through
     * the map's my-location listener. With an enabled provider other than passive, it shows the
     * map spinner. Otherwise it explains that location services are off and turns the map button
     * into a visible prompt to locate manually.
     */
    private void updateLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers, so null means every matching
        // provider is switched off.
        String bestProvider = locationManager.getBestProvider(criteria, true);

        if ((bestProvider != null) && (!bestProvider.equals(LocationManager.PASSIVE_PROVIDER))) {
            mProgressMap.setVisibility(View.VISIBLE);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.incidence_location_services).setMessage(R.string.incidence_location_services_message).setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();

            mButtonOpenMap.setText(R.string.incidence_locate_manually);
            mButtonOpenMap.setBackgroundColor(Color.WHITE);
            mButtonOpenMap.setAlpha(0.8f);
        }
    }

    /**
     * Requests types only when none are held. The result arrives as SERVER_DID_LOAD_TYPES or
     * SERVER_LOAD_TYPES_ERROR at the receivers above, which close the loading dialog. It is called
     * from onResume, from spinner taps and from the retry button.
     */
    private void updateTypesList() {
        if ((mTypes == null) || (mTypes.isEmpty())) {
            mLoadingDialog.show();

            Server.getInstance().getTypesAsync();
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column so that ExifInterface
     * can open the file.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {

        // Reads the first row's DATA column. A null cursor, a missing column or an empty result
        // throws; the only caller shown here catches every exception.
        Cursor cursor = null;
        try {

            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            // The finally block closes the cursor on both the return path and the throw path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);

        // Continues for RESULT_OK, and also for RESULT_CANCELED when an intent came back. Any
        // other result code, or a cancel with no intent, stops here.
        if ((resultCode != RESULT_OK) && ((resultCode != RESULT_CANCELED) || (result == null))) {
            return;
        }

        String photo = null;

        if (requestCode == REQUEST_CAMERA) {
            // For a camera capture the photo is the file prepared before launch, not anything in
            // the result intent.
            photo = mCurrentPhotoPath;
        } else if (requestCode == SELECT_FILE) {
            Uri photoUri = result.getData();

            if (photoUri != null) {
                photo = photoUri.toString();
            }
        }

        if (((requestCode == REQUEST_CAMERA) || (requestCode == SELECT_FILE)) && (photo != null)) {
            // The EXIF prompt runs before the photo is placed in a slot, so the dialog appears
            // while the slot is being filled.
            checkPhotoLocation(photo);

            Boolean photoInserted = false;

            // Puts the photo in the first empty slot and then reveals the next empty one, so the
            // screen shows the filled slots plus one add button. Once the third slot is filled, no
            // empty slot remains to reveal, which caps the photos at three.
            for (ImageButton btn : mButtons) {
                if (btn.getTag() == null) {
                    if (photoInserted) {
                        btn.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        btn.setTag(photo);
                        ImageLoader.getInstance().displayImage(photo, btn);
                        photoInserted = true;
                    }
                }
            }
        }

        if (requestCode == SELECT_LOCATION) {
            // The current values are the defaults, so a result without coordinates leaves the
            // position unchanged.
            mLatitude = result.getDoubleExtra("CURRENT_LATITUDE", mLatitude);
            mLongitude = result.getDoubleExtra("CURRENT_LONGITUDE", mLongitude);

            showMarker();
        }

        // Runs after every result because a photo may have been added, which can enable sending.
        checkSendButton();
    }

    /**
     * A tap on an empty slot (null tag) offers camera or gallery. A tap on a filled slot offers to
     * delete its photo.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            final CharSequence[] items ={getString(R.string.incidence_photo_take), getString(R.string.incidence_photo_gallery)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.incidence_add_photo);
            builder.setItems(items, (dialog, index) -> {
                if (items[index].equals(IncidenceActivity.this.getString(R.string.incidence_photo_take))) {
                    // When the permission is missing, it is requested here, and
                    // onRequestPermissionsResult starts the camera or gallery once it is granted.
                    if (IncidenceActivity.this.checkCameraPermission()) {
                        IncidenceActivity.this.getCameraPhoto();
                    } else if (!IncidenceActivity.this.checkCameraPermission()) {
                        IncidenceActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
                    }
                } else if (items[index].equals(IncidenceActivity.this.getString(R.string.incidence_photo_gallery))) {
                    if (IncidenceActivity.this.checkGalleryPermission()) {
                        IncidenceActivity.this.getGalleryPhoto();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION_READ);
                    }
                } else if (items[index].equals(getString(android.R.string.cancel))) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Empties the tapped slot and restores the add image, then hides every empty slot
            // except the first. For example, with slots [A, B, add] and A deleted, the result is
            // [add, B, hidden].
            builder.setMessage(R.string.incidence_delete_photo).setPositiveButton(R.string.incidence_delete_photo_message, (dialog, which) -> {
                view.setTag(null);
                ((ImageButton) view).setImageResource(R.drawable.add_photo_button_drawable);
                Boolean lastButtonSet = false;

                for (ImageButton btn : mButtons) {
                    if (btn.getTag() == null) {
                        // Hide every button without a photo
                        btn.setVisibility(View.GONE);

                        // Mark the first nonphoto button as visible
                        if (!lastButtonSet) {
                            btn.setVisibility(View.VISIBLE);
                            lastButtonSet = true;
                        }
                    }
                }

                // Removing a photo may leave nothing to send, so the flag is recomputed.
                checkSendButton();
            }).setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Attached before super.onCreate so that the layout inflated below goes through the Roboto
        // inflater.
        RobotoInflater.attach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidence);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Theme.configureActivity(this, toolbar);

        RobotoTextView typeTitle = findViewById(R.id.typeTitle);
        // Section titles and placeholder icons take the main color from the server config.
        typeTitle.setTextColor(Server.getInstance().getConfig().getMainColor());

        RobotoTextView mapTitle = findViewById(R.id.mapTitle);
        mapTitle.setTextColor(Server.getInstance().getConfig().getMainColor());

        RobotoTextView detailsTitle = findViewById(R.id.detailsTitle);
        detailsTitle.setTextColor(Server.getInstance().getConfig().getMainColor());

        RobotoTextView optionalTitle = findViewById(R.id.optionalTitle);
        optionalTitle.setTextColor(Server.getInstance().getConfig().getMainColor());

        ImageView noMapView = findViewById(R.id.imageViewNoMap);
        noMapView.setColorFilter(Server.getInstance().getConfig().getMainColor());

        ImageView noPhotoView = findViewById(R.id.imageViewNoPhoto);
        noPhotoView.setColorFilter(Server.getInstance().getConfig().getMainColor());

        // The field setup runs only once Core.init reports success. Until then mDefaults holds the
        // defaults an earlier Core.init loaded (GiLauncher opens this form only after one).
        mDefaults = Preferences.getInstance().getDefaults();
        // Applies per-field settings when the defaults are available. An optional field keeps only
        // its left compound drawable, losing the top, right and bottom ones. A field marked not
        // visible is removed from the layout.
        Core.init(this, null, (error, success) -> {
            if (success) {
                mDefaults = Preferences.getInstance().getDefaults();

                if (!mDefaults.requireNameField()) {
                    mEditTextName.setCompoundDrawables(mEditTextName.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.requireAddressField()) {
                    mEditTextAddress.setCompoundDrawables(mEditTextAddress.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.requirePhoneField()) {
                    mEditTextPhone.setCompoundDrawables(mEditTextPhone.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.requireVATField()) {
                    mEditTextVAT.setCompoundDrawables(mEditTextVAT.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.requireEmailField()) {
                    mEditTextEmail.setCompoundDrawables(mEditTextEmail.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.requireAddressField()) {
                    mEditTextAddress.setCompoundDrawables(mEditTextAddress.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.requireCommentsField()) {
                    mEditTextNotes.setCompoundDrawables(mEditTextNotes.getCompoundDrawables()[0], null, null, null);
                }

                if (!mDefaults.visibleNameField()) {
                    mEditTextName.setVisibility(View.GONE);
                }

                if (!mDefaults.visibleAddressField()) {
                    mEditTextAddress.setVisibility(View.GONE);
                }

                if (!mDefaults.visiblePhoneField()) {
                    mEditTextPhone.setVisibility(View.GONE);
                }

                if (!mDefaults.visibleVATField()) {
                    mEditTextVAT.setVisibility(View.GONE);
                }

                if (!mDefaults.visibleEmailField()) {
                    mEditTextEmail.setVisibility(View.GONE);
                }

                if (!mDefaults.visibleCommentsField()) {
                    mEditTextNotes.setVisibility(View.GONE);
                }
            }
        });

        if (getIntent().getSerializableExtra(TYPE) != null) {
            // The extra is turned into a string and reparsed, so mType is a fresh JsonObject. It
            // is matched to the loaded list by equality in the types receiver.
            mType = (new JsonParser()).parse(getIntent().getSerializableExtra(TYPE).toString()).getAsJsonObject();
        }

        mSpinnerTypes = findViewById(R.id.spinnertype);
        mSpinnerTypes.setPrompt(getText(R.string.layout_incidence_type));
        // Position 0 clears the type. Any other position maps to list index position - 1 and
        // recomputes the send state.
        mSpinnerTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mType = null;
                    return;
                }

                mType = mTypes.get(position - 1);
                checkSendButton();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Tapping the spinner while no types are held triggers a load. Returning false lets the
        // spinner open as usual.
        mSpinnerTypes.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if ((mTypes == null) || (mTypes.isEmpty())) {
                    updateTypesList();
                }
            }

            return false;
        });

        mEditTextName = findViewById(R.id.editTextName);
        mEditTextVAT = findViewById(R.id.editTextVAT);
        mEditTextEmail = findViewById(R.id.editTextEmail);
        mEditTextPhone = findViewById(R.id.editTextPhone);
        mEditTextNotes = findViewById(R.id.editTextNotes);
        mEditTextAddress = findViewById(R.id.editTextAddress);

        // One watcher covers all six fields and recomputes the send state on each change, although
        // only the notes text affects the result.
        TextWatcher sendStateWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkSendButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mEditTextName.addTextChangedListener(sendStateWatcher);
        mEditTextEmail.addTextChangedListener(sendStateWatcher);
        mEditTextPhone.addTextChangedListener(sendStateWatcher);
        mEditTextVAT.addTextChangedListener(sendStateWatcher);
        mEditTextAddress.addTextChangedListener(sendStateWatcher);
        mEditTextNotes.addTextChangedListener(sendStateWatcher);

        // Order matters: slots fill from first to last, and the first one starts as the add
        // button.
        mButtons.add((ImageButton) findViewById(R.id.imageButton1));
        mButtons.add((ImageButton) findViewById(R.id.imageButton2));
        mButtons.add((ImageButton) findViewById(R.id.imageButton3));

        mRetryButton = findViewById(R.id.buttonRetry);
        mRetryButton.setOnClickListener(view -> updateTypesList());

        // Every slot starts empty and hidden; the line after the loop shows only the first.
        for (ImageButton btn : mButtons) {
            btn.setOnClickListener(this);
            btn.setVisibility(View.GONE);
            btn.setTag(null);
        }

        mButtons.get(0).setVisibility(View.VISIBLE);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.incidence_sending);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the send dialog stays up until a result receiver closes it.
        mProgressDialog.setCancelable(false);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCancelable(true);

        mMapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mProgressMap = findViewById(R.id.progressBarMap);
        mButtonOpenMap = findViewById(R.id.buttonOpenMap);

        // Asks for fine location only. When it is granted, onRequestPermissionsResult calls
        // updateLocation and enableLocationControls.
        if (!checkLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {
            updateLocation();
        }

        // Prefills from saved contact data, with empty text when nothing is saved. Each setText
        // fires the watcher attached above.
        mEditTextEmail.setText(Prefs.getString(PREFS_EMAIL, ""));
        mEditTextName.setText(Prefs.getString(PREFS_NAME, ""));
        mEditTextVAT.setText(Prefs.getString(PREFS_VAT, ""));
        mEditTextPhone.setText(Prefs.getString(PREFS_PHONE, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.incidence, menu);
        return true;
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // onResume initializes the SDK on every resume, so this callback can run repeatedly. Once
        // mMap is set, no further map request is made.
        if (mMap == null) {
            mMapView.getMapAsync(googleMap -> {
                mMap = googleMap;

                enableLocationControls();

                // Takes the first fix while mLatitude is still 0.0. After that, the GPS no longer
                // moves a position that was set by GPS, by the picker or by a photo.
                mMap.setOnMyLocationChangeListener(location -> {
                    if (mLatitude == 0.0) {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();

                        showMarker();

                        mProgressMap.setVisibility(View.GONE);
                    }
                });

                // With no position yet, frames the default area from the defaults at zoom 12,
                // which is wider than the marker zoom of 17.
                if ((mLatitude == 0.0) && (mLongitude == 0.0) && (mDefaults != null)) {
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(mDefaults.getLocationLatitude(), mDefaults.getLocationLongitude())).zoom(12).build()));
                }

                // A position set before the map was ready gets its marker now.
                if ((mLatitude != 0.0) || (mLongitude != 0.0)) {
                    showMarker();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The send action runs its checks in order: type chosen, position accepted by the radius
        // check, position or address present, photo or notes present, consent, then required
        // fields. It stops at the first failing step, and it always returns true for this item.
        if (id == R.id.action_send) {
            if (mType == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.incidence_fields_required);
                builder.setMessage(R.string.incidences_fields_required_message_type);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    mSpinnerTypes.performClick();
                });
                builder.show();
                return true;
            }

            // Tools.checkRadiusLocation decides whether the point is acceptable. On false this
            // method stops without a message of its own.
            if (!Tools.checkRadiusLocation(mLatitude, mLongitude, this)) {
                return true;
            }

            // A position is required unless an address has been typed; 0,0 counts as no position.
            if ((mLatitude == 0) && (mLongitude == 0) && (mEditTextAddress.getText().toString().isEmpty())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.incidence_fields_required);
                builder.setMessage(R.string.incidences_fields_required_message_address);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.show();
                return true;
            }

            if (mCanSendIncidence) {
                String email = mEditTextEmail.getText().toString().trim();
                String name = mEditTextName.getText().toString().trim();
                String phone = mEditTextPhone.getText().toString().trim();
                String vat = mEditTextVAT.getText().toString().trim();
                String address = mEditTextAddress.getText().toString().trim();
                String comments = mEditTextNotes.getText().toString().trim();

                // This may show the consent dialog without waiting for it. The check below reads
                // the stored choice as it stands now, so when consent is required and not yet
                // given, the error dialog also appears and send must be pressed again after
                // accepting.
                showRgpdIfNeeded(email, name, phone, vat);

                // Check required fields
                if ((mDefaults.rgpdRequired()) && (!Prefs.getBoolean(PREFS_RGPD, false))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.incidence_fields_required);
                    builder.setMessage(R.string.incidence_error_required_rgpd);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.show();
                } else {
                    Boolean canSend = true;
                    ArrayList<String> pictures = new ArrayList<>();

                    // Collects the photo URIs from the slot tags in slot order; empty slots are
                    // skipped.
                    for (ImageButton btn : mButtons) {
                        if (btn.getTag() != null) {
                            pictures.add((String) btn.getTag());
                        }
                    }

                    // A missing required field broadcasts the same action a server-side failure
                    // would, so the required-field receiver shows its dialog. Every check runs, so
                    // several dialogs can stack, and any failure clears canSend.
                    if ((mDefaults.requireNameField()) && (name.isEmpty())) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    if ((mDefaults.requireEmailField()) && (email.isEmpty())) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    if ((mDefaults.requirePhoneField()) && (phone.isEmpty())) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    if ((mDefaults.requireVATField()) && (vat.isEmpty())) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    if ((mDefaults.requireAddressField()) && (address.isEmpty())) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    if ((mDefaults.requireCommentsField()) && (comments.isEmpty())) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    // The only email format rule here is that a non-empty email must contain @. An
                    // empty email reaches this point and passes unless the field is required.
                    if ((!email.isEmpty()) && (!email.contains("@"))) {
                        Intent broadcastIntent = new Intent("SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        canSend = false;
                    }

                    if (canSend) {
                        // The consent flag is read at this moment. That is the stored choice, not
                        // one from a consent dialog still open.
                        Incidence incidence = new Incidence(mType, mLatitude, mLongitude, name, email, phone, vat, Prefs.getBoolean(PREFS_RGPD, false), comments, address, pictures);

                        // The dialog is shown before the async call so that status broadcasts find
                        // it visible and animate it.
                        mProgressDialog.show();
                        Server.getInstance().createIncidenceAsync(incidence);
                    }
                }
            } else {
                // The type was already checked, so this branch means there is neither a photo nor
                // any notes.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.incidence_fields_required);
                builder.setMessage(R.string.incidences_fields_required_message);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.show();
            }
            return true;
        } else {
            if (id == android.R.id.home) {
                // Up navigation goes to the parent activity within the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes all ten receivers, so results broadcast while the activity is paused, for example
     * while the camera or the map picker is open, are not delivered to it.
     */
    @Override
    public void onPause() {

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceSentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceErrorInvalidEmailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceErrorInvalidVATReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceErrorOutOfBounds);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceErrorRequiredFieldReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceErrorPhotoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncidenceStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTypesUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTypesErrorReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted location request does anything; a denial leaves the map without a
        // location layer and shows no message.
        if ((requestCode == REQUEST_PERMISSION_LOCATION) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            updateLocation();
            enableLocationControls();
        } else if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // A granted camera permission continues straight into the capture that triggered the
            // request; a denial explains why photos cannot be taken.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                getCameraPhoto();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.incidence_camera_permission).setMessage(R.string.incidence_camera_permission_message).setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

        } else if (requestCode == REQUEST_PERMISSION_READ) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                getGalleryPhoto();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.incidence_gallery_permission).setMessage(R.string.incidence_gallery_permission_message).setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }
        }
    }

    /**
     * Receivers are registered before updateTypesList runs, so a quick load result is not missed.
     * onPause is the matching place that removes them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceSentReceiver, new IntentFilter(
                "SERVER_DID_SEND_INCIDENCE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorReceiver, new IntentFilter(
                "SERVER_SEND_INCIDENCE_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorInvalidEmailReceiver, new IntentFilter(
                "SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorInvalidVATReceiver, new IntentFilter(
                "SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT"));

        // The same receiver is registered under eight filters. One unregisterReceiver call in
        // onPause removes all of its registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_MISSING_RGPD"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorRequiredFieldReceiver,
                new IntentFilter("SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorPhotoReceiver, new IntentFilter(
                "SERVER_SEND_INCIDENCE_PHOTO_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceStatusReceiver, new IntentFilter(
                "SERVER_SENDING_INCIDENCE_STATUS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTypesUpdateReceiver, new IntentFilter("SERVER_DID_LOAD_TYPES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTypesErrorReceiver, new IntentFilter("SERVER_LOAD_TYPES_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mIncidenceErrorOutOfBounds, new IntentFilter(
                "SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS"));

        updateTypesList();

        // Asks for the latest renderer; the SDK then calls onMapsSdkInitialized, which requests
        // the map.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    /**
     * Opens the map picker with the current position under the same extra names that
     * onActivityResult reads back for SELECT_LOCATION.
     */
    public void openMap(View view) {
        Intent intent = new Intent(IncidenceActivity.this, IncidenceMapActivity.class);
        intent.putExtra("CURRENT_LATITUDE", mLatitude);
        intent.putExtra("CURRENT_LONGITUDE", mLongitude);
        startActivityForResult(intent, SELECT_LOCATION);
    }
}
