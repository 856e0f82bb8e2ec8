/*
 * Shows the activity categories found by the last search as a grid of colored cells. update reads
 * the server's last result: an empty list shows the no-results text, and otherwise the result is
 * grouped by the ActivitiesList singleton and the adapter is told to redraw. The adapter reads its
 * count and items from that same singleton, so the grid always mirrors the last categorization.
 * Tapping a cell hands its Activity to the owning SearchFragment, which opens that activity's app
 * list. SearchFragment calls update when a search answer arrives, and onCreateView calls it once
 * when the grid is built.
 */
package com.cyvibex.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvibex.core.model.ActivitiesList;
import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.tools.Color;

import java.util.List;

/**
 * Implementing SearchResultManager lets SearchFragment refresh this grid without knowing its
 * concrete type.
 */
public class SearchActivitiesFragment extends Fragment implements SearchFragment.SearchResultManager {

    private GridView mGridView;
    private SearchFragment mSearchFragment;
    private TextView mTextViewNoResults;

    /**
     * The search fragment is held only in a field, not in the arguments. Item clicks need it to be
     * non-null, so a fragment the system recreates finds it again in onCreateView: the search
     * screen whose tab holds the grid.
     */
    public static SearchActivitiesFragment newInstance(SearchFragment searchFragment){
        SearchActivitiesFragment instance = new SearchActivitiesFragment();
        instance.mSearchFragment = searchFragment;
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_activities, container, false);
        if (mSearchFragment == null && container != null) {
            mSearchFragment = FragmentManager.findFragment(container);
        }
        mTextViewNoResults = view.findViewById(R.id.text_view_no_results);
        mGridView = view.findViewById(R.id.grid_view_categories);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(itemClickListener);

        // Fills the grid at once from whatever result the server already holds, so a grid built
        // after the answer arrived does not stay empty.
        update();

        return view;
    }

    /**
     * Interface SearchFragment.SearchResultManager
     */
    public void update(){
        List<App> results = Server.getInstance().getLastSearchResult();
        // Only a non-null empty list shows the message; a null or non-empty result takes the else
        // branch and is handed to categorizeApps, which rebuilds the singleton that the adapter
        // reads.
        if(results != null && results.size()==0){
            mTextViewNoResults.setVisibility(View.VISIBLE);
        }else{
            mTextViewNoResults.setVisibility(View.GONE);
            ActivitiesList.getInstance().categorizeApps(results);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ItemClickListener
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem returns an Activity, hence the cast; cells where isEnabled is false (no
            // apps) are not clickable, so they do not reach showActivity.
            mSearchFragment.showActivity((Activity) adapter.getItem(position));
        }
    };

    /**
     * Adapter
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Count and items are read live from the singleton, so after categorizeApps,
            // notifyDataSetChanged alone makes the grid pick up the new categories.
            return ActivitiesList.getInstance().getAll().size();
        }

        @Override
        public boolean isEnabled(int position) {
            Activity activity = getItem(position);
            return activity.hasApps();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position instead of treating
            // every cell as clickable.
            return false;
        }

        @Override
        public Activity getItem(int i) {
            return ActivitiesList.getInstance().getActivityAtIndex(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; nothing here looks items up by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A null view means a new cell: it is inflated and its child lookups are cached in a
            // ViewHolder stored as the tag; a recycled cell reuses that holder and is simply
            // rebound.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.category_row_view, viewGroup, false);
                holder = new ViewHolder();
                holder.view = view;
                holder.imageView = view.findViewById(R.id.image_view_icon);
                holder.textView = view.findViewById(R.id.text_view_name);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            Activity activity = getItem(i);

            // The icon is found by the activity's drawable name, and both icon and label are
            // tinted with the contrast color of the cell background so they stay readable on it.
            holder.imageView.setImageResource(getResources().getIdentifier(activity.getIconName(), "drawable", getActivity().getPackageName()));
            holder.imageView.setColorFilter(Color.contrastForColor(activity.getBackgroundColor()));

            holder.textView.setText(activity.getFullName());
            holder.textView.setTextColor(Color.contrastForColor(activity.getBackgroundColor()));
            holder.view.setBackgroundColor(activity.getBackgroundColor());

            if (activity.hasApps()) {
                holder.view.setAlpha(1.0f);
            } else {
                // Background alpha runs from 0 to 255, so 102 leaves an activity without apps at
                // about 40% opacity, marking it as disabled.
                holder.view.getBackground().setAlpha(102);
            }

            return view;
        }
    };

    /**
     * Caches the cell's icon, label and root view so getView skips repeated findViewById calls.
     */
    class ViewHolder {
        ImageView imageView;
        TextView textView;
        View view;
    }
}
