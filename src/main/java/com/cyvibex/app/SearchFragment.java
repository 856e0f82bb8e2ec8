/*
 * Hosts the search screen: a tab host with an activities tab and an optional map tab, a search box
 * in the toolbar menu with suggestions, and an overlay listing one activity's apps. Every text
 * change or submit goes to search, which adds the last known location when permitted, asks Server,
 * and in the callback restores the progress UI, swaps in a new suggestions cursor and calls update
 * on the live map and activities fragments. mLastQuery skips repeated identical queries;
 * mCurrentActivityFragment tracks the app-list overlay pushed by showActivity and is cleared on
 * tab change and when the back stack empties. onActivityCreated builds the suggestions adapter
 * that onCreateOptionsMenu then attaches to the search view.
 */
package com.cyvibex.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.tools.Color;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchFragment extends Fragment implements TabHost.OnTabChangeListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int REQUEST_LOCATION = 1;

    private TabHost             mTabHost;
    private ProgressBar         mProgressBar;
    private SearchView          mSearchView;
    private SimpleCursorAdapter mSuggestionsAdapter;

    /**
     * Index of the selected tab (0 activities, 1 map), kept across view rebuilds so
     * onActivityCreated can reselect it.
     */
    private int mCurrentTab = 0;
    /**
     * Tab ids double as fragment tags in updateTab and are matched in onTabChanged.
     */
    private String TAB_ACTIVITIES = "ACTIVITIES";
    private String TAB_MAP  = "MAP";

    /**
     * Text of the last query sent; search returns early when the same text comes again.
     */
    private String mLastQuery = null;
    /**
     * Null until updateTab creates it, and nulled again in onDestroyView so a rebuilt view gets a
     * fresh fragment.
     */
    private SearchResultManager mActivitiesFragment;
    private SearchMapFragment mMapFragment;

    /**
     * The app-list overlay currently shown, or null when none is open.
     */
    private SearchActivityFragment mCurrentActivityFragment = null;


    /**
     * Implement this interface when a new query is performed.
     */
    public interface SearchResultManager{

        /**
         * called to refresh the search view or list view when there's a new search query.
         */
        void update();

    }


    public SearchFragment(){
        super();
    }


    /**
     * Run the last search again once the permission request has been answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // mLastQuery is cleared first, because otherwise search would treat the same text as a
        // repeat and skip it; rerunning lets the query pick up a location if permission was just
        // granted, whatever the answer was.
        String lastQuery = mLastQuery;
        mLastQuery = null;
        search(lastQuery);
    }

    /**
     * Check if the location permission is given.
     */
    private boolean checkLocationPermission(){
        android.app.Activity activity = this.getActivity();
        if(activity == null){
            return false;
        }
        // Either fine or coarse permission is enough; only when both are missing does this return
        // false.
        if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
           getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

           return false;
        }
        return true;
    }

    /**
     * Asks for a low-power, coarse, free provider that reports speed; getBestProvider with true
     * only considers enabled providers, so the result can be null.
     */
    private String getProviderName(){
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Criteria c = new Criteria();
        c.setPowerRequirement(Criteria.POWER_LOW);
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setSpeedRequired(true);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setCostAllowed(false);

        return lm.getBestProvider(c, true);
    }


    private void hideKeyboard() {
        // Hide the keyboard
        mSearchView.clearFocus();
        if( getActivity()!=null && getActivity().getCurrentFocus() != null ) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * strIndicator is a string resource for the tab label and contentView is the id of the view
     * that holds the tab's content.
     */
    private TabHost.TabSpec newTab(String strId, int strIndicator, int contentView){

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(strId);
        tabSpec.setIndicator(getString(strIndicator));
        tabSpec.setContent(contentView);
        return tabSpec;
    }


    private void recreateLastSearch(){
        Server.SearchConfiguration config = Server.getInstance().getLastSearchConfiguration();
        if(config != null){
            // Puts the last configured query text back in the box without submitting it.
            mSearchView.setQuery(config.text, false);
        }
    }


    private void search( String queryText ){
        // Repeat guard: typing "ab", then "abc", then back to "abc" sends only two requests, and
        // the repeat just hides the progress bar.
        if( mLastQuery!=null && mLastQuery.equals(queryText) ){
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        mLastQuery = queryText;
        Server.SearchConfiguration config = new Server.SearchConfiguration();
        if(checkLocationPermission()){
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            String provider = getProviderName();
            if(provider!=null){
                Location location = lm.getLastKnownLocation(provider);
                // A location is used only if it has an accuracy and neither coordinate is exactly
                // 0; otherwise lat and lon stay unset and the search runs on text alone.
                if(location!=null && location.hasAccuracy() && location.getLatitude()!=0 && location.getLongitude()!=0){
                    config.lat = location.getLatitude();
                    config.lon = location.getLongitude();
                }
            }
        }
        config.text = queryText;

        mProgressBar.setVisibility(View.VISIBLE);
        // The tab content is dimmed to half opacity while the request runs and restored in the
        // callback.
        mTabHost.getTabContentView().setAlpha(0.5f);
        Server.getInstance().searchApp(config, getActivity(), (exception, result) -> {

            mProgressBar.setVisibility(View.GONE);
            mTabHost.getTabContentView().setAlpha(1f);
            // The exception argument is not inspected: the UI is restored and the suggestions take
            // the server's last result, whatever it is.
            mSuggestionsAdapter.changeCursor(Server.getInstance().getLastSearchResultAsCursor());
            // Both fragments are null after onDestroyView, and one whose view is not made yet
            // fills itself when it is, so a late answer only updates the UI still alive.
            if(mMapFragment!=null){
                mMapFragment.update();
            }
            if(mActivitiesFragment!=null && ((Fragment) mActivitiesFragment).getView()!=null){
                mActivitiesFragment.update();
            }
        });
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu never runs, and mSearchView, which hideKeyboard and
        // recreateLastSearch use, is never set.
        this.setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        mTabHost = view.findViewById(R.id.tab_host);
        mProgressBar = view.findViewById(R.id.progress_bar_categories);

        // init the tab host
        mTabHost.setup();

        // add activities tab
        mTabHost.addTab(newTab(TAB_ACTIVITIES, R.string.title_activities, R.id.tab_activities));

        // With the map hidden only one tab exists, so the tab strip is hidden.
        if(Config.getInstance().hideSearchMap()){

            // hide the tab indicator, there's only one tab
            mTabHost.getTabWidget().setVisibility(View.GONE);

        }else{

            // add the map tab
            mTabHost.addTab(newTab(TAB_MAP, R.string.title_search_map, R.id.tab_map));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the listener
        mTabHost.setOnTabChangedListener(this);

        // The listener is set first so that choosing a tab other than the current one routes
        // through onTabChanged; choosing the tab already current fires nothing, which is why the
        // activities fragment is placed explicitly on the next line.
        mTabHost.setCurrentTab(mCurrentTab);
        updateTab(TAB_ACTIVITIES, R.id.tab_activities);

        // The adapter starts with the server's last result as a cursor, and search replaces it
        // after every answer via changeCursor.
        mSuggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.suggestion_row_view, Server.getInstance().getLastSearchResultAsCursor(),
                new String[] { "title", "image" },
                new int[] { R.id.text_view_name, R.id.image_view_icon },
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mSuggestionsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Columns are read by position rather than by columnIndex: 2 gives the label, 3 the
            // icon name and 4 the background color used for both the label and the icon tint.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                if (view.getId() == R.id.text_view_name) {
                    TextView textView = (TextView) view;
                    textView.setText(cursor.getString(2));
                    textView.setBackgroundColor(cursor.getInt(4));
                    textView.setTextColor(Color.contrastForColor(cursor.getInt(4)));
                } else if (view.getId() == R.id.image_view_icon) {
                    ImageView imageView = (ImageView) view;

                    imageView.setColorFilter(Color.contrastForColor(cursor.getInt(4)));

                    // With custom categories the icon is loaded from the server's category
                    // resources; otherwise it is a bundled drawable found by name.
                    if (Config.getInstance().hasCustomCategories()) {

                        ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resources/category/" + cursor.getString(3), imageView);

                    } else {
                        imageView.setImageResource(getResources().getIdentifier(cursor.getString(3), "drawable", getActivity().getPackageName()));
                    }

                    // True marks the icon as bound here; returning false for other views leaves
                    // them to the adapter's default binding.
                    return true;
                }
                return false;
            }
        });

        if(!checkLocationPermission()){
            // Only fine location is requested; the answer comes back in
            // onRequestPermissionsResult, which reruns the last query.
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /**
     * Options menu creation.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        getActivity().setTitle(R.string.title_search);
        // Replaces whatever menu a child screen left behind, then inflates the search menu.
        menu.clear();
        menuInflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_item_search);

        // Setup search view
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        // Relies on onActivityCreated having built mSuggestionsAdapter before the menu is created.
        mSearchView.setSuggestionsAdapter( mSuggestionsAdapter );
        mSearchView.setOnSuggestionListener(suggestionListener);
        mSearchView.setOnQueryTextListener(textListener);
        mSearchView.setOnCloseListener(closeListener);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQuery(mLastQuery, false);
        // Runs after setting mLastQuery, so if the server holds a previous search configuration,
        // its text wins.
        recreateLastSearch();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen drops the listener and pops the open app-list overlay, so coming back
        // starts from the tabs unless onResume shows it again.
        if(getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
            getFragmentManager().popBackStack();
        }
        // Pairs with the registration in onResume, so the receiver is only active while this
        // screen is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServerDidLoadCategoriesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mCurrentActivityFragment!=null){
            // A held overlay is shown again; showActivity reuses the held instance, so the same
            // activity reappears.
            showActivity(mCurrentActivityFragment.currentActivity());
        }
        if(Server.getInstance().getLastSearchResult().size() > 0){
            if(mCurrentActivityFragment!=null){
                mCurrentActivityFragment.update();
            }
        }
        // If the back stack still has entries, the field is cleared, so a later showActivity
        // builds a new overlay for its activity instead of reusing this one.
        if(getFragmentManager().getBackStackEntryCount() >= 1){
            mCurrentActivityFragment = null;
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServerDidLoadCategoriesReceiver, new IntentFilter("SERVER_DID_LOAD_CATEGORIES"));

        // The tab strip takes the toolbar's cache background color, and the tab host a variant of
        // it produced by Color.change.
        int color = ((MainActivity)getActivity()).getToolbar().getDrawingCacheBackgroundColor();
        mTabHost.getTabWidget().setBackgroundColor(color);
        mTabHost.setBackgroundColor(Color.change(color, 1.0f, 0.2f, 4f));
    }

    @Override
    public void onTabChanged(String tabId) {


        // Each branch places the tab's fragment and then records which tab is active.
        if( TAB_ACTIVITIES.equals(tabId) ){
            updateTab(tabId, R.id.tab_activities);
            showCategories();

        }else if( TAB_MAP.equals(tabId) ){
            updateTab(tabId, R.id.tab_map);
            showMap();
        }
    }


    private void updateTab(String tabId, int placeholder) {
        FragmentManager fm = getFragmentManager();
        Fragment newScreen = null;

        if (tabId.equals(TAB_ACTIVITIES)) {

            // Fragments are created lazily and kept; with custom categories the plugin fragment is
            // used and the progress bar stays up until the categories-loaded broadcast or a search
            // answer hides it.
            if(mActivitiesFragment==null){

                if(Config.getInstance().hasCustomCategories()){
                    mProgressBar.setVisibility(View.VISIBLE);
                    mActivitiesFragment = SearchPluginFragment.newInstance(this);
                }else {
                    mActivitiesFragment = SearchActivitiesFragment.newInstance(this);
                }
            }
            newScreen = (Fragment) mActivitiesFragment;

        } else if (tabId.equals(TAB_MAP)) {

            if(mMapFragment==null){
                mMapFragment = new SearchMapFragment();
            }
            newScreen = mMapFragment;
        }

        if (newScreen != null) {
            // Replaces the tab's container content, tagged with the tab id; commit runs
            // asynchronously.
            fm.beginTransaction().replace(placeholder, newScreen, tabId).commit();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling these makes the next view build create fresh fragments and makes a late search
        // answer skip them.
        mActivitiesFragment = null;
        mMapFragment = null;
    }

    /**
     * Resetting the overlay here means a later showActivity creates a new fragment for the chosen
     * activity.
     */
    public void showCategories(){
        mCurrentActivityFragment = null;
        mCurrentTab = 0;
    }

    public void showMap(){
        mCurrentActivityFragment = null;
        mCurrentTab = 1;
    }

    /**
     * When the user backs out of the last overlay, the field is cleared so onResume does not show
     * it again.
     */
    FragmentManager.OnBackStackChangedListener onBackStackChangedListener = () -> {
        if(getFragmentManager() != null &&
           getFragmentManager().getBackStackEntryCount() == 0){
            mCurrentActivityFragment = null;
        }
    };

    public void showActivity(Activity activity) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A fragment is only created when none is held; otherwise the held instance and its
        // activity are placed again.
        if(mCurrentActivityFragment==null){
            mCurrentActivityFragment = SearchActivityFragment.newInstance(activity);
        }
        // The activity id names both the fragment tag and the back-stack entry.
        ft.replace(R.id.app_list_fragment, mCurrentActivityFragment, String.valueOf(activity.getId()));
        ft.addToBackStack(String.valueOf(activity.getId()));
        // Removed first, as onPause removes it once: a second call would otherwise add a copy.
        getFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        getFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        ft.commit();
    }

    /**
     * SuggestionsListener
     */
    SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
        // Selecting or clicking a suggestion copies its column 2 text into the box without
        // submitting, and returning true stops the search view's own handling.
        public boolean onSuggestionSelect(int position) {
            MatrixCursor mc = (MatrixCursor) mSuggestionsAdapter.getItem(position);
            setQuery(mc.getString(2));
            hideKeyboard();
            return true;
        }

        public boolean onSuggestionClick(int position) {
            MatrixCursor mc = (MatrixCursor) mSuggestionsAdapter.getItem(position);
            setQuery(mc.getString(2));
            hideKeyboard();
            return true;
        }

        public void setQuery( String query ){
            mSearchView.setQuery(query, false);
        }
    };


    /**
     * Search View listener
     */
    SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke starts a search; the repeat guard in search keeps identical text
            // from being sent again.
            search(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query);
            hideKeyboard();
            return true;
        }
    };

    /**
     * Clear event
     */
    SearchView.OnCloseListener closeListener = () -> {

        // Returning false lets the search view carry out its normal close behavior.
        return false;
    };


    /**
     * Server completion receiver to hide the progress bar
     */
    private BroadcastReceiver mServerDidLoadCategoriesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only hides the progress bar, which updateTab shows while custom categories load.
            if (mProgressBar != null){
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };
}
