/*
 * Draws a separator: a container as wide as the component, holding a colored bar whose height,
 * width, margin, color and horizontal alignment come from the component.
 */
package com.cyvibex.core.fragments.layout;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;
import com.cyvibex.core.tools.Color;

import org.json.JSONObject;

class SeparatorViewHolder extends BaseLayout {

    private FrameLayout mView;
    private FrameLayout mSeparatorView;

    private SeparatorViewHolder(View view, AppFragment fragment) {
        super(view, fragment);
        mView = view.findViewById(R.id.layoutSeparatorContainer);
        mSeparatorView = view.findViewById(R.id.layoutSeparator);
    }

    static SeparatorViewHolder getViewHolder(ViewGroup parent, AppFragment fragment) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_separator, parent, false);

        return new SeparatorViewHolder(view, fragment);
    }

    public void configure(JSONObject component) {

        // The height is in half-dp steps. A height of 1 at density 3 gives 1.5, which truncates to
        // 1 px; a missing height gives 0.
        int height = (int) (0.5 * component.optInt("height") * getResources().getDisplayMetrics().density);
        int width = component.optInt("layoutParamsWidth");

        if (component.has("width")) {
            // "width" is a fraction of the component width, so 0.5 × 1080 gives 540 px.
            width = (int) (component.optDouble("width") * component.optInt("layoutParamsWidth"));
        }

        FrameLayout.LayoutParams layoutParams;

        // The margin narrows the bar by margin.width() and is applied as container padding.
        // Without a margin, the padding is reset to zero for a recycled holder.
        if (component.has("margin")) {
            SpanRect margin = getMargin(component);
            layoutParams = new FrameLayout.LayoutParams(width - margin.width(), height);
            mView.setPadding(margin.left, margin.top, margin.right, margin.bottom);
        } else {
            layoutParams = new FrameLayout.LayoutParams(width, height);
            mView.setPadding(0, 0, 0, 0);
        }

        if (component.has("color")) {
            mSeparatorView.setBackgroundColor(Color.iOSAlphaColor(component.optString("color")));
        } else {
            mSeparatorView.setBackgroundColor(Color.TRANSPARENT);
        }

        // An align value other than "l", "c" or "r" leaves the gravity of the new params unset. A
        // missing align centers the bar.
        if (component.has("align")) {
            switch (component.optString("align")) {
                case "l":
                    layoutParams.gravity = Gravity.START;
                    break;
                case "c":
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case "r":
                    layoutParams.gravity = Gravity.END;
                    break;
            }
        } else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        mSeparatorView.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(component.optInt("layoutParamsWidth"), ViewGroup.LayoutParams.WRAP_CONTENT);
        mView.setLayoutParams(containerLayoutParams);
    }
}
