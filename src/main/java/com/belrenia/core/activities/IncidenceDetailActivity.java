/*
 * Displays one incidence chosen by an int intent extra: its header, user details, up to three
 * photo thumbnails, public notes, a reply form when the incidence allows replies, and a map.
 * onCreate passes this activity to MapsInitializer, whose callback finds the map fragment and
 * calls initializeMap; onResume calls initializeMap as well. Sending a reply registers three local
 * broadcast receivers, and whichever of them fires first unregisters all three, hides the progress
 * dialog and updates the form.
 */
package com.belrenia.core.activities;

import com.devspark.robototextview.inflater.RobotoInflater;
import com.nostra13.universalimageloader.core.ImageLoader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.PublicNote;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Implements OnMapsSdkInitializedCallback so it can be passed directly to
 * MapsInitializer.initialize.
 */
public class IncidenceDetailActivity extends AppCompatActivity implements OnMapsSdkInitializedCallback {

    /**
     * Intent extra key holding the int passed to Incidences.get; when the extra is absent, 0 is
     * used.
     */
    public static final String INCIDENCE = "INCIDENCE";

    /**
     * Assigned once in onCreate and read by every later step, including the map and reply
     * callbacks.
     */
    Incidence mIncidence;
    /**
     * Stays null until the getMapAsync callback delivers the map, and initializeMap only requests
     * one while it is null.
     */
    private GoogleMap mMap;
    private MapFragment mMapView;
    private View mLayoutReply;
    ScrollView mScrollView;
    EditText mEditTextReply;
    private RobotoButton mButtonReply;
    /**
     * Root of the activity layout, used as the parent when inflating note rows so their layout
     * params resolve.
     */
    private ViewGroup mParentViewGroup;
    private LinearLayout mLinearLayoutPublicNotes;
    /**
     * Shown by reply() and hidden by whichever reply receiver fires.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the inflater hook is in place before
        // any view is inflated.
        RobotoInflater.attach(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidence);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Theme.configureActivity(this, toolbar);

        // First child of the content frame, which is the root view inflated from
        // activity_incidence.
        mParentViewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mScrollView = findViewById(R.id.scrollView);

        // Any failure while looking up the incidence ends the activity before any view code reads
        // mIncidence.
        try {
            mIncidence = Incidences.getInstance().get(getIntent().getIntExtra(INCIDENCE, 0));
        } catch (Exception e) {
            finish();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.incidence_reply_sending);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cannot be cancelled by the user, so it stays up until one of the reply receivers hides
        // it.
        mProgressDialog.setCancelable(false);

        findViewById(R.id.optionalLayout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textViewType)).setText(mIncidence.getTypeName());

        TextView textViewName = findViewById(R.id.textViewName);
        TextView textViewEmail = findViewById(R.id.textViewEmail);
        TextView textViewPhone = findViewById(R.id.textViewPhone);
        TextView textViewVat = findViewById(R.id.textViewVat);
        TextView textViewAddress = findViewById(R.id.textViewAddress);
        TextView textViewType = findViewById(R.id.textViewType);
        TextView textViewNumber = findViewById(R.id.textViewId);
        TextView textViewState = findViewById(R.id.textViewState);
        TextView textViewDate = findViewById(R.id.textViewDate);

        textViewType.setVisibility(View.VISIBLE);
        textViewNumber.setVisibility(View.VISIBLE);
        textViewState.setVisibility(View.VISIBLE);
        textViewDate.setVisibility(View.VISIBLE);

        textViewType.setText(mIncidence.getTypeName());
        textViewNumber.setText(mIncidence.getNumber());
        textViewState.setText(mIncidence.getState().getName());
        textViewDate.setText(mIncidence.getDate());
        // Color.parseColor throws IllegalArgumentException if the state's color string is not a
        // form it accepts, such as #RRGGBB.
        textViewState.setBackgroundColor(Color.parseColor(mIncidence.getState().getColor()));

        User user = mIncidence.getUser();

        // The user block, including the address, is filled only when a user is attached; otherwise
        // it keeps its layout visibility.
        if (user != null) {
            findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
            // Each field is hidden when its text is empty, so these getters are expected to return
            // non-null strings.
            textViewName.setVisibility(user.getName().isEmpty() ? View.GONE : View.VISIBLE);
            textViewName.setText(user.getName());
            textViewEmail.setVisibility(user.getEmail().isEmpty() ? View.GONE : View.VISIBLE);
            textViewEmail.setText(user.getEmail());
            textViewPhone.setVisibility(user.getPhone().isEmpty() ? View.GONE : View.VISIBLE);
            textViewPhone.setText(user.getPhone());
            textViewVat.setVisibility(user.getVAT().isEmpty() ? View.GONE : View.VISIBLE);
            textViewVat.setText(user.getVAT());
            textViewAddress.setVisibility(mIncidence.getAddress().isEmpty() ? View.GONE : View.VISIBLE);
            textViewAddress.setText(mIncidence.getAddress());
        }

        ImageButton imageButton1 = findViewById(R.id.imageButton1);
        ImageButton imageButton2 = findViewById(R.id.imageButton2);
        ImageButton imageButton3 = findViewById(R.id.imageButton3);

        ArrayList<ImageButton> imageButtons = new ArrayList<ImageButton>();

        imageButtons.add(imageButton1);
        imageButtons.add(imageButton2);
        imageButtons.add(imageButton3);

        ArrayList<String> photos = mIncidence.getPhotos();

        // With no photos, only the first button is hidden and the no-photo placeholder is shown.
        if (photos.isEmpty()) {
            imageButton1.setVisibility(View.GONE);
            findViewById(R.id.imageViewNoPhoto).setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < photos.size(); ++i) {
                // Photos beyond the three buttons are ignored: with five photos, only indexes 0 to
                // 2 get a thumbnail.
                if (i < imageButtons.size()) {
                    ImageButton imageButton = imageButtons.get(i);
                    imageButton.setVisibility(View.VISIBLE);

                    float density = getResources().getDisplayMetrics().density;

                    // At density 2.0 this gives "300", so the request URL becomes the photo URL
                    // followed by /300/300.
                    String size = String.valueOf(Math.round(150 * density)); // 150 is the thumbnail size in dp
                    String url = photos.get(i) + "/" + size + "/" + size;

                    // Loads the thumbnail asynchronously into the button.
                    ImageLoader.getInstance().displayImage(url, imageButton);
                }
            }
        }

        mLinearLayoutPublicNotes = findViewById(R.id.linearLayoutPublicNotes);

        // Notes are appended in list order, below any rows already in the container.
        for (PublicNote note : mIncidence.getPublicNotes())
            addNote(note);

        mLayoutReply = findViewById(R.id.layoutFormReply);

        // The reply form is set up only when the incidence accepts replies.
        if (mIncidence.canRespond()) {
            mLayoutReply.setVisibility(View.VISIBLE);

            mEditTextReply = findViewById(R.id.editTextReply);
            mButtonReply = findViewById(R.id.buttonReply);

            mEditTextReply.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps the send button enabled only while the reply field contains text.
                    mButtonReply.setEnabled(! s.toString().isEmpty());
                }
            });

            mButtonReply.setOnClickListener( (view) ->
            {
                reply();
            });
        }

        // The notes container is shown only when there is at least one note.
        mLinearLayoutPublicNotes.setVisibility(mIncidence.getPublicNotes().size() > 0 ? View.VISIBLE : View.GONE);

        // Once the SDK is ready, onMapsSdkInitialized is called on this activity.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        mMapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));

        initializeMap();

        // A location of exactly (0,0) counts as no location: the placeholder is shown, and the map
        // still opens at the default location.
        if (mIncidence.getLatitude() == 0 && mIncidence.getLongitude() == 0)
            findViewById(R.id.imageViewNoMap).setVisibility(View.VISIBLE);
    }

    /**
     * Builds one note row and appends it to the notes container; used both for the stored notes
     * and for a reply that has just been sent.
     */
    final void addNote(PublicNote note) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the root for layout params but not attached; it is added to the notes
        // list below.
        View view = inflater.inflate(R.layout.row_public_note, mParentViewGroup, false);

