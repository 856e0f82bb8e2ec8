/*
 * Lays out a row component as a nested RecyclerView of cells, shaped by a named style from the
 * shared styles array. configure finds the style and works out the width left after margin,
 * padding and chevron. It gives each cell view its own width and passes the cells to a new
 * LayoutAdapter with the same styles and listener. After layout, a posted task moves shorter cells
 * down to the style's vertical positions. The holder listens for touches on the nested list itself
 * and, when a touch is released, opens the link kept in the list's tag.
 */
package com.cyvibex.core.fragments.layout;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;
import com.cyvibex.core.tools.Color;
import com.cyvibex.core.tools.ViewTools;

import org.json.JSONArray;
import org.json.JSONObject;

class RowViewHolder extends BaseLayout implements RecyclerView.OnItemTouchListener {

    private final LayoutAdapter.Listener mListener;
    private final RecyclerView mView;
    private final ImageView mChevronView;
    private final JSONArray mStyles;

    private RowViewHolder(View view, AppFragment fragment, JSONArray styles, LayoutAdapter.Listener listener) {
        super(view, fragment);
        mView = view.findViewById(R.id.layoutRow);
        mChevronView = view.findViewById(R.id.layoutRowChevron);
        mStyles = styles;
        mListener = listener;
    }

    static RowViewHolder getViewHolder(ViewGroup parent, AppFragment fragment, JSONArray styles, LayoutAdapter.Listener listener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_row, parent, false);

