/*
 * Hosts one app's screen. It loads the app from the server by id, or restores it from the shared
 * app list, then themes the header and opens the app's contents. Each content replaces the
 * fragment in the content container, and its back-stack entry is named after the content id.
 * Before a fragment from FragmentFactory is committed, navigation passes three gates in order: a
 * locale choice on the first content, a one-time RGPD confirmation, and any open sheet that takes
 * the navigation. A back-stack listener reads the top entry's name to switch the header between
 * its tall default-content form and toolbar height. While mFirstContent is true, the next
 * committed content clears the back stack and becomes the root.
 */
package com.cyvibex.core.fragments;

import com.koushikdutta.async.future.FutureCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.cyvibex.core.R;
import com.cyvibex.core.helper.AppUI;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.Auth;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.widget.DialogProgress;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFragment extends BaseContentFragment {

    /**
     * Action of the local broadcast sent after a successful server load; the three keys below name
     * its extras: public id, title and main activity id.
     */
    public final static String APP_WILL_SHOW = "APP_WILL_SHOW";
    public static final String APP_WILL_SHOW_PUBLIC_ID = "APP_WILL_SHOW_PUBLIC_ID";
    public static final String APP_WILL_SHOW_TITLE = "APP_WILL_SHOW_TITLE";
    public static final String APP_WILL_SHOW_ACTIVITY = "APP_WILL_SHOW_ACTIVITY";

    private MainActivityInterface mActivity;
    private Menu mMenu;

    private RelativeLayout mLayoutInfoContainer;
    private KenBurnsView mImageViewInfoBackground;
    private FrameLayout mLoadingFrame;
    TextView mTextViewInfo;
    /**
     * Content queued by nextContentToGo; onResume opens it in place of its usual logic and then
     * clears it.
     */
    private JSONObject mNextContentToGo = null;
    /**
     * The id given to newInstance: sent to the server to load the app, and tried first as a
     * content id, with the default content used when the app does not own it.
     */
    String mId = null;
    App mApp = null;

    /**
     * Measured in the first global layout pass and passed to the image URL format in update(), so
     * they are still 0 if update runs before that pass.
     */
    private int mImageWidth = 0, mImageHeight = 0;
    /**
     * While true, the next committed content becomes the root: the back stack is cleared, no entry
     * is added and no slide animation runs.
     */
    private Boolean mFirstContent = true;
    /**
     * Keeps RGPD dialogs from stacking; cleared when OK is pressed and in onPause.
     */
    private boolean mShowingRGPD;
    private boolean mShowingLocaleSelector;
    private DialogProgress myProgressDialog;

    /**
     * Sheets in the order displaySheet showed them; sheetClosed removes them, so the last element
     * is the topmost sheet.
     */
    private ArrayList<SheetFragment> mSheets = new ArrayList<>();

    public AppFragment() {

    }

    // *************************************************
    // #MostrarApp :: Lifecycle
    // *************************************************

    public static AppFragment newInstance(String id) {
        // The id is set on the field, not in arguments; onSaveInstanceState and onCreate carry it
        // across re-creation instead.
        AppFragment fragment = new AppFragment();
        fragment.mId = id;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement the interface, mActivity stays null and updateTitle
        // does nothing.
        if(context instanceof MainActivityInterface)
            mActivity = (MainActivityInterface)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system, the fragment takes back its id, where it was in its contents
        // and its app (the stored copy) before the restored contents and sheets ask for it.
        if (savedInstanceState != null && mId == null) {
            mId = savedInstanceState.getString("APP_ID");
            mFirstContent = savedInstanceState.getBoolean("APP_FIRST_CONTENT", true);
            mApp = AppList.getInstance().getApp(savedInstanceState.getString("APP_PUBLIC_ID", ""));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("APP_ID", mId);
        outState.putBoolean("APP_FIRST_CONTENT", mFirstContent);
        // Only the public id is stored; onCreate looks the app up in AppList with it.
        if (mApp != null)
            outState.putString("APP_PUBLIC_ID", mApp.getPublicId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_app, container, false);
        // The menu stays empty until mApp is set; update() invalidates it so onCreateOptionsMenu
        // runs again with the app.
        setHasOptionsMenu(true);

        mLoadingFrame = rootView.findViewById(R.id.loadingFrame);
        mLayoutInfoContainer = rootView.findViewById(R.id.layoutInfoContainer);
        mImageViewInfoBackground = rootView.findViewById(R.id.imageViewInfoBackground);
        mTextViewInfo = rootView.findViewById(R.id.textViewInfo);

        // Waits for the first layout so the header image has its real size before the app is
        // fetched and its image URL formatted; the listener removes itself, so this runs once per
        // view.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mImageWidth = mImageViewInfoBackground.getWidth();
                mImageHeight = mImageViewInfoBackground.getHeight();

                // Fetches only when no app is held, so an app restored in onCreate skips the
                // network.
                if(mId != null && mApp == null) {
                    showLoading();
                    Server.getInstance().getApp(mId, getActivity(), serverCallback);
                }

                // Runs even while loading: with mApp null, update() shows an empty info text.
                update();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a first load mApp is still null here; the theme is then applied from the server
        // callback.
        if(mApp != null && getActivity() != null)
            applyTheme();
        updateTitle();
    }

    @Override
    public void onDestroyView() {
        // Removes the progress dialog so it does not outlive the view.
        dismissLoading();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed here and added again in onResume, so it only reacts while the
        // fragment is resumed.
        getFragmentManager().removeOnBackStackChangedListener(onBackStackListener);

        // Cleared so that, if RGPD is still unconfirmed, the next navigation after resuming can
        // show its dialog again.
        mShowingRGPD = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fm = getParentFragmentManager();
        fm.addOnBackStackChangedListener(onBackStackListener);

        // Name of the top back-stack entry, which is the id of the last pushed content, or "" when
        // the stack is empty.
        String contentId = getLastContentId();

        // Order of cases: a queued content wins; an empty stack (or "-1") restarts at mId as the
        // root; otherwise the top content is reopened only when its tagged fragment is gone from
        // the manager.
        if(mNextContentToGo != null) {
            // Pops the top entry first, so the queued content takes its place: stack [A, B] with C
            // queued ends as [A, C].
            fm.popBackStack();
            goToContent(mNextContentToGo, this);
            mNextContentToGo = null;
        }
        else if(contentId == null || contentId.isEmpty() || contentId.equals("-1")) {
            mFirstContent = true;
            // Does nothing while mApp is null, so on a first visit the content is opened from the
            // server callback instead.
            goToContent(mId, this);
        } else {
            if(fm.findFragmentByTag(contentId) == null) {
                goToContent(contentId, this);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by others, so the fragment shows only the app menu, and only once an
        // app is loaded.
        menu.clear();
        if(mApp != null) {
            inflater.inflate(R.menu.app, menu);

            AppUI.configureMenu(menu, mApp);

            // Kept so AppUI.onOptionsItemSelected gets the configured menu back; null until the
            // app is loaded.
            mMenu = menu;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // AppUI handles an item first; only when it returns false do the home button and super get
        // it.
        if(AppUI.onOptionsItemSelected(getActivity(), mMenu, item, mApp, getLastContentId(), this))
            return true;

        if (item.getItemId() == android.R.id.home) {
            // popBackStack is asynchronous, so the count does not fall while this loop runs: with
            // 3 entries, 3 pops are queued, leaving only the root content, which has no entry.
            int i = 0;

            while(i < getParentFragmentManager().getBackStackEntryCount()) {
                getParentFragmentManager().popBackStack();
                i ++;
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // *************************************************
    // #MostrarApp :: Server CallBack
    // *************************************************

    FutureCallback<App> serverCallback = new FutureCallback<App>() {

        // Receives every result of Server.getApp, from the first load and from each retry; errors
        // are told apart by their exception message.
        @Override
        public void onCompleted(Exception ex, App result) {

            // Dismissed first, so each branch starts with no progress dialog, including retries
            // that show it again.
            dismissLoading();

            if(ex != null) {
                if(ex.getMessage().equals("SERVER_LOAD_APP_ERROR")) {

                    // The dialog is built now but shown at the end of the branch, so its negative
                    // button can still be replaced when a stored copy exists.
                    AlertDialog.Builder ad = new AlertDialog
                            .Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_error_loading)
                            .setPositiveButton(R.string.dialog_button_retry, (dialog, which) -> {

                                // A retry reuses this same callback, so another failure comes back
                                // into this branch.
                                if(mId != null) {

                                    showLoading();
                                    Server.getInstance().getApp(mId, getActivity(), serverCallback);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> getActivity().finish())
                            .setCancelable(false);

                    // Falls back to the copy kept in AppList; setApp also runs the auth check.
                    setApp(AppList.getInstance().getApp(mId));

                    // With a stored copy the screen is filled and the content opened as on
                    // success, but no APP_WILL_SHOW broadcast is sent.
                    if(mApp != null) {
                        applyTheme();
                        update();
                        goToContent(mId, null);
                        // Replaces Cancel, which finishes the activity, so dismissing the dialog
                        // keeps the stored app on screen.
                        ad.setNegativeButton(R.string.dialog_browse_offline, (dialog, i) -> {
                            //Browse app offline.
                        });

                    } else {
                        // With no copy, the info text becomes a retry button that drops its own
                        // listener after one tap, so taps during loading do not start more
                        // requests.
                        mTextViewInfo.setVisibility(View.VISIBLE);
                        mTextViewInfo.setText(R.string.dialog_button_retry);
                        mTextViewInfo.setOnClickListener(v -> {
                            showLoading();
                            Server.getInstance().getApp(mId, getActivity(), serverCallback);
                            mTextViewInfo.setOnClickListener(null);
                        });
                    }

                    ad.show();

                } else if(ex.getMessage().equals("SERVER_LOAD_APP_NOT_PARENT") ) {
                    mTextViewInfo.setVisibility(View.VISIBLE);
                    mTextViewInfo.setText(R.string.dialog_app_not_parent);

                    new AlertDialog
                            .Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_app_not_parent_question)
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                    // Opens the app's page at the server URL in an outside viewer.
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Server.SERVER_APP_URL + mId));
                                    startActivity(i);
                                })
                                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                    // do nothing
                                }).show();

                } else if(ex.getMessage().equals("SERVER_LOAD_CONTENT_NOT_EXISTS")) {
                    mTextViewInfo.setVisibility(View.VISIBLE);
                    mTextViewInfo.setText(R.string.dialog_content_not_exists);

                    new AlertDialog
                            .Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_content_not_exists)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                            .show();

                }

            } else {
                // A null result without an exception is shown like missing content.
                if(result != null) {
                    setApp(result);
                    applyTheme();
                    // The broadcast goes out before the header is refreshed and the content
                    // opened.
                    Intent intent = new Intent(APP_WILL_SHOW);
                    intent.putExtra(APP_WILL_SHOW_PUBLIC_ID, mApp.getPublicId());
                    intent.putExtra(APP_WILL_SHOW_TITLE, mApp.getTitle());
                    intent.putExtra(APP_WILL_SHOW_ACTIVITY, mApp.getMainActivity().getId());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    update();
                    // A null currentFragment makes handleSheetNavigation return false at once, so
                    // the content opens in the main container.
                    goToContent(mId, null);
                } else {
                    mTextViewInfo.setVisibility(View.VISIBLE);
                    mTextViewInfo.setText(R.string.dialog_content_not_exists);

                    new AlertDialog
                            .Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_content_not_exists)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                            .show();
                }
            }
        }
    };

    // *************************************************
    // #MostrarApp :: Back stack listener
    // *************************************************

    FragmentManager.OnBackStackChangedListener onBackStackListener = () -> {
        // Nothing happens when the stack is empty, so returning to the root content does not
        // resize the header here.
        FragmentManager fm = getParentFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0){
            String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if(name != null)
                checkDefaultId(name);
        }
    };

    private void checkDefaultId(String name) {
        // While the app is not loaded, the header and toolbar are left as they are.
        if(mApp == null && mId != null) {
            AppList.getInstance().getApp(mId);

        } else if(getActivity() != null) {
            View toolbar = ((MainActivityInterface)getActivity()).getToolbar();
            if (mApp != null) {
                mLayoutInfoContainer.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutInfoContainer.getLayoutParams();

                // The tall header is used only when the header is not hidden and the top entry is
                // the default content: entry "home" with default id "home" gets header_height, any
                // other entry gets toolbar height.
                if(!mApp.hiddenHeader()
                    && name.equals(mApp.getDefaultContentId())) {
                    params.height = getResources().getDimensionPixelSize(R.dimen.header_height);
                    // The toolbar is disabled on the tall header only when the config has no menu.
                    if(!Config.getInstance().hasMenu() && toolbar != null)
                        toolbar.setEnabled(false);
                    // Stops the moving background when the app's header is not animated.
                    if(!mApp.isHeaderAnimated())
                        mImageViewInfoBackground.pause();
                }
                else {
                    params.height = mActivity.getToolbar().getHeight();
                    // Away from the tall header, the toolbar disabled there is enabled again.
                    if(!Config.getInstance().hasMenu() && toolbar != null)
                        toolbar.setEnabled(true);
                    // Away from the default content, the header container is hidden in app-in-app
                    // mode or when the app's public id equals the config's cleared id.
                    if(Config.getInstance().appInApp()) {
                        mLayoutInfoContainer.setVisibility(View.GONE);
                    } else if(mApp.getPublicId().equals(Config.getInstance().getPublicIdCleared())) {
                        mLayoutInfoContainer.setVisibility(View.GONE);
                    }
                }

                // The params object was changed in place; setting it back makes the container lay
                // out with its new height.
                mLayoutInfoContainer.setLayoutParams(params);
            } else {
                if(!Config.getInstance().hasMenu() && toolbar != null)
                    toolbar.setEnabled(true);
            }
        }
    }

    public void checkDefaultContentId(JSONObject json) {
        // The content's "id" becomes "" when absent and is then compared with the default content
        // id.
        if(json != null)
            checkDefaultId(json.optString("id"));
    }

    // *************************************************
    // #MostrarApp :: Get last content loaded
    // *************************************************

    private String getLastContentId() {
        // Returns "" rather than null for an empty stack; onResume treats both the same.
        if(getFragmentManager().getBackStackEntryCount() > 0)
            return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        else
            return "";
    }

    //Handle sheet navigation
    private boolean handleSheetNavigation(JSONObject json, Fragment currentFragment) {

        // Returns true when a sheet took the navigation. If the nearest sheet blocks navigation
        // and the target is not kind "sh", that sheet is closed and the one shown before it is
        // tried. Example: sheets [S1, S2] with S2 blocking closes S2 and tries S1; if S1 also
        // blocks, it is closed and false sends the content to the main container.
        if(currentFragment == null) {
            return false;
        }

        // Stops at an AppFragment, so a fragment inside the main container never reaches a sheet.
        while(currentFragment != null && !(currentFragment instanceof SheetFragment)
                && !(currentFragment instanceof AppFragment)) {
            currentFragment = currentFragment.getParentFragment();
        }

        if(currentFragment instanceof SheetFragment) {
            SheetFragment currentSheet = (SheetFragment)currentFragment;

            if(!currentSheet.allowNavigation()
                    && !"sh".equals(json.optString("kind"))) {
                // Read before the sheet is closed; a sheet not in mSheets gives -1 and also ends
                // in false.
                int currentIndex = mSheets.indexOf(currentSheet);
                closeSheet(currentSheet);
                if(currentIndex > 0) {
                    SheetFragment lastSheet = mSheets.get(currentIndex - 1);
                    return handleSheetNavigation(json, lastSheet);
                } else {
                    return false;
                }
            }else {
                // The sheet opens the content itself, and nothing is committed here.
                currentSheet.goToContent(json);
                return true;
            }
        } else {
            return false;
        }
    }

    // *************************************************
    // #MostrarApp :: Navigate among fragments
    // *************************************************

    public void goToContent(String contentId, Fragment currentFragment) {

        // Does nothing while mApp is null.
        if(mApp != null) {
            boolean showLocaleSelector = false;

            // Locales affect only the first content: a single locale always redirects to its
            // contentId, and several use the saved locale code, with the selector shown when none
            // is saved or none matches.
            if(mFirstContent && mApp.getLocales().length() > 0) {

                if(mApp.getLocales().length() == 1) {
                    contentId = mApp.getLocales().optJSONObject(0).optString("contentId");

                } else if(mApp.getLocales().length() > 1) {
                    boolean belongs = false;
                    String code = Config.getInstance().getSelectedLocale();
                    if(!code.isEmpty()) {

                        // The loop does not stop at a match, so if two locales share a code, the
                        // later one's contentId is used.
                        for(int i = 0; i < mApp.getLocales().length(); i++) {
                            if(mApp.getLocales().optJSONObject(i).optString("code").equals(code)) {
                                contentId = mApp.getLocales().optJSONObject(i).optString("contentId");
                                belongs = true;
                            }
                        }
                    }

                    if(!belongs) {
                        showLocaleSelector = true;
                    }
                }

            }

            if(showLocaleSelector) {
                // The loading frame covers the content behind the selector dialog, tinted with the
                // logo's average color.
                mLoadingFrame.setVisibility(View.VISIBLE);

                String color = mApp.getLogoAverageColor();
                // Color.parseColor throws IllegalArgumentException unless this is a color string
                // it accepts, such as "#RRGGBB"; an empty one takes white, as the app's theme does.
                mLoadingFrame.setBackgroundColor(color.isEmpty() ? Color.WHITE : Color.parseColor(color));
                selectLocale();
            } else if(mApp.checkOwnContentId(contentId)) {
                JSONObject content = mApp.getContent(contentId, true);
                goToContent(content, currentFragment);
            } else {
                JSONObject content = mApp.getDefaultContent();
                goToContent(content, currentFragment);
            }
        }
    }

    public void selectLocale() {
        // Prevents a second selector when goToContent runs again, for example on a later resume,
        // while one is open.
        if(!mShowingLocaleSelector) {
            mShowingLocaleSelector = true;
            JSONArray locales = mApp.getLocales();
            CharSequence[] localeStrings = new CharSequence[locales.length()];

            for (int i = 0; i < locales.length(); i++) {
                final JSONObject json = locales.optJSONObject(i);
                localeStrings[i] = json.optString("name");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_language);
            // The dialog cannot be cancelled, so a choice is the only way out. Picking the saved
            // code does nothing. A new code is saved and mFirstContent set, so the chosen locale's
            // content opens as the new root.
            builder.setItems(localeStrings, (dialog, which) -> {

                mShowingLocaleSelector = false;

                if (!Config.getInstance()
                        .getSelectedLocale()
                        .equals(locales.optJSONObject(which).optString("code"))) {
                    Config.getInstance().setSelectedLocale(locales.optJSONObject(which).optString("code"));
                    mFirstContent = true;
                    goToContent(locales.optJSONObject(which).optString("contentId"), this);
                }
            }).setCancelable(false);
            builder.show();
        }
    }

    public void goToContent(JSONObject json, Fragment currentFragment) {

        // Every navigation waits for RGPD confirmation. Calls made while the dialog is open are
        // dropped, not queued; only the call that opened it runs again after OK.
        if(!mApp.hasConfirmedRGPD()) {
            if(!mShowingRGPD) {
                mShowingRGPD = true;

                new AlertDialog
                        .Builder(getActivity())
                        .setTitle(R.string.dialog_rgpd_title)
                        .setMessage(R.string.dialog_rgpd_message)
                        .setNeutralButton(R.string.dialog_rgpd_read, (dialog, which) -> {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(Server.SERVER_APP_URL + "rgpd/" + mApp.getPublicId()));
                            startActivity(i);
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                            mShowingRGPD = false;
                            // Saved so the confirmation persists; then the auth check runs, and
                            // the original navigation is retried and now passes this check.
                            mApp.confirmRGPD();
                            mApp.save();

                            showAuthSheetIfNeeded();

                            goToContent(json, currentFragment);

                        }).show();

            }

        } else {

            try {

                // Hides the frame the locale selector may have shown.
                mLoadingFrame.setVisibility(View.GONE);

                // Open sheets get the navigation before the main container.
                if(handleSheetNavigation(json, currentFragment)) {
                    return; //Sheet was used. Exit
                }

                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();

                if(json != null) {
                    //The default content opens inside the app, not externally
                    if(json.optString("id").equals(mApp.getDefaultContentId())) {
                        // Only kinds "lk" and "vd" are changed: their data gets "external" set to
                        // false.
                        if(json.optString("kind").equals("lk")) {
                            try {
                                JSONObject data = json.optJSONObject("data");
                                data.put("external", false);
                                json.put("data", data);
                            } catch (JSONException e) {
                            }

                        } else if(json.optString("kind").equals("vd")) {
                            try {
                                JSONObject data = json.optJSONObject("data");
                                data.put("external", false);
                                json.put("data", data);
                            } catch (JSONException e) {
                            }
                        }
                    }


                    // Asking for the default content when the stack is deeper than one entry pops
                    // the whole stack back to the root. Stack [A, B] ends empty, and the next
                    // content is a root again. With one entry, the default is pushed as usual.
                    if(!mFirstContent
                            && json.optString("id").equals(mApp.getDefaultContentId())
                            && getFragmentManager().getBackStackEntryCount() > 1) {
                        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFirstContent = true;
                    }
                    else {
                        // When the factory returns null, nothing is committed.
                        Fragment fragment = FragmentFactory.newInstance(json, this);

                        if(fragment != null) {
                            // Only pushed contents slide in; a root replacement appears without
                            // animation.
                            if (!mFirstContent)
                                fragmentTransaction.setCustomAnimations(
                                        R.anim.android_style_fragment_slide_in_left,
                                        R.anim.android_style_fragment_slide_out_left,
                                        R.anim.android_style_fragment_slide_in_right,
                                        R.anim.android_style_fragment_slide_out_right
                                );

                            // The tag is the content id, which onResume checks with
                            // findFragmentByTag.
                            fragmentTransaction.replace(R.id.contentContainer, fragment, json.optString("id"));

                            // A root first drops the whole old back stack at once and gets no
                            // entry. Later contents are pushed under their id, which
                            // getLastContentId and the back-stack listener read.
                            if (mFirstContent) {
                                while (getFragmentManager().getBackStackEntryCount() != 0)
                                    getFragmentManager().popBackStackImmediate();
                                mFirstContent = false;
                            } else {
                                fragmentTransaction.addToBackStack(json.optString("id"));
                            }

                            fragmentTransaction.commit();
                        }
                    }

                } else {
                    Fragment fragment = FragmentFactory.newInstance(null, this);

                    if(fragment != null) {
                        fragmentTransaction.replace(R.id.contentContainer, fragment);
                        fragmentTransaction.commit();
                    }
                }
            } catch(Exception ex) {
                // Any exception while navigating is printed and swallowed, leaving the current
                // screen as it was.
                ex.printStackTrace();
            }
        }
    }

    public void nextContentToGo(String contentId) {
        // Resolved now and opened at the next onResume; needs mApp to be set.
        mNextContentToGo = mApp.getContent(contentId, true);
    }

    public boolean isThisFirstContent() {
        return mFirstContent;
    }

    // *************************************************
    // #MostrarApp :: Sheets
    // *************************************************

    public void sheetClosed(SheetFragment sheetFragment) {
        // Called when a sheet closes, keeping mSheets in step with the sheets on screen.
        mSheets.remove(sheetFragment);
    }

    public void closeSheet(SheetFragment sheetFragment) {
        // Only asks the sheet to close; removal from mSheets is left to sheetClosed.
        sheetFragment.close();
    }

    public void closeActiveSheet() {
        if(!mSheets.isEmpty()) {
            // The last element is the most recently shown sheet.
            mSheets.get(mSheets.size() - 1).close();
        }
    }

    public void closeAllSheets() {
        // Loops over a copy, so changes to mSheets while sheets close do not disturb the loop.
        for(SheetFragment s : new ArrayList<>(mSheets)) {
            s.close();
        }
    }

    public void displaySheet(SheetFragment sheetFragment) {

        // Added before showing, so it is the active sheet at once; every sheet is shown under the
        // tag "sheet".
        mSheets.add(sheetFragment);

        sheetFragment.show(getParentFragmentManager(), "sheet");
    }

    // *************************************************
    // #MostrarApp :: Auth Sheet
    // *************************************************

    public void showAuthSheetIfNeeded() {
        // Skipped unless resumed; after an RGPD OK, this check is called again.
        if(mApp != null && isResumed()) {
            // validate answers through a callback; the sheet is shown only when it reports valid.
            mApp.getAuth().validate(getActivity(), valid -> {
                if (valid) {
                    showAuthSheet();
                }
            });
        }
    }

    public void logout() {
        Auth auth = mApp.getAuth();

        auth.logout(getActivity());

        // After logging out, the auth sheet is shown again only when auth is required.
        if(auth.isRequired())
            showAuthSheet();
    }

    public void showAuthSheet() {
        // No sheet is shown when auth is disabled.
        if(mApp.getAuth().isEnabled()) {
            AuthSheet fragment = AuthSheet.newInstance(mApp, AppFragment.this);

            // When auth finishes, the default content is reopened if the auth config asks for a
            // restart, and then successContent, if set, is opened too, so it is the one left on
            // screen.
            fragment.authDidFinishCallback(data -> {
                if(mApp.getAuth().getConfig().optBoolean("requireAppRestart", false))
                    goToContent(mApp.getDefaultContentId(), null);

                String successContent = mApp.getAuth().getConfig().optString("successContent", "");

                if(!successContent.isEmpty())
                    goToContent(successContent, null);

            });

            fragment.show(getParentFragmentManager(), "AUTH_SHEET");

        }
    }

    // *************************************************
    // #MostrarApp :: Set app
    // *************************************************

    final void setApp(App app) {
        // Runs the auth check on every set; with a null app the check does nothing.
        mApp = app;
        showAuthSheetIfNeeded();
    }

    // *************************************************
    // #MostrarApp :: Load app theme and brand
    // *************************************************

    final void applyTheme() {
        // Needs mApp set and a host activity that implements MainActivityInterface; the host is
        // themed first, then this fragment's root view.
        mApp.configureTheme((MainActivityInterface)getActivity());
        mApp.getTheme().configureRootView(getView());
    }

    // *************************************************
    // #MostrarApp :: Update header info
    // *************************************************

    final void update() {
        if(mApp != null) {

            // Clears any error or retry text left by the server callback.
            mTextViewInfo.setVisibility(View.GONE);

            updateTitle();

            if(mApp.getImageUrl().isEmpty())
                mImageViewInfoBackground.setVisibility(View.INVISIBLE);
            else {
                mImageViewInfoBackground.setVisibility(View.VISIBLE);

                // The image URL is used as a format pattern filled with the measured size: a
                // pattern with %dx%d and a 1080 by 540 view gives 1080x540.
                ImageLoader.getInstance()
                    .displayImage(String.format(mApp.getImageUrl(), mImageWidth, mImageHeight),
                        mImageViewInfoBackground, new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build());
            }

            mApp.getTheme().configureInfoView(mLayoutInfoContainer, mImageViewInfoBackground);
            // Rebuilds the options menu, which now inflates the app menu.
            getActivity().invalidateOptionsMenu();

        } else {
            // With no app, the info text is visible but blank, replacing any retry text.
            mTextViewInfo.setVisibility(View.VISIBLE);
            mTextViewInfo.setText("");
        }
    }

    private void updateTitle() {
        // Shows the loading string until the app arrives, an empty title when the app hides it,
        // and otherwise the app's title.
        if(mActivity != null) {
            if(mApp == null)
                mActivity.setTitle(getString(R.string.app_loading));
            else if(mApp.hiddenTitleHeader())
                mActivity.setTitle("");
            else {
                mActivity.setTitle(mApp.getTitle());
            }
        }
    }

    // *************************************************
    // #MostrarApp :: Loading
    // *************************************************

    public void showLoading() {
        // At most one progress dialog; repeated calls keep the one already showing.
        if(myProgressDialog == null)
            myProgressDialog = DialogProgress.show(getActivity());
    }

    public void dismissLoading() {
        if(myProgressDialog != null) {
            myProgressDialog.dismiss();
            // Reset so the next showLoading creates a new dialog.
            myProgressDialog = null;
        }
    }

    // *************************************************
    // #MostrarApp :: Getters / Setters
    // *************************************************

    public App getApp() {
        // Null until the app is loaded or restored.
        return mApp;
    }

}
