package com.cyvibex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import java.util.List;

/**
 * The apps opened lately, last opened first. The menu clears the list.
 */
public class RecentFragment extends ListAppFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_recent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_recent, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_recent) {
            // AppList broadcasts the change, which refreshes the list.
            AppList.getInstance().clearRecent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public List<App> getAppList() {
        return AppList.getInstance().getRecent();
    }

    @Override
    public void appClicked(App app) {

    }

    @Override
    public String getEmptyListText() {
        return getString(R.string.recent_empty);
    }
}
