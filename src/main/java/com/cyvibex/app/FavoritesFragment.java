package com.cyvibex.app;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import java.util.List;

/**
 * The apps marked as favourites, last marked first.
 */
public class FavoritesFragment extends ListAppFragmentBase {

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_favorites);
    }

    @Override
    public List<App> getAppList() {
        return AppList.getInstance().getFavorites();
    }

    @Override
    public void appClicked(App app) {

    }

    @Override
    public String getEmptyListText() {
        return getString(R.string.favorites_empty);
    }
}
