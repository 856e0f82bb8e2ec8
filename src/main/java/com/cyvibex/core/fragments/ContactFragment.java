/*
 * Shows one contact card built from a JSON content object: a title with the full name, a subtitle
 * with the organization, and a list with one row per non-empty contact field. The fragment is its
 * own list adapter and click listener. The rows live in mContact, which onCreateView fills once
 * through addContactValue before the list is bound. Each row carries an optional intent that
 * decides both whether the row can be clicked and what a click starts. An options-menu item passes
 * the fields to the system contacts editor through saveContact.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, AdapterView.OnItemClickListener, ListAdapter {
    /**
     * Rows in display order. Every adapter method and onItemClick read this list, and onCreateView
     * fills it before the adapter is set.
     */
    private List<Info> mContact;
    private ListView mListView;
    private TextView mTextViewTitle;
    private TextView mTextViewSubtitle;
    private ImageView mImageView;
    private App mApp;

    /**
     * Used instead of the constructor. It hands the content and parent to configure, and keeps the
     * parent's app so mApp is set before any view exists.
     */
    public static ContactFragment newInstance(JSONObject content, AppFragment parent) {
        ContactFragment fragment = new ContactFragment();
        fragment.configure(content, parent);
        fragment.mApp = parent.getApp();
        return fragment;
    }

    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        // Taken again here: a fragment re-created by the system gets back its app fragment only.
        mApp = getAppFragment().getApp();

        // The order of these calls is the order of the rows. Each call adds at most one row, so an
        // empty content object gives an empty list.
        mContact = new ArrayList<Info>();
        addContactValue("tel_main");
        addContactValue("tel_opt");
        addContactValue("email");
        addContactValue("email_opt");
        addContactValue("fax");
        addContactValue("linkedin");
        addContactValue("twitter");
        addContactValue("facebook");
        addContactValue("google");
        addContactValue("skype");
        addContactValue("foursquare");
        addContactValue("tuenti");
        addContactValue("youtube");
        addContactValue("website");
        addContactValue("address");
        addContactValue("notes");

        mListView = view.findViewById(R.id.listView);
        mTextViewTitle = view.findViewById(R.id.textViewTitle);
        mTextViewSubtitle = view.findViewById(R.id.textViewSubtitle);
        mImageView = view.findViewById(R.id.imageView);

        // The subtitle is the organization field.
        mTextViewTitle.setText(getFullName());
        mTextViewSubtitle.setText(Tools.clearString(getData().optString("organization")));
        getAppFragment().getApp().getTheme().configureContactTitle(mTextViewTitle, mTextViewSubtitle);

        mListView.setOnItemClickListener(this);
        // The adapter is bound only after mContact is complete. Observers are not kept, so later
        // changes to mContact would not reach the list.
        mListView.setAdapter(this);
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asking for the options menu here makes the add-contact action appear once the fragment
        // is resumed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item has its own id so onOptionsItemSelected can tell it apart. It is shown in the
        // bar when there is room and in the overflow otherwise.
        MenuItem menuItemSave = menu.add(Menu.NONE, R.id.action_contact_save, Menu.NONE, getText(R.string.contact_add));
        menuItemSave.setIcon(android.R.drawable.ic_menu_add);
        menuItemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact_save) {
            saveContact();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without an intent are already disabled through isEnabled. This null check also
        // keeps a click on them from starting anything.
        Info info = mContact.get(position);
        if (info.intent != null) {
            startActivity(info.intent);
        }
    }

    /**
     * Turns one content field into a row, keyed on the field name; every branch needs a non-empty
     * value. Profile keys append the value to a fixed site address and open it with ACTION_VIEW.
     * Phones open the dialer, emails open a send chooser, and the address opens a geo: query. Keys
     * with no branch of their own (fax, skype and notes) fall to the last branch: the raw key
     * becomes the title and the row has no intent, so it is shown but cannot be clicked.
     */
    private void addContactValue(String key) {
        String value = Tools.clearString(getData().optString(key));
        if (key.equals("linkedin") && !value.isEmpty()) {
            mContact.add(new Info("LinkedIn", value, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/in/" + value))));
        }
        else if (key.equals("twitter") && !value.isEmpty()) {
            mContact.add(new Info("Twitter", value, new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/@" + value))));
        }
        else if (key.equals("facebook") && !value.isEmpty()) {
            mContact.add(new Info("Facebook", value, new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" + value))));
        }
        else if (key.equals("google") && !value.isEmpty()) {
            mContact.add(new Info("Google +", value, new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + value))));
        }
        else if (key.equals("foursquare") && !value.isEmpty()) {
            mContact.add(new Info("Foursquare", value, new Intent(Intent.ACTION_VIEW, Uri.parse("https://es.foursquare.com/" + value))));
        }
        else if (key.equals("tuenti") && !value.isEmpty()) {
            mContact.add(new Info("Tuenti", value, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tuenti.es/" + value))));
        }
        else if (key.equals("youtube") && !value.isEmpty()) {
            mContact.add(new Info("Youtube", value, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/" + value))));
        }
        else if (key.equals("website") && !value.isEmpty()) {
            // A website stored without a scheme, as "market.example", is opened over http.
            mContact.add(new Info("Web", value, new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.parse(value).getScheme() == null ? "http://" + value : value))));
        }
        else if (key.equals("tel_main") && !value.isEmpty()) {
            // ACTION_DIAL only puts the number into the dialer; it does not place the call.
            mContact.add(new Info(getString(R.string.contact_phone), value, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value))));
        }
        else if (key.equals("tel_opt") && !value.isEmpty()) {
            mContact.add(new Info(getString(R.string.contact_phone_opt), value, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value))));
        }
        else if (key.equals("email") && !value.isEmpty()) {
            // ACTION_SEND with a plain-text type lets the user pick any app that sends text. The
            // address goes into EXTRA_EMAIL as a one-element array, the form that extra takes.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
            mContact.add(new Info("Email", value, emailIntent));
        }
        else if (key.equals("email_opt") && !value.isEmpty()) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
            mContact.add(new Info(getString(R.string.contact_email_opt), value, emailIntent));
        }
        else if (key.equals("address") && !value.isEmpty()) {
            // Spaces become plus signs for the query, so "Main Street 5" gives q=Main+Street+5.
            // The coordinates before the query are fixed and the same for every contact.
            String address = value.replace(" ", "+");
            mContact.add(new Info(getString(R.string.contact_address), value, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.4166,-3.6901?q=" + address))));
        }
        else if (!value.isEmpty()) {
            mContact.add(new Info(key, value, null));
        }
    }

    /**
     * Joins name, surname and lastname in that order, skipping empty parts. The first two each add
     * a trailing space, so parts N and L give "N L", only N gives "N ", and all parts empty give
     * an empty string.
     */
    private String getFullName() {
        String fullName = "";
        String name = Tools.clearString(getData().optString("name"));
        String surname = Tools.clearString(getData().optString("surname"));
        String lastname = Tools.clearString(getData().optString("lastname"));

        if (!name.isEmpty()) {
            fullName += name + " ";
        }

        if (!surname.isEmpty()) {
            fullName += surname + " ";
        }

        if (!lastname.isEmpty()) {
            fullName += lastname;
        }

        return fullName;
    }

    /**
     * Opens the system insert-contact screen filled with the card's fields. Profile fields with no
     * contact column of their own go into the notes, one labelled line each. Labels are written
     * even for empty values, so the notes always hold eight lines.
     */
    private void saveContact() {
        String notes = "Web: " + Tools.clearString(getData().optString("website"));
        notes += "\nTwitter: " + Tools.clearString(getData().optString("twitter"));
        notes += "\nFacebook: " + Tools.clearString(getData().optString("facebook"));
        notes += "\nYoutube: " + Tools.clearString(getData().optString("youtube"));
        notes += "\nGoogle+: " + Tools.clearString(getData().optString("google"));
        notes += "\nLinkedIn: " + Tools.clearString(getData().optString("linkedin"));
        notes += "\nFoursquare: " + Tools.clearString(getData().optString("foursquare"));
        notes += "\nTuenti: " + Tools.clearString(getData().optString("tuenti"));

        // ACTION_INSERT with the RawContacts content type asks the contacts app for a new-contact
        // form. Nothing is stored until the user saves it there.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, getFullName());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, Tools.clearString(getData().optString("tel_main")));
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, Tools.clearString(getData().optString("tel_opt")));
        // The fax number takes the third phone slot and is typed as a work fax, so the editor
        // labels it as a fax.
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, Tools.clearString(getData().optString("fax")));
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, Tools.clearString(getData().optString("email")));
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, Tools.clearString(getData().optString("email_opt")));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, Tools.clearString(getData().optString("organization")));
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Tools.clearString(getData().optString("job_title")));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, Tools.clearString(getData().optString("address")));
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because rows without an intent are disabled, which makes the list ask
        // isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mContact.get(position).hasIntent();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return mContact.size();
    }

    @Override
    public Object getItem(int position) {
        return mContact.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id. It stays stable because the rows do not change after
        // binding.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when the list offers no recycled view. Its child views are looked
        // up once and kept in the tag, and a recycled row reuses them.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_contact_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layoutSeparator = convertView.findViewById(R.id.layoutSeparator);
            viewHolder.textViewTitle = convertView.findViewById(R.id.textViewTitle);
            viewHolder.textViewValue = convertView.findViewById(R.id.textViewValue);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Info info = mContact.get(position);
        viewHolder.textViewTitle.setText(info.title);
        viewHolder.textViewValue.setText(info.value);

        // The separator takes the logo's average colour when the app reports one; parseColor
        // throws IllegalArgumentException for a string it cannot read. When no colour is reported,
        // the separator keeps the colour it already has.
        String averageColor = mApp.getLogoAverageColor();
        if (!averageColor.isEmpty()) {
            viewHolder.layoutSeparator.setBackgroundColor(Color.parseColor(averageColor));
        }

        // The theme receives the holder, so it can restyle all three views of each row after the
        // text is set.
        getAppFragment().getApp().getTheme().configureContactRow(viewHolder);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }

    /**
     * Holds a row's views so they are found once per inflated row. It is public because the theme
     * receives it in configureContactRow.
     */
    public class ViewHolder {
        public FrameLayout layoutSeparator;
        public TextView textViewTitle;
        public TextView textViewValue;
    }

    /**
     * One list row: the label, the field value, and the intent a click starts, which is null for
     * display-only rows.
     */
    class Info {
        public String title;
        public String value;
        public Intent intent;

        Info(String title, String value, Intent intent) {
            this.title = title;
            this.value = value;
            this.intent = intent;
        }

        public Boolean hasIntent() {
            return this.intent != null;
        }

    }

}
