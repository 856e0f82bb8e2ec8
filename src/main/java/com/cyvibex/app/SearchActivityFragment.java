/*
 * Shows the apps of one Activity, chosen in the search grid, as a list built by
 * ListAppFragmentBase: getAppList hands it that activity's apps, the toolbar title becomes the
 * activity's full name and the menu is emptied. The activity is set only by newInstance, and
 * SearchFragment reads it back through currentActivity to show the same activity again on resume.
 * Taps on apps do nothing here and the empty-list text is blank.
 */
package com.cyvibex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Config;

import java.util.List;

public class SearchActivityFragment extends ListAppFragmentBase {
    private Activity mActivity;

    public static SearchActivityFragment newInstance(Activity activity){
        SearchActivityFragment instance = new SearchActivityFragment();
        instance.mActivity = activity;
        return instance;
    }


    public Activity currentActivity(){
        return mActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        MainActivity mainActivity = (MainActivity) this.getActivity();
        // Casts the host to MainActivity, so this fragment expects to be hosted there.
        mainActivity.setTitle(mActivity.getFullName());

        // Clears the search menu the parent screen inflated, so the list shows no search box.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and sets the title and clears the menu.
        this.setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paints the list with the configured base color once the base class has built the view.
        getView().setBackgroundColor(Config.getInstance().getBaseColor());
    }

    @Override
    public List<App> getAppList() {
        return mActivity.getApps();
    }

    @Override
    public void appClicked(App app) {

    }

    @Override
    public String getEmptyListText() {
        return "";
    }
}
