package com.cyvibex.core.fragments.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;
import com.cyvibex.core.tools.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder for a slider component. Its "views" are pages side by side, each as wide as the
 * component, swiped one at a time through a nested LayoutAdapter.
 */
class SliderViewHolder extends BaseLayout {

    private final LayoutAdapter.Listener mListener;
    private final RecyclerView mView;
    private final JSONArray mStyles;

    /**
     * A group (ViewGroupHolder) lays out its views the same way, stacked vertically.
     */
    SliderViewHolder(View view, AppFragment fragment, JSONArray styles, LayoutAdapter.Listener listener, int listId, int orientation) {
        super(view, fragment);
        mView = view.findViewById(listId);
        mStyles = styles;
        mListener = listener;

        mView.setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
        // A snap helper can be attached only once per view, so it is done here and not on bind.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            new PagerSnapHelper().attachToRecyclerView(mView);
        }
    }

    static SliderViewHolder getViewHolder(ViewGroup parent, AppFragment fragment, JSONArray styles, LayoutAdapter.Listener listener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_slider, parent, false);

        return new SliderViewHolder(view, fragment, styles, listener, R.id.layoutSlider, LinearLayoutManager.HORIZONTAL);
    }

    public void configure(JSONObject component) {
        try {
            SpanRect margin = getMargin(component);
            SpanRect padding = getPadding(component);
            int width = component.optInt("layoutParamsWidth") - margin.width();

            // Every page takes the width left inside the margin and padding.
            JSONArray views = component.optJSONArray("views");
            JSONArray pages = new JSONArray();
            for (int i = 0; views != null && i < views.length(); i++) {
                JSONObject view = views.optJSONObject(i);
                view.put("layoutParamsWidth", width - padding.width());
                pages.put(view);
            }

            // As in rows, the nested adapter shares the styles and listener so nested rows find
            // their style and nested maps reach the listener.
            mView.setAdapter(new LayoutAdapter(pages, mStyles, getAppFragment(), mListener));

            configurePadding(mView, component);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            mView.setLayoutParams(layoutParams);

            if (component.has("backgroundColor")) {
                mView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundColor")));
            } else {
                mView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
