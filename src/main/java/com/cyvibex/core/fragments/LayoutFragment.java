/*
 * Shows the content's "items", filtered by ContentCondition, as a vertical RecyclerView list
 * through LayoutAdapter. Optional one-item header and footer lists sit in their own RecyclerViews.
 * Each adapter gets this fragment as its LayoutAdapter.Listener, and Map objects passed to addMap
 * get the fragment's lifecycle events. onViewCreated wires the adapters and a vertical-margin
 * decorator, then restores the main list's scroll state saved in onDestroyView. Maps are prepared
 * there, saved in onDestroyView, resumed in onResume and told of low memory in onLowMemory.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.core.R;
import com.cyvibex.core.components.Map;
import com.cyvibex.core.fragments.layout.LayoutAdapter;
import com.cyvibex.core.model.ContentCondition;
import com.cyvibex.core.tools.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, LayoutAdapter.Listener {
    private RecyclerView mMainView;
    private RecyclerView mHeaderView;
    private RecyclerView mFooterView;
    private JSONArray mItems = new JSONArray();
    private JSONArray mHeaderItems = new JSONArray();
    private JSONArray mFooterItems = new JSONArray();
    private JSONArray mStyles = new JSONArray();
    private RelativeLayout mLayout;
    /**
     * Scroll state of the main list only, kept across view destruction while the fragment lives
     * and restored when the view is rebuilt.
     */
    private Parcelable mSavedState = null;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Every map passed to addMap; nothing here removes entries, and each lifecycle hook below
     * loops over all of them.
     */
    private ArrayList<Map> mMaps = new ArrayList<Map>();

    public static LayoutFragment newInstance(JSONObject data, AppFragment appFragment) {
        LayoutFragment instance = new LayoutFragment();
        instance.configure(data, appFragment);
        ContentCondition contentCondition = ContentCondition.getInstance(appFragment.getContext());
        // Only the items that ContentCondition keeps for this app are shown.
        instance.mItems = contentCondition.filterItemsByVisibility(instance.getData().optJSONArray("items"), appFragment.getApp());
        instance.mHeaderItems = new JSONArray();
        // The single header object is wrapped in a one-element array so it can use the same
        // LayoutAdapter as the main list.
        if (instance.getData().has("headerItem")) {
            instance.mHeaderItems.put(instance.getData().optJSONObject("headerItem"));
        }
        instance.mFooterItems = new JSONArray();
        if (instance.getData().has("footerItem")) {
            instance.mFooterItems.put(instance.getData().optJSONObject("footerItem"));
        }
        instance.mStyles = instance.getData().optJSONArray("rowStyles");
        return instance;
    }

    @Override
    protected void restoreArguments() {
        // Tested before super.restoreArguments, which reads the data back, so null here marks a
        // fragment re-created by the system.
        boolean recreated = getData() == null;
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (recreated) {
            mItems = ContentCondition.getInstance(requireContext()).filterItemsByVisibility(getData().optJSONArray("items"), getAppFragment().getApp());
            if (getData().has("headerItem")) {
                mHeaderItems.put(getData().optJSONObject("headerItem"));
            }
            if (getData().has("footerItem")) {
                mFooterItems.put(getData().optJSONObject("footerItem"));
            }
            mStyles = getData().optJSONArray("rowStyles");
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_layout, container, false);
        mMainView = mLayout.findViewById(R.id.recyclerView);
        mHeaderView = mLayout.findViewById(R.id.recyclerViewHeader);
        mFooterView = mLayout.findViewById(R.id.recyclerViewFooter);

        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Rows are spaced by the "vertical" value of "marginCells", if present.
        mMainView.addItemDecoration(new DividerDecorator(getData().optJSONObject("marginCells")));
        mMainView.setAdapter(new LayoutAdapter(mItems, mStyles, getAppFragment(), this));
        mMainView.setLayoutManager(mLinearLayoutManager);

        if (mHeaderItems != null && mHeaderItems.length() > 0) {
            mHeaderView.addItemDecoration(new DividerDecorator(getData().optJSONObject("marginCells")));
            mHeaderView.setAdapter(new LayoutAdapter(mHeaderItems, mStyles, getAppFragment(), this));
            mHeaderView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mHeaderView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            // With no header item, its RecyclerView is detached from the layout instead of being
            // left empty.
            mLayout.removeView(mHeaderView);
        }

        if (mFooterItems != null && mFooterItems.length() > 0) {
            mFooterView.addItemDecoration(new DividerDecorator(getData().optJSONObject("marginCells")));
            mFooterView.setAdapter(new LayoutAdapter(mFooterItems, mStyles, getAppFragment(), this));
            mFooterView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mFooterView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            mLayout.removeView(mFooterView);
        }

        // Restored after the adapter and layout manager are set, so the saved position applies to
        // the rebuilt list.
        if (mSavedState != null) {
            mLinearLayoutManager.onRestoreInstanceState(mSavedState);
        }

        for (Map map : mMaps) {
            map.prepare();
        }

        if (getView() != null) {
            String backgroundColor = getData().optString("backgroundColor", "");
            // The background is changed only when "backgroundColor" is non-empty; otherwise the
            // layout's own background stays.
            if (!backgroundColor.isEmpty()) {
                getView().setBackgroundColor(Color.iOSAlphaColor(backgroundColor));
            }
        }
    }

    /**
     * Adds a top offset to every row except the first. That offset is "vertical" in dp converted
     * to pixels and truncated, so 5 at density 1.5 gives 7 px. Rows with position -1 (NO_POSITION)
     * also get none.
     */
    private class DividerDecorator extends RecyclerView.ItemDecoration {
        private int mMargin = 0;

        private DividerDecorator(JSONObject marginSize) {
            if (marginSize != null) {
                // getResources comes from the enclosing fragment, so the decorator must be built
                // while the fragment is attached.
                mMargin = (int) (marginSize.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position > 0) {
                outRect.top = mMargin;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Relies on onViewCreated having set mLinearLayoutManager; the state is read after
        // super.onDestroyView.
        mSavedState = mLinearLayoutManager.onSaveInstanceState();
        for (Map map : mMaps) {
            map.saveCamera();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        for (Map map : mMaps) {
            map.lowMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Map map : mMaps) {
            map.resume();
        }
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }

    /**
     * Callback from LayoutAdapter.Listener; the map is then included in every lifecycle loop
     * above.
     */
    @Override
    public void addMap(Map newMap) {
        mMaps.add(newMap);
    }
}
