/*
 * Renders a JSON array of layout components as a RecyclerView list, with one row per component.
 * The constructor copies the components and gives each one a pixel width. getItemViewType maps
 * each component's "kind" letter to a view type, onCreateViewHolder builds the matching holder
 * through getViewHolder, and onBindViewHolder passes the component to that holder's configure.
 * Row, slider and group holders receive the styles and the listener, and they build LayoutAdapter
 * instances of their own for their cells, so the same path repeats one level down.
 */
package com.cyvibex.core.fragments.layout;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.core.components.Map;
import com.cyvibex.core.fragments.AppFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns these values and both switches dispatch on them. COMPONENT_SEPARATOR
     * is 0, which is also the type that RecyclerView.Adapter returns by default.
     */
    private static final int COMPONENT_SEPARATOR = 0;
    private static final int COMPONENT_PHOTO = 1;
    private static final int COMPONENT_TEXT = 2;
    private static final int COMPONENT_BUTTONS = 3;
    private static final int COMPONENT_MAP = 4;
    private static final int COMPONENT_ROW = 5;
    private static final int COMPONENT_SLIDER = 6;
    private static final int COMPONENT_VIEW_GROUP = 7;

    private AppFragment mAppFragment;
    private Listener mListener;
    private JSONArray mStyles;
    /**
     * Holds the same JSONObject instances that were passed in, so the width the constructor writes
     * is also visible through the caller's array.
     */
    private JSONArray mComponents = new JSONArray();

    public interface Listener {
        /**
         * Called once for each map holder when the holder is created, not on each bind, so the
         * receiver sees every Map instance the list creates.
         */
        void addMap(Map map);
    }

    public LayoutAdapter(JSONArray components, JSONArray styles, AppFragment fragment, Listener listener) {
        super();
        try {
            mAppFragment = fragment;
            mListener = listener;
            mStyles = styles;
            if (components != null) {
                for (int iComp = 0; iComp < components.length(); iComp++) {
                    JSONObject component = components.optJSONObject(iComp);
                    // A component without a width gets the full screen width in pixels. Rows write
                    // their own cell widths before building their adapter, so those widths are
                    // kept. The component object is changed in place.
                    if (!component.has("layoutParamsWidth")) {
                        component.put("layoutParamsWidth", fragment.getResources().getDisplayMetrics().widthPixels);
                    }
                    mComponents.put(component);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a position outside the array.
     */
    private JSONObject getItem(int position) {
        return mComponents.optJSONObject(position);
    }

    protected void configureViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONObject component = getItem(position);
        switch (getItemViewType(position)) {
            case COMPONENT_SEPARATOR:
                ((SeparatorViewHolder) holder).configure(component);
                break;
            case COMPONENT_PHOTO:
                ((PhotoViewHolder) holder).configure(component);
                break;
            case COMPONENT_TEXT:
                ((TextViewHolder) holder).configure(component);
                break;
            case COMPONENT_BUTTONS:
                ((ButtonsViewHolder) holder).configure(component);
                break;
            case COMPONENT_MAP:
                ((MapViewHolder) holder).configure(component);
                break;
            case COMPONENT_ROW:
                ((RowViewHolder) holder).configure(component);
                break;
            case COMPONENT_SLIDER:
                ((SliderViewHolder) holder).configure(component);
                break;
            case COMPONENT_VIEW_GROUP:
                ((ViewGroupHolder) holder).configure(component);
                break;
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Returning false tells RecyclerView not to reuse a holder it could not recycle, so that
        // holder is discarded.
        return false;
    }

    @Override
    public int getItemCount() {
        return mComponents.length();
    }

    /**
     * An unknown or missing kind falls through to the superclass, which returns 0, so such a
     * component is built and bound as a separator.
     */
    public int getItemViewType(int position) {
        String kind = getItem(position).optString("kind");
        switch (kind) {
            case "s":
                return COMPONENT_SEPARATOR;
            case "p":
                return COMPONENT_PHOTO;
            case "t":
                return COMPONENT_TEXT;
            case "b":
                return COMPONENT_BUTTONS;
            case "m":
                return COMPONENT_MAP;
            case "r":
                return COMPONENT_ROW;
            case "l":
                return COMPONENT_SLIDER;
            case "g":
                return COMPONENT_VIEW_GROUP;
            default:
                return super.getItemViewType(position);
        }
    }

    protected RecyclerView.ViewHolder getViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case COMPONENT_SEPARATOR:
                return SeparatorViewHolder.getViewHolder(parent, mAppFragment);
            case COMPONENT_PHOTO:
                return PhotoViewHolder.getViewHolder(parent, mAppFragment);
            case COMPONENT_TEXT:
                return TextViewHolder.getViewHolder(parent, mAppFragment);
            case COMPONENT_BUTTONS:
                return ButtonsViewHolder.getViewHolder(parent, mAppFragment);
            case COMPONENT_MAP:
                MapViewHolder mapViewHolder = MapViewHolder.getViewHolder(parent, mAppFragment);
                // The listener learns about the map as soon as the holder exists, before any
                // component is bound to it.
                mListener.addMap(mapViewHolder.getMap());
                return mapViewHolder;
            case COMPONENT_ROW:
                // These holders get the styles and the listener because they create LayoutAdapters
                // of their own for their child components.
                return RowViewHolder.getViewHolder(parent, mAppFragment, mStyles, mListener);
            case COMPONENT_SLIDER:
                return SliderViewHolder.getViewHolder(parent, mAppFragment, mStyles, mListener);
            case COMPONENT_VIEW_GROUP:
                return ViewGroupHolder.getViewHolder(parent, mAppFragment, mStyles, mListener);
        }
        return null;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        configureViewHolder(holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getViewHolder(parent, viewType);
    }
}
