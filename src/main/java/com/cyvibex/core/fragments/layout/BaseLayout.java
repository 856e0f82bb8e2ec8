/*
 * Serves as the shared base for layout view holders, keeping the owning AppFragment and, as
 * context, that fragment's activity. It turns JSON component settings into view state. Margins and
 * paddings come from a JSON object in which "vertical" and "horizontal" give defaults that "top",
 * "right", "bottom" and "left" override, and are then scaled from dp to pixels by display density.
 * configureTextView combines those helpers with width, alignment, gravity and color settings.
 * addLink wires a click to AppFragment.goToContent and adds fade feedback on touch.
 */
package com.cyvibex.core.fragments.layout;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;
import com.cyvibex.core.tools.Color;
import com.cyvibex.core.tools.ViewTools;

import org.json.JSONObject;

class BaseLayout extends RecyclerView.ViewHolder {
    static final float FONT_SIZE_FACTOR = 10.0f;
    /**
     * Extra dp added on every side of text padding unless the component sets absolutePadding.
     */
    private static final int BASE_PADDING= 9;

    protected Context mContext;
    protected AppFragment mAppFragment;
    /**
     * A single listener instance shared by every linked view of this holder.
     */
    protected View.OnTouchListener mTouchFeedbackListener = this::onTouchFeedback;

    BaseLayout(View rootView, AppFragment fragment){
        super(rootView);
        this.mAppFragment= fragment;
        this.mContext= fragment.getActivity();
    }

    /**
     * A press fades the view to half opacity, and a release or cancel fades it back to full; the
     * animation starts from the view's alpha property.
     */
    boolean onTouchFeedback(View v, MotionEvent event) {
        float alpha = -1f;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            alpha = 0.5f;
        else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
            alpha = 1f;

        // Moves and other actions leave alpha at -1 and start no animation; setFillAfter keeps the
        // faded or restored look after the 150 ms run ends.
        if (alpha >= 0) {
            Animation animation = new AlphaAnimation(v.getAlpha(), alpha);
            animation.setDuration(150);
            animation.setFillAfter(true);
            v.startAnimation(animation);
        }
        // Returning false leaves the event unconsumed, so the click listener set in addLink still
        // fires on release.
        return false;
    }

    void addLink(JSONObject layout, View view) {
        if (layout.has("link")) {
            // The link lives in the view's tag and is read at click time, so the handler follows
            // the link from the latest bind.
            view.setTag(layout.optString("link"));
            view.setOnClickListener(v -> {
                Fragment fragment = ViewTools.findFragmentFromView(v);
                getAppFragment().goToContent((String)v.getTag(), fragment);
            });
            view.setOnTouchListener(mTouchFeedbackListener);
        }
        else {
            // Holders are recycled, so both listeners are cleared; otherwise a view last bound to
            // a linked component would keep its old link and feedback.
            view.setOnClickListener(null);
            view.setOnTouchListener(null);
        }
    }

    SpanRect getMargin(JSONObject component) {
        return getMargin(component, "margin");
    }

    SpanRect getMarginByKey(JSONObject component, String key) {
        return getMargin(component, key);
    }

    SpanRect getPadding(JSONObject component) {
        return getMargin(component, "padding");
    }

    void configurePadding(View view, JSONObject component) {
        configurePadding(view, component, "padding", false);
    }

    void configureTextPadding(View view, JSONObject component) {
        configurePadding(view, component, "padding", true);
    }

