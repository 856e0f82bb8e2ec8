package com.cyvibex.app;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyvibex.core.model.Config;

/**
 * The side menu of MainActivity. Each entry reports its MainActivity position to the callbacks;
 * entries are shown or hidden by the config flags. setUp selects the first screen.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private Button mLocaleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        Config config = Config.getInstance();

        view.setBackgroundColor(config.getBaseColor());

        Button homeButton = configureButton(view, R.id.homepage_button, MainActivity.FRAGMENT_APP, true);
        Drawable homeDrawable = config.getHomeDrawable();
        if (homeDrawable != null) {
            if (config.tintHomeDrawable()) {
                homeDrawable.setColorFilter(config.getMenuTextColor(), PorterDuff.Mode.SRC_ATOP);
            }
            homeButton.setCompoundDrawablesWithIntrinsicBounds(homeDrawable, null, null, null);
        }

        configureButton(view, R.id.search_button, MainActivity.FRAGMENT_SEARCH, !config.hideSearchButton());
        configureButton(view, R.id.qr_button, MainActivity.FRAGMENT_QR, !config.hideQrButton());
        configureButton(view, R.id.favorites_button, MainActivity.FRAGMENT_FAVORITES, !config.hideFavoritesButton());
        configureButton(view, R.id.recent_button, MainActivity.FRAGMENT_RECENT, !config.hideRecentButton());
        configureButton(view, R.id.notifications_button, MainActivity.FRAGMENT_NOTIFICATIONS, config.pushNotificationsEnabled());

        Button incidencesButton = configureButton(view, R.id.incidences_button, MainActivity.FRAGMENT_INCIDENCES, config.hasGi());
        if (config.hasGi() && config.getGiDrawable() != null) {
            incidencesButton.setCompoundDrawablesWithIntrinsicBounds(config.getGiDrawable(), null, null, null);
        }

        // Shown by MainActivity once an app other than the main one is about to show.
        configureButton(view, R.id.apprelated_button, MainActivity.FRAGMENT_SECONDARY_APP, false);
        // Shown by MainActivity when the main app has locales.
        mLocaleButton = configureButton(view, R.id.locale_button, MainActivity.SELECT_LOCALE, false);

        View poweredBy = view.findViewById(R.id.powered_by_text);
        poweredBy.setVisibility(config.showPoweredByMenu() ? View.VISIBLE : View.GONE);

        return view;
    }

    private Button configureButton(View view, int id, final int position, boolean visible) {
        Button button = view.findViewById(id);
        button.setTextColor(Config.getInstance().getMenuTextColor());
        button.setBackgroundColor(Config.getInstance().menuButtonBackgroundColor());
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> {
            closeDrawer();
            if (mCallbacks != null) {
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return button;
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Binds the drawer to the toolbar's menu button (none when the config has no menu) and selects
     * the configured first screen.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        if (Config.getInstance().hasMenu()) {
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
        else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(Config.getInstance().getDefaultMenuItemPosition());
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void showLocaleButton() {
        mLocaleButton.setVisibility(View.VISIBLE);
    }

    public void hideLocaleButton() {
        mLocaleButton.setVisibility(View.GONE);
    }
}