        TextView textViewStatus = view.findViewById(R.id.textViewState);
        TextView textViewDate = view.findViewById(R.id.textViewDate);
        TextView textViewNote = view.findViewById(R.id.textViewNote);
        ImageView imageViewFlag = view.findViewById(R.id.imageViewFlag);

        view.findViewById(R.id.separator).setBackgroundColor(Server.getInstance().getConfig().getMainColor());
        // Removes any line cap from the row layout so the whole note text shows.
        textViewNote.setMaxLines(Integer.MAX_VALUE);

        textViewStatus.setText(note.getState().getName());
        textViewStatus.setBackgroundColor(Color.parseColor(note.getState().getColor()));
        textViewDate.setText(note.getDate());
        textViewNote.setText(note.getText());
        // The flag distinguishes notes sent from the app from those received.
        imageViewFlag.setImageDrawable(getResources().getDrawable(note.getSentFromApp() ?
                R.drawable.row_sent : R.drawable.row_received));

        mLinearLayoutPublicNotes.addView(view);
    }

    // CHECK PERMISSION TO LOCATION SERVICES ----------------------------------------------------------------------
    private boolean checkLocationPermission() {
        // Either fine or coarse location permission is enough to show the user's own location.
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void initializeMap() {
        if (mMap == null) {
            // The map arrives asynchronously; everything below runs inside the callback.
            mMapView.getMapAsync((googleMap) -> {
                mMap = googleMap;

                if (mMap != null) {
                    // setMyLocationEnabled throws SecurityException without a location permission,
                    // hence the check.
                    if (checkLocationPermission())
                        mMap.setMyLocationEnabled(true);

                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);

                    Defaults defaults = Preferences.getInstance().getDefaults();

                    // Each coordinate falls back on its own: latitude 0 with longitude 2.17
                    // centres on the default latitude and 2.17, with no marker, at zoom 13.
                    Double latitude = mIncidence.getLatitude() != 0 ? mIncidence.getLatitude() : defaults.getLocationLatitude();
                    Double longitude = mIncidence.getLongitude() != 0 ? mIncidence.getLongitude() : defaults.getLocationLongitude();

                    int zoom = 13;

                    // A marker and the closer zoom of 17 are used only when both coordinates are
                    // non-zero.
                    if (mIncidence.getLatitude() != 0 && mIncidence.getLongitude() != 0) {
                        LatLng latLng = new LatLng(latitude, longitude);
                        MarkerOptions options = new MarkerOptions().position(latLng);

                        mMap.addMarker(options);

                        zoom = 17;
                    }

                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(zoom).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }
    }

    /**
     * Only disables the view that was tapped.
     */
    public void openMap(View view) {
        view.setEnabled(false);
    }

    /**
     * Handles a successful reply by adding it as a note and resetting the form.
     */
    private BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A refused reply comes with an "error" extra; SERVER_REPLY_ERROR follows it.
            if (intent.hasExtra("error")) return;

            // All three receivers are dropped here so a later broadcast does not reach them;
            // reply() registers them again for each send.
            unregister();

            mProgressDialog.hide();

            // The field still holds the sent text because reply() disabled it without clearing it,
            // so it must be read before the setText("") below; the note takes the incidence's
            // current state.
            PublicNote note = new PublicNote(mIncidence.getState(), mEditTextReply.getText().toString());

            addNote(note);

            mEditTextReply.setText("");
            // The cleared text disables the send button through the text watcher until the user
            // types again.
            mEditTextReply.setEnabled(true);

            // Posted so the scroll happens after the new row has been laid out.
            mScrollView.post( () -> { mScrollView.fullScroll(ScrollView.FOCUS_DOWN); });
        }
    };

    /**
     * Handles a failed reply: shows an error and re-enables the form with the text kept, so the
     * user can retry.
     */
    private BroadcastReceiver mReplyErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();

            mProgressDialog.hide();

            AlertDialog.Builder dialog = new AlertDialog.Builder(IncidenceDetailActivity.this);

            dialog.setTitle(R.string.incidence_error);
            dialog.setMessage(R.string.incidence_reply_error);
            dialog.setPositiveButton(android.R.string.ok, ((dialog1, which) -> {
                dialog1.dismiss();
            }));
            dialog.show();

            mButtonReply.setEnabled(true);
            mEditTextReply.setEnabled(true);
        }
    };

    /**
     * Handles a reply that is no longer allowed: shows an error and hides the whole reply form.
     */
    private BroadcastReceiver mReplyErrorDisabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();

            mProgressDialog.hide();

            AlertDialog.Builder dialog = new AlertDialog.Builder(IncidenceDetailActivity.this);

            dialog.setTitle(R.string.incidence_error);
            dialog.setMessage(R.string.incidence_reply_error_closed);
            dialog.setPositiveButton(android.R.string.ok, ((dialog1, which) -> {
                dialog1.dismiss();
            }));
            dialog.show();

            mLayoutReply.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the spinner, sends the text, locks the form and then listens for the three possible
     * outcomes.
     */
    private void reply() {
        mProgressDialog.show();

        String reply = mEditTextReply.getText().toString();

        Server.getInstance().reply(mIncidence, reply);

        mButtonReply.setEnabled(false);
        mEditTextReply.setEnabled(false);

        // Each action has its own receiver, and each receiver calls unregister() when it fires.
        LocalBroadcastManager.getInstance(IncidenceDetailActivity.this).registerReceiver(mReplyReceiver, new IntentFilter("SERVER_DID_REPLY"));
        LocalBroadcastManager.getInstance(IncidenceDetailActivity.this).registerReceiver(mReplyErrorReceiver, new IntentFilter("SERVER_REPLY_ERROR"));
        LocalBroadcastManager.getInstance(IncidenceDetailActivity.this).registerReceiver(mReplyErrorDisabledReceiver, new IntentFilter("SERVER_REPLY_ERROR_DISABLED"));
    }

    /**
     * Removes all three reply receivers; called by whichever one fires first.
     */
    final void unregister() {
        LocalBroadcastManager.getInstance(IncidenceDetailActivity.this).unregisterReceiver(mReplyReceiver);
        LocalBroadcastManager.getInstance(IncidenceDetailActivity.this).unregisterReceiver(mReplyErrorReceiver);
        LocalBroadcastManager.getInstance(IncidenceDetailActivity.this).unregisterReceiver(mReplyErrorDisabledReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests the map again when the activity resumes; initializeMap does nothing once mMap
        // is set.
        initializeMap();
    }
}
