/*
 * Hosts the main screen: a toolbar, a navigation drawer and one content container whose fragment
 * is swapped only by onNavigationDrawerItemSelected. Local broadcasts, registered in onResume and
 * dropped in onPause, feed that method either directly or through loadSecondaryApp, which decides
 * whether a public id belongs to the configured main app or to a secondary one. Fragments are
 * created lazily and cached in fields, except the secondary app fragment, which is rebuilt on each
 * request. onBackPressed weighs a one-shot flag set by the action receiver, the drawer state and
 * the fragment back stack to decide where Back leads. Stored push messages and web view
 * file-chooser results are also answered here.
 */
package com.cyvibex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.devspark.robototextview.inflater.RobotoInflater;

import com.belrenia.core.fragments.IncidencesFragment;
import com.belrenia.core.interfaces.BelreNiaActivityInterface;
import com.belrenia.core.model.Core;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.ActivitiesList;
import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.GiLauncher;
import com.cyvibex.core.model.CyvibexCore;
import com.cyvibex.core.model.PushData;
import com.cyvibex.core.model.PushStore;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.model.Theme;
import com.cyvibex.core.model.WebViewFileChooser;

public class MainActivity extends AppCompatActivity implements
        MainActivityInterface,
        BelreNiaActivityInterface,
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Position codes passed to onNavigationDrawerItemSelected by the drawer callbacks and the
     * receivers below; each selects one switch case there.
     */
    public static final int FRAGMENT_APP = 0;
    public static final int FRAGMENT_SEARCH = 1;
    public static final int FRAGMENT_QR = 2;
    public static final int FRAGMENT_FAVORITES = 3;
    public static final int FRAGMENT_RECENT = 4;
    public static final int FRAGMENT_NOTIFICATIONS = 5;
    public static final int FRAGMENT_INCIDENCES = 6;
    public static final int FRAGMENT_SECONDARY_APP = 7;
    public static final int POWERED_BY = 8;
    /**
     * SELECT_LOCALE has the same value as POWERED_BY, so position 8 reaches the locale case, which
     * acts on the main app and leaves the container unchanged.
     */
    public static final int SELECT_LOCALE = 8;

    /**
     * One-shot flag: mActionReceiver sets it for every recognised action, so the next Back returns
     * to the main app instead of popping; it is cleared when that Back is handled or when the
     * action is unknown.
     */
    private Boolean mNextBackWillShowMainApp = false;
    /**
     * Fragment now in R.id.container; compared by identity in onNavigationDrawerItemSelected to
     * skip replacing a screen with itself.
     */
    private Fragment mCurrentFragment = null;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private Toolbar mToolbar;
    private Button mMainButton;
    private Button mSecondaryButton;
    private FrameLayout mFirstSeparator;
    private FrameLayout mLastSeparator;

    /**
     * Target id for the next FRAGMENT_SECONDARY_APP switch; written only by loadSecondaryApp.
     */
    private String mSecondaryPublicId;

    /**
     * Cached so switching back reuses the same instance and its state; ACTION_GO_TO_HOME sets this
     * one to null to force a new main fragment.
     */
    private AppFragment mMainAppFragment;
    private AppFragment mSecondaryAppFragment;
    private QrFragment mQrFragment;
    private NotificationsFragment mNotificationsFragment;
    private FavoritesFragment mFavoritesFragment;
    private RecentFragment mRecentFragment;
    private SearchFragment mSearchFragment;
    private IncidencesFragment mIncidencesFragment;

    /**
     * Reacts when an app is about to be shown. For an app other than the main one, compared
     * against getPublicIdCleared, it puts that app's name and activity icon on the secondary
     * button and reveals it with its separator; for the main app it only refreshes the locale
     * button.
     */
    private BroadcastReceiver mAppWillShowReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String publicId = intent.getStringExtra("APP_WILL_SHOW_PUBLIC_ID");
            String name = intent.getStringExtra("APP_WILL_SHOW_TITLE");
            int activityId = intent.getIntExtra("APP_WILL_SHOW_ACTIVITY", 0);

            if (publicId != null && !publicId.equals(Config.getInstance().getPublicIdCleared())) {
                Activity activity = ActivitiesList.getInstance().getActivity(activityId);

                mSecondaryButton.setText(name);

                // The icon is found by its drawable resource name, scaled to 80 by 80 pixels and
                // tinted with the button's text colour through SRC_ATOP, so it keeps its shape but
                // takes that colour.
                int id = getResources().getIdentifier(activity.getIconName(), "drawable", getPackageName());
                Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(id)).getBitmap();
                Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 80, 80, true));
                d.setColorFilter(mSecondaryButton.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);

                mSecondaryButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                mSecondaryButton.setVisibility(View.VISIBLE);
                mLastSeparator.setVisibility(View.VISIBLE);
            }
            else if (publicId != null) {
                // Locales are rechecked only once the main fragment exists; with no main fragment
                // checkLocales would simply hide the button.
                if (mMainAppFragment != null) {
                    checkLocales();
                }
            }
        }
    };

    private BroadcastReceiver mQrScannedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A scanned code goes straight to loadSecondaryApp, which shows the main app instead
            // when the code equals the main public id.
            String qrCode = intent.getStringExtra("QR_SCANNED_ID");
            loadSecondaryApp(qrCode);
        }
    };

    private BroadcastReceiver mAppSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String publicId = intent.getStringExtra("OPEN_APP_PUBLIC_ID");
            // The public id is passed with an "@" prefix, and loadSecondaryApp compares that
            // prefixed string with the main public id as it stands.
            loadSecondaryApp("@" + publicId);
        }
    };

    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the switch so every recognised action makes the next Back return to the
            // main app; the default branch clears it again.
            mNextBackWillShowMainApp = true;

            String action = intent.getStringExtra("ACTION");
            // A missing ACTION extra becomes an empty string so the switch does not throw and
            // falls through to default.
            switch (action != null ? action : "") {
                case "ACTION_GO_TO_HOME":
                    // Dropping the cached fragment makes the FRAGMENT_APP case build a new one
                    // from the default content id; being a new instance, it passes the identity
                    // check even when the main app is already on screen.
                    mMainAppFragment = null;
                    onNavigationDrawerItemSelected(FRAGMENT_APP);
                    break;
                case "ACTION_OPEN_CAMERA":
                    onNavigationDrawerItemSelected(FRAGMENT_QR);
                    break;
                case "ACTION_OPEN_FAVORITES":
                    onNavigationDrawerItemSelected(FRAGMENT_FAVORITES);
                    break;
                case "ACTION_OPEN_RECENT":
                    onNavigationDrawerItemSelected(FRAGMENT_RECENT);
                    break;
                case "ACTION_OPEN_SEARCH_MAP":
                    // Creating the search fragment here lets showMap or showCategories be set
                    // before it is shown; onNavigationDrawerItemSelected then reuses this same
                    // instance.
                    if (mSearchFragment == null)
                        mSearchFragment = new SearchFragment();
                    mSearchFragment.showMap();
                    onNavigationDrawerItemSelected(FRAGMENT_SEARCH);
                    break;
                case "ACTION_OPEN_SEARCH_CATEGORIES":
                    if (mSearchFragment == null)
                        mSearchFragment = new SearchFragment();
                    mSearchFragment.showCategories();
                    onNavigationDrawerItemSelected(FRAGMENT_SEARCH);
                    break;
                // Only a content of the app on screen sends these four, so they act on that app.
                case "ACTION_OPEN_LOGIN_SHEET":
                    ((AppFragment) mCurrentFragment).showAuthSheet();
                    break;
                case "ACTION_CLOSE_ACTIVE_SHEET":
                    ((AppFragment) mCurrentFragment).closeActiveSheet();
                    break;
                case "ACTION_CLOSE_ALL_ACTIVE_SHEETS":
                    ((AppFragment) mCurrentFragment).closeAllSheets();
                    break;
                case "ACTION_LOGOUT_USER_SESSION":
                    ((AppFragment) mCurrentFragment).logout();
                    break;
                case "ACTION_OPEN_MAIN_MENU":
                    // Only opens the drawer; the screen stays as it is, though the Back flag set
                    // above remains on.
                    mNavigationDrawerFragment.openDrawer();
                    break;
                default:
                    mNextBackWillShowMainApp = false;
                    break;
            }
        }
    };

    private BroadcastReceiver mRelatedIdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String publicId = intent.getStringExtra("APP_RELATED_PUBLIC_ID");
            loadSecondaryApp(publicId);
        }
    };

    /**
     * Reads one stored push from PushStore and, if there is one, shows its message in a dialog. On
     * OK, a non-empty contentId opens that content in the main app when the main app owns it,
     * otherwise loads it as a secondary app; a non-empty incidence number then switches to the
     * incidences screen. When both are set, both run in that order, so the incidences screen ends
     * up shown.
     */
    private void checkNotification() {
        final PushStore pushStore = new PushStore(this);
        final PushData push = pushStore.getPush();

        if (push != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_title)
                    .setMessage(push.message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (!push.contentId.isEmpty()) {
                            if (mMainAppFragment != null && mMainAppFragment.getApp() != null && mMainAppFragment.getApp().checkOwnContentId(push.contentId)) {
                                // The main fragment is put in the container first, then told which
                                // content to open.
                                onNavigationDrawerItemSelected(FRAGMENT_APP);
                                mMainAppFragment.goToContent(push.contentId, null);
                            } else {
                                loadSecondaryApp(push.contentId);
                            }
                        }

                        if (!push.incidenceNumber.isEmpty()) {
                            onNavigationDrawerItemSelected(FRAGMENT_INCIDENCES);
                        }
                    })
                    .show();
        }
    }

    /**
     * A non-null id that differs from the main public id is stored and opened as a secondary app;
     * null or an equal id shows the main app. Example: with main id "abc", input "abc" gives
     * FRAGMENT_APP, while "xyz" sets mSecondaryPublicId to "xyz" and selects
     * FRAGMENT_SECONDARY_APP.
     */
    private void loadSecondaryApp(String publicId) {
        String currentPublicId = Config.getInstance().getPublicId();

        if (publicId != null && !publicId.equals(currentPublicId)) {
            mSecondaryPublicId = publicId;
            onNavigationDrawerItemSelected(FRAGMENT_SECONDARY_APP);
        }
        else {
            onNavigationDrawerItemSelected(FRAGMENT_APP);
        }
    }

    /**
     * The locale button is shown only when the main fragment exists, has an app, and that app
     * reports a non-empty locale list; any missing piece hides it.
     */
    private void checkLocales() {
        if (mMainAppFragment == null || mMainAppFragment.getApp() == null || mMainAppFragment.getApp().getLocales().length() <= 0) {
            mNavigationDrawerFragment.hideLocaleButton();
        }
        else {
            mNavigationDrawerFragment.showLocaleButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Attached before super.onCreate and setContentView, ahead of any layout inflation.
        RobotoInflater.attach(this);
        super.onCreate(savedInstanceState);

        // Runs before the layout is set and before any Config read below.
        CyvibexCore.initialize(getApplicationContext());

        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mMainButton = findViewById(R.id.homepage_button);
        mFirstSeparator = findViewById(R.id.separator_homepage);
        mSecondaryButton = findViewById(R.id.apprelated_button);
        mLastSeparator = findViewById(R.id.separator_apprelated);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Without a public id there is no homepage to return to, so its button and separator are
        // hidden.
        if (!Config.getInstance().hasPublicId()) {
            mMainButton.setVisibility(View.GONE);
            mFirstSeparator.setVisibility(View.GONE);
        }

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout), mToolbar);

        new Theme(this, Config.getInstance().getBaseColor());

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Both permission requests
        // here use code 1; their answers arrive through onRequestPermissionsResult, not
        // onActivityResult, so they do not meet the file-chooser code 1 handled below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Maps a position to a fragment, building it if missing. Cases that only act, such as opening
     * a secondary app in its own activity or selecting a locale, leave fragment null so the
     * container is untouched.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Fragment fragment = null;

        switch (position) {
            case FRAGMENT_APP:
                if (mMainAppFragment == null) {
                    // The main app opens at the configured default content id, or at the public id
                    // when there is none.
                    String contentId = Config.getInstance().getDefaultContentId();
                    if (contentId == null) {
                        contentId = Config.getInstance().getPublicId();
                    }

                    mMainAppFragment = AppFragment.newInstance(contentId);
                }
                fragment = mMainAppFragment;
                break;

            case FRAGMENT_SEARCH:
                if (mSearchFragment == null) {
                    mSearchFragment = new SearchFragment();
                }
                fragment = mSearchFragment;
                break;

            case FRAGMENT_QR:
                if (mQrFragment == null) {
                    mQrFragment = new QrFragment();
                }
                fragment = mQrFragment;
                break;

            case FRAGMENT_FAVORITES:
                if (mFavoritesFragment == null) {
                    mFavoritesFragment = new FavoritesFragment();
                }
                fragment = mFavoritesFragment;
                break;

            case FRAGMENT_RECENT:
                if (mRecentFragment == null) {
                    mRecentFragment = new RecentFragment();
                }
                fragment = mRecentFragment;
                break;

            case FRAGMENT_NOTIFICATIONS:
                if (mNotificationsFragment == null) {
                    mNotificationsFragment = new NotificationsFragment();
                }
                fragment = mNotificationsFragment;
                break;

            case FRAGMENT_INCIDENCES:
                if (mIncidencesFragment == null) {
                    // The incidences library is initialised once, just before the first incidences
                    // fragment is built, with the Gi owner and the base colour parsed from its
                    // string form.
                    com.belrenia.core.model.Config config = new com.belrenia.core.model.Config(Config.getInstance().getGiOwner(), Color.parseColor(Config.getInstance().getBaseColorString()));
                    Core.init(this, config, null);
                    mIncidencesFragment = new IncidencesFragment();
                }
                fragment = mIncidencesFragment;
                break;

            case FRAGMENT_SECONDARY_APP:
                // With app-in-app allowed, a fresh fragment is built on every request, so the
                // identity check always replaces the container even for the same id; otherwise
                // AppActivity is started with the id under "APP_PUBLIC_ID" and this screen stays.
                if (Config.getInstance().appInApp()) {
                    mSecondaryAppFragment = AppFragment.newInstance(mSecondaryPublicId);
                    if (mSecondaryAppFragment != null) {
                        fragment = mSecondaryAppFragment;
                    }
                }
                else {
                    if (mSecondaryPublicId != null) {
                        Intent intent = new Intent(this, AppActivity.class);
                        intent.putExtra("APP_PUBLIC_ID", mSecondaryPublicId);
                        startActivity(intent);
                    }
                }
                break;

            case SELECT_LOCALE:
                mMainAppFragment.selectLocale();
                break;
        }

        // Fragment.equals is identity, so the container is replaced only when a different instance
        // is chosen. Picking the current screen again does nothing. No back stack entry is added,
        // so these switches are never undone by popBackStack. An app that leaves takes its
        // contents off the back stack with it.
        if (fragment != null && (mCurrentFragment == null || !mCurrentFragment.equals(fragment))) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (mCurrentFragment instanceof AppFragment) {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            mCurrentFragment = fragment;
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void onFragmentAttached(String title) {
        // Fragments report their title when attached, and it goes straight to the toolbar.
        setTitle(title);
    }

    @Override
    public void setTitle(int resourceId) {
        if (mToolbar != null) {
            mToolbar.setTitle(resourceId);
            mToolbar.setSubtitle("");
            this.setTitle(getString(resourceId));
        }
    }

    @Override
    public void setTitle(final String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * Back is tried in order: no menu means default behaviour; an open drawer is closed; the
     * one-shot flag returns to the main app; a non-empty back stack is popped; at the root, search
     * is shown unless it is already current, hidden by config or close-on-back is set; otherwise
     * the default closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!Config.getInstance().hasMenu()) {
            super.onBackPressed();
        }
        else if (mNavigationDrawerFragment.isDrawerOpen())
        {
            mNavigationDrawerFragment.closeDrawer();
        }
        else if (mNextBackWillShowMainApp) {
            mNextBackWillShowMainApp = false;
            onNavigationDrawerItemSelected(FRAGMENT_APP);
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !mCurrentFragment.equals(mSearchFragment) && !Config.getInstance().hideSearchButton() && !Config.getInstance().closeOnBack()) {
            onNavigationDrawerItemSelected(FRAGMENT_SEARCH);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are live only while the activity is in the foreground; all five are removed
        // here and registered again in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppWillShowReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mQrScannedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppSelectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRelatedIdReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver);

        CyvibexCore.pause(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each receiver is bound to one action string: APP_WILL_SHOW, VALID_QR_SCANNED, OPEN_APP,
        // APP_RELATED and ACTION.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAppWillShowReceiver, new IntentFilter("APP_WILL_SHOW"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mQrScannedReceiver, new IntentFilter("VALID_QR_SCANNED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mAppSelectedReceiver, new IntentFilter("OPEN_APP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRelatedIdReceiver, new IntentFilter("APP_RELATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, new IntentFilter("ACTION"));
        // The locale button and any stored push are checked on every resume, not just the first.
        checkLocales();
        checkNotification();
    }

    /**
     * Same routing as the push dialog, but the main app is handed the content through
     * nextContentToGo instead of goToContent.
     */
    public void goToMainContentId(String contentId) {
        if (mMainAppFragment != null && mMainAppFragment.getApp() != null && mMainAppFragment.getApp().checkOwnContentId(contentId)) {
            onNavigationDrawerItemSelected(FRAGMENT_APP);
            mMainAppFragment.nextContentToGo(contentId);
        }
        else {
            loadSecondaryApp(contentId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled as a web view file-chooser result; every other code goes
        // to the default handling.
        if (requestCode != 1)  {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // With no pending callback there is nobody to answer, so the result is ignored.
        if (WebViewFileChooser.getInstance().mUploadMessage == null) {
            return;
        }

        // A cancelled pick, or one with no data, answers the pending callback with null, which the
        // page takes as a cancel. The callback is answered once, then dropped.
        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
        WebViewFileChooser.getInstance().mUploadMessage.onReceiveValue(result == null ? null : new Uri[]{result});
        WebViewFileChooser.getInstance().mUploadMessage = null;
    }

    @Override
    public Toolbar getToolbar() { return mToolbar; }

    @Override
    public void createIncidence() {
        // The fetched app is stored in DataHolder and handed to the launcher. If the fetch returns
        // no app, nothing is launched.
        Server.getInstance().getApp(Config.getInstance().getPublicId(), this, (e, app) -> {
            if (app != null) {
                DataHolder.setData(app);

                // The launcher receives the context, the Gi owner and the fetched app.
                GiLauncher.start(this, Config.getInstance().getGiOwner(), app);
            }
        });
    }
}
