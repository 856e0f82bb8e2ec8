/*
 * Shows a Google map component in the layout list, with an optional title. Each holder creates one
 * SupportMapFragment and one Map wrapper when it is constructed. The first configure posts a task
 * that puts the fragment into the inflated container once the view is attached. Every configure
 * then sizes the container, reloads the map from the component and lays out the title.
 */
package com.cyvibex.core.fragments.layout;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;
import com.cyvibex.core.R;
import com.cyvibex.core.components.Map;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;
import com.cyvibex.core.tools.ViewTools;

import org.json.JSONObject;

class MapViewHolder extends BaseLayout {

    private Map mMap;
    private TextView mTextView;
    private RelativeLayout mView;
    private SupportMapFragment mMapFragment;
    /**
     * Set when the fragment transaction is committed, so the fragment is added to the view at most
     * once per holder.
     */
    private boolean mMapAddedToView;

    private MapViewHolder(View view, AppFragment fragment) {
        super(view, fragment);
        mView = view.findViewById(R.id.layoutMap);
        mTextView = view.findViewById(R.id.textView);

        mMapFragment = SupportMapFragment.newInstance();
        mMap = new Map(getContext(), mMapFragment, getAppFragment());
    }

    static MapViewHolder getViewHolder(ViewGroup parent, AppFragment fragment) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_map, parent, false);

        return new MapViewHolder(view, fragment);
    }

    public void configure(JSONObject component) {
        if (!mMapAddedToView) {
            /**
             * Wait for the view to render. This will give us a valid ViewGroup
             * to add the SupportMapFragment.
             */
            mView.post(() -> {
                View mapView = mView.findViewById(R.id.mapView);
                // The flag is checked again inside the task because several binds can queue tasks
                // before the first one runs; only the first task attaches the fragment.
                if (!mMapAddedToView && mapView != null) {

                    // The map is hosted by the child fragment manager of the fragment that
                    // encloses the view, so the map fragment follows that fragment's lifecycle.
                    Fragment fragment = ViewTools.findFragmentFromView(mView);

                    // Every map of a layout has the same container id: an id of its own keeps this
                    // holder's map out of the first map's container.
                    mapView.setId(View.generateViewId());
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    transaction.replace(mapView.getId(), mMapFragment);
                    transaction.commit();

                    mMapAddedToView = true;
                }
            });
        }

        // Map size
        String size = component.optString("size", null);
        int height;
        // With no "size", an explicit "height" in dp is used, or else the container wraps its
        // content. A size of "l" selects 318 dp, "m" selects 198 dp, and any other value selects
        // 98 dp.
        if (size == null) {
            if (component.has("height")) {
                height = component.optInt("height");
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else if (size.equals("l")) {
            height = 318;
        } else if (size.equals("m")) {
            height = 198;
        } else {
            height = 98; // Default
        }
        // Compound assignment truncates the double result back to int. WRAP_CONTENT is not scaled.
        if (height > 0) {
            // Example: size "m" at density 2 inside a row cell with factor 0.5 gives 198 × 2 =
            // 396, then 396 × 0.5 = 198 px.
            height *= getResources().getDisplayMetrics().density;
            height *= component.optDouble("layoutParamsWidthFactor", 1.0);
        }

        // The width is the pixel width set by the adapter or by the enclosing row for this cell.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(component.optInt("layoutParamsWidth"), height);
        SpanRect margin = getMargin(component);
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        mView.setLayoutParams(layoutParams);

        // Draw map
        mMap.initWithData(component, getAppFragment());
        // The map is reinitialized from the component on every bind, since a recycled holder may
        // have shown a different component's map.
        mMap.update();

        mTextView.setVisibility(component.has("title") ? View.VISIBLE : View.GONE);

        SpannableString title = new SpannableString(component.optString("title"));
        // The size span covers the whole title. With no title the span is empty, and the text view
        // has already been hidden above.
        title.setSpan(new RelativeSizeSpan(1f + component.optInt("titleFontSize", 0) / FONT_SIZE_FACTOR), 0, component.optString("title").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        configureTextView(mTextView, component, mView, title, "titleColor", "titleBackgroundColor", "titlePosition", "titleAlign", "titleMargin", "titlePadding", component.optInt("layoutParamsWidth"));
    }

    public Map getMap() {
        return mMap;
    }
}