        return new RowViewHolder(view, fragment, styles, listener);
    }

    public void configure(JSONObject component) {
        try {
            // A recycled holder drops the previous row's cells, chevron and link first.
            mView.setAdapter(null);
            mView.setTag(null);
            mChevronView.setVisibility(View.GONE);

            JSONObject style = null;
            // The first style whose name matches wins. With no match, nothing below runs and the
            // row stays empty.
            for (int i = 0; mStyles != null && i < mStyles.length() && style == null; i++) {
                if (component.optString("styleId").equals(mStyles.optJSONObject(i).optString("name"))) {
                    style = mStyles.optJSONObject(i);
                }
            }

            if (style != null) {

                int width = component.optInt("layoutParamsWidth");
                // The orientation defaults to horizontal when the style sets none.
                boolean horizontal = style.optString("orientation", "h").equals("h");

                SpanRect margin = getMargin(style);

                // Margin
                width -= margin.width();

                // Padding
                SpanRect padding = getPadding(style);
                width -= padding.width();

                // A chevron overlay of "l" takes the chevron's space from the last cell only, and
                // "a" reserves no space. Any other value, "d" by default, takes the space from the
                // whole row width before the cells are split.
                String chevronOverlay = style.optString("chevronOverlay", "d");
                boolean overlayLastCell = chevronOverlay.equals("l");
                boolean overlay = overlayLastCell || chevronOverlay.equals("a");

                // By default the chevron is shown only when the component has a link; a
                // "chevronHidden" value in the style overrides that.
                if (!style.optBoolean("chevronHidden", !component.has("link"))) {
                    // Example: 20 dp at density 2.625 gives 52.5, which truncates to 52 px.
                    width -= overlay ? 0 : (int) (20 * getResources().getDisplayMetrics().density);
                }

                JSONArray cells = style.optJSONArray("cells");
                JSONArray cellsPosition = style.optJSONArray("cellsPosition");

                JSONArray views = component.optJSONArray("views");
                JSONArray cellViews = new JSONArray();

                // Horizontal rows split the width by the fractions in "cells"; vertical rows give
                // every cell the full width. For width 1000 and cells [0.3, 0.7], the cells get
                // 300 and 700. With overlay "l", the last cell leaves the chevron's 20 dp: at density
                // 1 it takes 0.7 × 980 = 686. The factor is also stored so children such as maps
                // scale their height with it.
                for (int i = 0; i < cells.length(); i++) {
                    int cellWidth = width - (overlayLastCell && cells.length() - 1 == i ? (int) (20 * getResources().getDisplayMetrics().density) : 0);
                    double widthFactor = horizontal ? cells.optDouble(i) : 1.0;
                    JSONObject view = views.optJSONObject(i);
                    // These values are written into the component's own view objects, so the
                    // nested adapter keeps them instead of using the screen width.
                    view.put("layoutParamsWidthFactor", widthFactor);
                    view.put("layoutParamsWidth", (int) (cellWidth * widthFactor));
                    view.put("layoutParamsRowCellPosition", "m");
                    cellViews.put(view);
                }

                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);
                // The nested adapter gets the same styles and listener, so rows inside cells
                // resolve their styles and register their maps in the same way.
                LayoutAdapter adapter = new LayoutAdapter(cellViews, mStyles, getAppFragment(), mListener);
                mView.setAdapter(adapter);
                mView.setLayoutManager(layoutManager);

                if (horizontal && cellsPosition != null) {
                    // Layout position
                    mView.post(() -> {
                        // Runs after the nested list is laid out, when the heights are known. A
                        // cell shorter than the row gets a top margin: with a 300 px row and a 200
                        // px cell, "m" gives 50 and "b" gives 100. "t", the default, leaves the
                        // cell in place.
                        int maxHeight = mView.getHeight();
                        for (int i = 0; i < cellsPosition.length(); i++) {
                            // Children are read by their index on screen, but the position string
                            // is looked up by adapter position.
                            View view = mView.getChildAt(i);
                            if (view != null) {
                                int cellHeight = view.getHeight();
                                if (maxHeight != cellHeight) {
                                    String cellPosition = cellsPosition.optString(mView.getChildAdapterPosition(view), "t");
                                    ViewGroup.MarginLayoutParams vlp = (RecyclerView.LayoutParams) view.getLayoutParams();
                                    if (cellPosition.equals("m")) {
                                        vlp.topMargin = (maxHeight - cellHeight) / 2;
                                    } else if (cellPosition.equals("b")) {
                                        vlp.topMargin = maxHeight - cellHeight;
                                    }
                                    view.setLayoutParams(vlp);
                                }
                            }
                        }
                    });
                }

                // The chevron icon is shown only in horizontal rows.
                if (horizontal && !style.optBoolean("chevronHidden", !component.has("link"))) {
                    // Chevron
                    int resource = R.drawable.ic_row_link;
                    String link = component.optString("link");
                    // The icon reflects what the link does: a call, external browsing, a calendar
                    // event, or a plain link otherwise. The checks run in that order and the first
                    // match wins.
                    if (getAppFragment().getApp().linkWillCall(link)) {
                        resource = R.drawable.ic_row_call;
                    } else if (getAppFragment().getApp().linkWillBrowse(link)) {
                        resource = R.drawable.ic_row_external;
                    } else if (getAppFragment().getApp().linkWillAddCalendar(link)) {
                        resource = R.drawable.ic_row_calendar_event;
                    }
                    mChevronView.setImageResource(resource);

                    String chevronColor = style.optString("chevronColor");
                    if (!chevronColor.isEmpty()) {
                        // Set custom chevron color
                        mChevronView.getDrawable().setColorFilter(Color.iOSAlphaColor(chevronColor), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        // Set default chevron color
                        getAppFragment().getApp().getTheme().configureLayoutChevron(mChevronView);
                    }
                    mChevronView.setVisibility(View.VISIBLE);
                } else {
                    mChevronView.setVisibility(View.GONE);
                }

                // Added once however often the holder is bound again.
                mView.removeOnItemTouchListener(this);
                mView.addOnItemTouchListener(this);
                // The tag holds the link or null; onInterceptTouchEvent reads it to decide whether
                // the row responds to taps.
                mView.setTag(component.optString("link", null));

                // Padding
                configurePadding(mView, style);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();
                layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

                if (style.has("backgroundColor")) {
                    mView.setBackgroundColor(Color.iOSAlphaColor(style.optString("backgroundColor")));
                } else {
                    mView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a style without "cells" or fewer views than cells, is only
            // logged and leaves the row partly configured, without the previous row's cells or link.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Without a link, the row passes touches on to its cells.
        if (mView.getTag() == null) {
            return false;
        }
        // On release, the row opens the link and consumes the event. Other actions go to
        // onTouchFeedback, and its result decides whether the row intercepts them.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            Fragment fragment = ViewTools.findFragmentFromView(mView);
            getAppFragment().goToContent((String) mView.getTag(), fragment);
            return true;
        } else {
            return onTouchFeedback(rv, e);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }
}