    /**
     * Uses the same rule as getMargin: sides fall back to vertical or horizontal, and a missing
     * key leaves all four at 0.
     */
    private void configurePadding(View view, JSONObject component, String key, Boolean fixedPadding) {
        int paddingTop = 0;
        int paddingRight = 0;
        int paddingBottom = 0;
        int paddingLeft = 0;

        if (component.has(key)) {
            JSONObject jsonMargin = component.optJSONObject(key);
            int vertical = jsonMargin.optInt("vertical", 0);
            int horizontal = jsonMargin.optInt("horizontal", 0);
            paddingTop = jsonMargin.optInt("top", vertical);
            paddingRight = jsonMargin.optInt("right", horizontal);
            paddingBottom = jsonMargin.optInt("bottom", vertical);
            paddingLeft = jsonMargin.optInt("left", horizontal);
        }

        // BASE_PADDING is added before scaling, so a top of 4 becomes 13 dp, which at density 2.0
        // is 26 px.
        if (fixedPadding && !component.optBoolean("absolutePadding")) {
            paddingTop += BASE_PADDING;
            paddingRight += BASE_PADDING;
            paddingBottom += BASE_PADDING;
            paddingLeft += BASE_PADDING;
        }

        // The (int) casts truncate, so 3 dp at density 1.5 gives 4 px, not 4.5.
        float scale = getResources().getDisplayMetrics().density;
        paddingTop = (int) (paddingTop * scale);
        paddingRight = (int) (paddingRight * scale);
        paddingBottom = (int) (paddingBottom * scale);
        paddingLeft = (int) (paddingLeft * scale);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Example: {"vertical":4,"left":2} gives top 4, bottom 4, left 2 and right 0; at density 2.0
     * that yields 8, 0, 8 and 4 px for top, right, bottom and left.
     */
    private SpanRect getMargin(JSONObject component, String key) {
        SpanRect margin= new SpanRect();

        if (component.has(key)) {
            JSONObject jsonMargin = component.optJSONObject(key);
            margin.top = margin.bottom = jsonMargin.optInt("vertical", 0);
            margin.left = margin.right = jsonMargin.optInt("horizontal", 0);
            margin.top = jsonMargin.optInt("top", margin.top);
            margin.right = jsonMargin.optInt("right", margin.right);
            margin.bottom = jsonMargin.optInt("bottom", margin.bottom);
            margin.left = jsonMargin.optInt("left", margin.left);
        }

        float scale = getResources().getDisplayMetrics().density;
        margin.top = (int)(margin.top * scale);
        margin.right = (int)(margin.right * scale);
        margin.bottom = (int)(margin.bottom * scale);
        margin.left = (int)(margin.left * scale);
        return margin;
    }

    SpanRect getTextMargin(JSONObject component) {
        return getMargin(component, "textMargin");
    }

    void configureTextView(TextView textView, JSONObject component, View relativeComponent, SpannableString content, String colorKey, String backgroundColorKey, String alignKey, String textAlignKey, String marginKey, String paddingKey, int parentWidth) {
        int width= parentWidth;

        // textWidth is a fraction of parentWidth, so 0.5 with 600 px gives 300 px.
        if (component.has("textWidth"))
            width = (int)(component.optDouble("textWidth") * parentWidth);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT);

        // Placement applies only when a related view is given: "m" centers in the parent, "t" pins
        // to the parent's top, and "b" aligns the bottom edge with relativeComponent's id; other
        // values add no rule.
        if (relativeComponent != null && component.has(alignKey)) {
            switch (component.optString(alignKey)) {
                case "m":
                    textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    break;
                case "t":
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    break;
                case "b":
                    textParams.addRule(RelativeLayout.ALIGN_BOTTOM, relativeComponent.getId());
                    break;
            }
        }

        // Gravity falls back to START only when textAlignKey is absent; an unknown value leaves
        // the TextView's current gravity unchanged.
        if (component.has(textAlignKey)) {
            switch (component.optString(textAlignKey)) {
                case "l":
                    textView.setGravity(Gravity.START);
                    break;
                case "c":
                    textView.setGravity(Gravity.CENTER);
                    break;
                case "r":
                    textView.setGravity(Gravity.END);
                    break;
            }
        }
        else
            textView.setGravity(Gravity.START);

        // Margins go on the layout params, while padding, with BASE_PADDING added unless
        // absolutePadding is set, goes on the TextView itself.
        SpanRect textMargin = getMarginByKey(component, marginKey);
        textParams.setMargins(textMargin.left, textMargin.top, textMargin.right, textMargin.bottom);
        configurePadding(textView, component, paddingKey, true);

        textView.setText(content);

        // The background is set on both branches, so a recycled view drops the previous
        // component's background; without colorKey, the theme styles the text instead.
        if (component.has(backgroundColorKey))
            textView.setBackgroundColor(Color.iOSAlphaColor(component.optString(backgroundColorKey)));
        else
            textView.setBackgroundColor(Color.TRANSPARENT);

        if (component.has(colorKey))
            textView.setTextColor(Color.iOSAlphaColor(component.optString(colorKey)));
        else
            getAppFragment().getApp().getTheme().configureLayoutText(textView);

        textView.setLayoutParams(textParams);
    }

    Resources getResources() {
        return getContext().getResources();
    }

    Context getContext() {
        return mContext;
    }

    AppFragment getAppFragment() {
        return mAppFragment;
    }
}
