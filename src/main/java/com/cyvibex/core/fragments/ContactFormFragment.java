/*
 * Builds a contact form at run time from a JSON list of items, checks the user's answers and posts
 * them to the server. newInstance, or restoreArguments after the system re-creates the fragment,
 * reads the items, the form version and the geo settings from the fragment's data. onCreateView
 * turns each item into a view and keeps the input widgets in mComponents in item order. onClick
 * walks mComponents, marks the fields in error and builds mFormBody with one value per widget. If
 * geo is enabled it asks for consent and may add the device location, and sendForm then applies
 * the geoRequired rule, wraps the body under the content id and hands it to Server.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.widget.MultiSelectSpinner;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFormFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, View.OnClickListener, MultiSelectSpinner.OnMaxOptionsReached {
    /**
     * Item definitions from the data; each entry's "kind" picks the widget built in onCreateView.
     */
    private JSONArray mItems;
    /**
     * Input widgets in item order, one per item that yields a value; labels, headers, links and
     * separators are left out, so the position of a value in the submitted array follows this
     * list.
     */
    private List<Object> mComponents;
    private Button mSubmitButton;
    /**
     * Request body, created once per view and reused by every tap on Send: version and values are
     * replaced each time, but a "geo" entry from an earlier consent stays in it.
     */
    private JsonObject mFormBody;
    private String mVersion;
    /**
     * Both default to false when the data has no such key; geoEnabled shows the consent dialog,
     * geoRequired blocks sending without a usable location.
     */
    private Boolean mGeoEnabled;
    private Boolean mGeoRequired;
    private String mGeoMessage;
    private String mGeoDeclineMessage;

    /**
     * Most recent fix with non-zero coordinates, from getLastKnownLocation or from the listener;
     * it outlives a single tap, so a later submit can reuse it.
     */
    private Location mLastLocation = null;
    private LocationManager mLocationManager;
    /**
     * One-shot listener registered from the consent dialog when no usable last-known location
     * exists.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix whose latitude or longitude is exactly 0 is treated as no fix and ignored,
            // matching the checks in onClick.
            if (location != null &&
                    location.getLatitude() != 0 && location.getLongitude() != 0) {
                mLastLocation = location;
                if (mLocationManager != null) {
                    // Updates stop after the first usable fix, so only one location is ever kept
                    // from a request.
                    mLocationManager.removeUpdates(this);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    private LinearLayout.LayoutParams getLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reads the "items" string array of an option item into the list shown by a spinner; entries
     * that are not strings are converted by optString.
     */
    private List<String> getOptions(JSONObject item) {
        JSONArray array = item.optJSONArray("items");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.optString(i));
        }
        return items;
    }

    /**
     * Creation path: configure stores the content first, so getData() below can read the items,
     * version and geo settings, with geo flags false and messages empty when absent.
     */
    public static ContactFormFragment newInstance(JSONObject content, AppFragment parent) {
        ContactFormFragment contactFormFragment = new ContactFormFragment();
        contactFormFragment.configure(content, parent);
        contactFormFragment.mItems = contactFormFragment.getData().optJSONArray("items");
        contactFormFragment.mVersion = contactFormFragment.getData().optString("version");
        contactFormFragment.mGeoEnabled = contactFormFragment.getData().optBoolean("geoEnabled", false);
        contactFormFragment.mGeoRequired = contactFormFragment.getData().optBoolean("geoRequired", false);
        contactFormFragment.mGeoMessage = contactFormFragment.getData().optString("geoInfoMsg", "");
        contactFormFragment.mGeoDeclineMessage = contactFormFragment.getData().optString("geoDeclinedMsg", "");
        return contactFormFragment;
    }

    @Override
    public void startPendingIntent(Activity activity){

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Config
        ScrollView root = (ScrollView) inflater.inflate(R.layout.fragment_contact_form, container, false);
        // Every generated view is appended to this layout inside the inflated ScrollView, in item
        // order, with Send added last.
        LinearLayout linearLayout = root.findViewById(R.id.linearLayout);
        // A fresh component list and body on each view creation, so widgets from an earlier view
        // are never read by onClick.
        mComponents = new ArrayList<>();
        mFormBody = new JsonObject();
        for (int i = 0; i < mItems.length(); i++) {
            JSONObject item = mItems.optJSONObject(i);
            String kind = item.optString("kind");
            // optBoolean gives false when "mandatory" is missing; the value is stored as a view
            // tag and read back in onClick.
            Boolean mandatory = item.optBoolean("mandatory");
            View view = null;
            // An unknown kind matches no case, so it gets no view and no value slot.
            switch (kind) {
                case "b":
                    TextView textView = new TextView(getActivity());
                    textView.setText(item.optString("title"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setAutoLinkMask(0);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form_link, 0, 0, 0);
                    textView.setCompoundDrawablePadding(15);
                    // The link travels in a view tag and is read back in the click listener, which
                    // opens that content with this fragment as the source.
                    textView.setTag(R.id.tag_contact_form_button_link, item.optString("link"));
                    textView.setOnClickListener(v -> {
                        getAppFragment().goToContent((String)v.getTag(R.id.tag_contact_form_button_link), ContactFormFragment.this);
                    });
                    LinearLayout.LayoutParams link_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    link_layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.dp6), getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    textView.setLayoutParams(link_layoutParams);
                    getAppFragment().getApp().getTheme().configureContactFormButton(textView);
                    view = textView;
                    break;
                case "h":
                    TextView headerTextView = new TextView(getActivity());
                    headerTextView.setText(item.optString("title"));
                    headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    headerTextView.setAutoLinkMask(0);
                    headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams header_layoutParams = getLayoutParams();
                    header_layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp20), 0, getResources().getDimensionPixelOffset(R.dimen.dp20));
                    headerTextView.setLayoutParams(header_layoutParams);
                    getAppFragment().getApp().getTheme().configureContactFormLabel(headerTextView);
                    view = headerTextView;
                    break;
                case "i":
                    // Image items only reserve a value slot; no view is shown
                    ImageView imageView = new ImageView(getActivity());
                    // The ImageView is never added to the layout and never gets a mandatory tag;
                    // onClick only turns it into an empty array value.
                    mComponents.add(imageView);
                    break;
                case "l":
                    TextView label = new TextView(getActivity());
                    label.setText(item.optString("title"));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    label.setAutoLinkMask(0);
                    LinearLayout.LayoutParams label_layoutParams = getLayoutParams();
                    label_layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp20), 0, getResources().getDimensionPixelOffset(R.dimen.dp10));
                    label.setLayoutParams(label_layoutParams);
                    getAppFragment().getApp().getTheme().configureContactFormLabel(label);
                    view = label;
                    break;
                case "o":
                    Spinner spinner;
                    // A multiselect item keeps its minimum in a tag, -1 when absent, which no
                    // selection size is below; a maximum is only applied when it is at least 1,
                    // and then maxOptionsReached is called back.
                    if (item.optBoolean("multiselect")) {
                        MultiSelectSpinner multiSpinner = new MultiSelectSpinner(getActivity());
                        spinner = multiSpinner;
                        multiSpinner.setItems(getOptions(item));
                        multiSpinner.setTag(R.id.tag_contact_form_multiselect_min, item.optInt("minSelection", -1));

                        int maxSelection = item.optInt("maxSelection", -1);
                        if (maxSelection >= 1) {
                            multiSpinner.setMaxSelection(maxSelection, this);
                        }
                    } else {
                        spinner = new Spinner(getActivity(), Spinner.MODE_DIALOG);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getOptions(item));
                        spinner.setAdapter(arrayAdapter);
                    }
                    // A default selection is applied only for a non-negative "defSelection", for
                    // either spinner type.
                    if (item.optInt("defSelection", -1) >= 0) {
                        spinner.setSelection(item.optInt("defSelection"));
                    }
                    mComponents.add(spinner);
                    spinner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.dp30)));
                    spinner.setBackground(getActivity().getResources().getDrawable(R.drawable.form_item_background));
                    view = spinner;
                    getAppFragment().getApp().getTheme().configureContactFormSpinner(spinner);
                    break;
                case "p":

                    FrameLayout separator = new FrameLayout(getActivity());
                    separator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.dp10)));
                    // With "line" set the 10 dp gap is added at once and a second 1 px view at 30
                    // % opacity takes its place, so the item produces a gap followed by a line.
                    if (item.optBoolean("line")) {
                        linearLayout.addView(separator);

                        separator = new FrameLayout(getActivity());
                        separator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        separator.setAlpha(0.3F);
                        getAppFragment().getApp().getTheme().configureContactFormSeparator(separator);
                    }
                    view = separator;
                    break;
                case "s":
                    EditText editText = new EditText(getActivity());
                    editText.setHint(item.optString("title"));
                    // Optional single-line fields get a suffix on their hint; mandatory ones keep
                    // the bare title.
                    if (!item.optBoolean("mandatory", false)) {
                        editText.setHint(editText.getHint() + " (Opcional)");
                    }
                    editText.setAutoLinkMask(0);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    editText.setSingleLine();
                    mComponents.add(editText);
                    LinearLayout.LayoutParams s_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    s_layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    editText.setLayoutParams(s_layoutParams);
                    editText.setBackground(getActivity().getResources().getDrawable(R.drawable.form_item_background));
                    view = editText;
                    getAppFragment().getApp().getTheme().configureContactFormEditText(editText);
                    break;
                case "t":
                    EditText textEdit = new EditText(getActivity());
                    textEdit.setHint(item.optString("title"));
                    if (!item.optBoolean("mandatory", false)) {
                        textEdit.setHint(textEdit.getHint() + " (" + getString(R.string.contact_opt) + ")");
                    }
                    textEdit.setAutoLinkMask(0);
                    textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    textEdit.setMinLines(3);
                    textEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    mComponents.add(textEdit);
                    LinearLayout.LayoutParams t_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    t_layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    textEdit.setLayoutParams(t_layoutParams);
                    textEdit.setBackground(getActivity().getResources().getDrawable(R.drawable.form_item_background));
                    view = textEdit;
                    getAppFragment().getApp().getTheme().configureContactFormEditText(textEdit);
                    break;
                case "y":
                    CheckBox checkBox = new CheckBox(getActivity());
                    checkBox.setText(item.optString("title"));
                    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    // The initial checked state comes from "checked", false when missing.
                    checkBox.setChecked(item.optBoolean("checked"));
                    mComponents.add(checkBox);
                    LinearLayout.LayoutParams y_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    y_layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    checkBox.setLayoutParams(y_layoutParams);
                    view = checkBox;
                    getAppFragment().getApp().getTheme().configureContactCheckbox(checkBox);
                    break;
            }
            if (view != null) {
                // Only views placed in the layout get the mandatory tag, so every component read
                // with that tag in onClick has it.
                view.setTag(R.id.tag_contact_form_mandatory, mandatory);
                linearLayout.addView(view);
            }
        }
        // Submit button
        mSubmitButton = new Button(getActivity(), null, android.R.attr.buttonStyle);
        mSubmitButton.setText(R.string.contact_form_submit_button);
        mSubmitButton.setGravity(Gravity.CENTER_HORIZONTAL);
        mSubmitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp10), 0, getResources().getDimensionPixelOffset(R.dimen.dp20));
        layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        mSubmitButton.setLayoutParams(layoutParams);
        // The fragment itself handles Send, through onClick.
        mSubmitButton.setOnClickListener(this);
        getAppFragment().getApp().getTheme().configureContactFormSubmit(mSubmitButton);
        linearLayout.addView(mSubmitButton);

        return root;
    }

    @Override
    public void onClick(View view) {
        // Send stays disabled while the form is checked and sent; each path that stops before a
        // successful send turns it back on, and only success leaves it off before leaving the
        // screen.
        mSubmitButton.setEnabled(false);

        Boolean hasError = false;
        JsonArray values = new JsonArray();
        String multiselectError = null;
        // MultiSelectSpinner is tested before Spinner because it is a Spinner itself, as the
        // assignment in onCreateView shows; in the other order its joined selection would be read
        // as a single item.
        for (Object component : mComponents) {
            if (component instanceof EditText) {
                EditText textField = (EditText) component;
                String value = textField.getText().toString().trim();
                // Values are trimmed, so a field of only spaces counts as empty; every blank
                // mandatory field gets an error mark, but focus and scrolling go only to the
                // first.
                if ((true == (Boolean) textField.getTag(R.id.tag_contact_form_mandatory)) && value.equals("")) {
                    textField.setError(getString(R.string.contact_form_required_fields));
                    if (hasError == false) {
                        hasError = true;
                        textField.requestFocus();
                        getView().scrollTo(0, textField.getTop());
                    }
                } else {
                    textField.setError(null);
                    // A field that passes adds its trimmed text; a failing one adds nothing, which
                    // is why sending stops whenever hasError is set.
                    values.add(new JsonPrimitive(value));
                }
            } else if (component instanceof MultiSelectSpinner) {
                MultiSelectSpinner spinner = (MultiSelectSpinner) component;
                List<String> selectedItems = spinner.getSelectedStrings();
                // An empty mandatory multiselect counts as a required-field error; otherwise the
                // minimum is checked.
                if ((true == (Boolean) spinner.getTag(R.id.tag_contact_form_mandatory)) && selectedItems.isEmpty()) {
                    if (hasError == false) {
                        hasError = true;
                        spinner.requestFocus();
                        getView().scrollTo(0, spinner.getTop());
                    }
                } else {
                    // For example, with minSelection 2 and one option chosen, the list reopens and
                    // the message is formatted with 2; with the default -1 the check never fails.
                    int minItems = (int) spinner.getTag(R.id.tag_contact_form_multiselect_min);
                    if (selectedItems.size() < minItems) {
                        spinner.performClick();
                        getView().scrollTo(0, spinner.getTop());
                        multiselectError = String.format(getString(R.string.contact_form_spinner_min_error), minItems);
                    } else {
                        // Choices are joined into one string, so "A" and "B" are sent as "A, B".
                        values.add(new JsonPrimitive(TextUtils.join(", ", selectedItems)));
                    }
                }
            } else if (component instanceof Spinner) {
                Spinner spinner = (Spinner) component;
                if (spinner.getSelectedItem() != null) {
                    String value = spinner.getSelectedItem().toString().trim();
                    // A plain spinner fails its mandatory check only when the chosen option's text
                    // is blank, and then its list is opened instead of showing an error mark.
                    if ((true == (Boolean) spinner.getTag(R.id.tag_contact_form_mandatory)) && value.equals("")) {
                        if (hasError == false) {
                            hasError = true;
                            spinner.performClick();
                            getView().scrollTo(0, spinner.getTop());
                        }
                    } else {
                        values.add(new JsonPrimitive(value));
                    }
                } else {
                    // A spinner without options still gives its entry, so later values stay in
                    // step with their items.
                    values.add(new JsonPrimitive(""));
                }
            } else if (component instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) component;
                // An unchecked mandatory box is an error; a box that passes sends its checked
                // state as a JSON boolean.
                if ((true == (Boolean) checkBox.getTag(R.id.tag_contact_form_mandatory)) && !checkBox.isChecked()) {
                    checkBox.setError(getString(R.string.contact_form_required_fields));
                    if (hasError == false) {
                        hasError = true;
                        checkBox.requestFocus();
                        getView().scrollTo(0, checkBox.getTop());
                    }
                } else {
                    checkBox.setError(null);
                    values.add(new JsonPrimitive(checkBox.isChecked()));
                }
            } else if (component instanceof ImageView) {
                values.add(new JsonArray());
            }
        }

        // version is written even on failed checks, and optString made it an empty string when
        // missing.
        mFormBody.add("version", new JsonPrimitive(mVersion));
        mFormBody.add("values", values);

        // The required-field dialog takes precedence; the multiselect minimum message is shown
        // only when no required field is missing.
        if (hasError) {
            mSubmitButton.setEnabled(true);
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.contact_form_required_fields)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss())
                    .show();
            return;
        } else if (multiselectError != null) {
            mSubmitButton.setEnabled(true);
            new AlertDialog.Builder(getActivity())
                    .setMessage(multiselectError)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss())
                    .show();
            return;
        }
        // Declining the geo dialog, or backing out of it, does not send the form and turns Send
        // back on.
        if (mGeoEnabled) {
            // An empty geoInfoMsg is replaced by the built-in text, and the replacement is kept
            // for later taps.
            if (mGeoMessage.isEmpty()) {
                mGeoMessage = getString(R.string.contact_form_geo_confirm);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contact_form_geo_confirm_title)
                    .setMessage(mGeoMessage)
                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                        // Asks for the best enabled provider with no criteria; null means none is
                        // enabled.
                        String provider = mLocationManager.getBestProvider(new Criteria(), true);
                        // Location is tried only when an enabled provider other than the passive
                        // one exists or a fix is already stored; otherwise no "geo" key is written
                        // and sendForm treats location as turned off.
                        if ((provider != null && !provider.equals(LocationManager.PASSIVE_PROVIDER)) || (mLastLocation != null)) {
                            Location location = provider != null ? mLocationManager.getLastKnownLocation(provider) : null;
                            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                                mLastLocation = location;
                            } else {
                                // GPS updates every 5000 ms or 100 m feed mLocationListener, but
                                // the fix they bring is only used on a later tap, since this tap
                                // goes on at once.
                                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, mLocationListener);
                            }
                            // A usable fix adds lat and lon; without one the key is set to JSON
                            // null, which sendForm reports as unable to locate rather than
                            // disabled.
                            if (mLastLocation != null && mLastLocation.getLatitude() != 0 && mLastLocation.getLongitude() != 0) {
                                JsonObject geo = new JsonObject();
                                geo.addProperty("lat", mLastLocation.getLatitude());
                                geo.addProperty("lon", mLastLocation.getLongitude());
                                mFormBody.add("geo", geo);
                            } else {
                                mFormBody.add("geo", null);
                            }
                        }
                        // Called whether or not a location was added; sendForm decides whether the
                        // missing location blocks the send.
                        sendForm();
                    })
                    .setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
                        mSubmitButton.setEnabled(true);
                        dialog.dismiss();
                    })
                    .setOnCancelListener(dialog -> mSubmitButton.setEnabled(true))
                    .show();
            return;
        }
        sendForm();
    }

    private void sendForm() {
        // Blocks only when geoRequired is set and geo is absent or JSON null, so a form without
        // geo settings goes straight through.
        if (mGeoRequired && (mFormBody.has("geo") == false || mFormBody.get("geo").isJsonNull())) {
            mSubmitButton.setEnabled(true);
            String msg;
            // A JSON null "geo" means providers were on but no fix was found; an absent key means
            // no usable provider or a declined dialog, which adds the optional geoDeclinedMsg and
            // a hint to turn location on.
            if (mFormBody.has("geo")) {
                msg = getString(R.string.contact_form_geo_unable);
            } else {
                msg = getString(R.string.contact_form_geo_disabled);
                if (!mGeoDeclineMessage.isEmpty()) {
                    msg += "\n\n" + getString(R.string.contact_form_geo_why) + "\n\n";
                    msg += mGeoDeclineMessage;
                }
                msg += "\n\n" + getString(R.string.contact_form_geo_enable);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contact_form_geo_services_title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> { })
                    .show();
            return;
        }
        getAppFragment().showLoading();
        JsonObject body = new JsonObject();
        // The form is sent nested under the content id, as an object with version, values and, if
        // set, geo.
        body.add(getContent().optString("id"), mFormBody);
        Server.getInstance().sendContactForm(body, getActivity(), (error, result) -> {
            getAppFragment().dismissLoading();
            // The callback unboxes result straight away, so the server callback must always
            // pass a non-null Boolean.
            if (result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.contact_form_sent)
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                            getFragmentManager().popBackStack();
                        })
                        .show();
            }
            else {
                mSubmitButton.setEnabled(true);
                // The error's own message is shown when there is one, the generic form error text
                // otherwise.
                String msg = error == null ? getString(R.string.contact_form_error) : error.getMessage();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.contact_form_error_title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                            mSubmitButton.setEnabled(true);
                        })
                        .show();
            }
        });
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mItems == null) {
            // mItems being null means newInstance did not run on this instance, so the same keys
            // with the same defaults are read from the data.
            mItems = getData().optJSONArray("items");
            mVersion = getData().optString("version");
            mGeoEnabled = getData().optBoolean("geoEnabled", false);
            mGeoRequired = getData().optBoolean("geoRequired", false);
            mGeoMessage = getData().optString("geoInfoMsg", "");
            mGeoDeclineMessage = getData().optString("geoDeclinedMsg", "");
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void maxOptionsReached(int maxSelection) {
        // Called by a MultiSelectSpinner given a maximum in onCreateView; the limit is formatted
        // into the message.
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getString(R.string.contact_form_spinner_max_error), maxSelection))
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onDestroy() {
        // mLocationManager is only set once the geo consent was accepted; removing the listener
        // here stops fixes from arriving after the fragment is destroyed.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        super.onDestroy();
    }
}
