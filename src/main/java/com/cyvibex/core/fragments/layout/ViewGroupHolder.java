package com.cyvibex.core.fragments.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;

import org.json.JSONArray;

/**
 * Holder for a group component. Its "views" are stacked one under another through a nested
 * LayoutAdapter, inside the group's margin, padding and background, as a slider lays out its pages.
 */
class ViewGroupHolder extends SliderViewHolder {

    private ViewGroupHolder(View view, AppFragment fragment, JSONArray styles, LayoutAdapter.Listener listener) {
        super(view, fragment, styles, listener, R.id.layoutGroup, LinearLayoutManager.VERTICAL);
    }

    static ViewGroupHolder getViewHolder(ViewGroup parent, AppFragment fragment, JSONArray styles, LayoutAdapter.Listener listener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_group, parent, false);

        return new ViewGroupHolder(view, fragment, styles, listener);
    }
}
