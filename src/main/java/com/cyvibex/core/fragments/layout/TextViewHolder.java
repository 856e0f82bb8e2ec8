package com.cyvibex.core.fragments.layout;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;

import org.json.JSONObject;

/**
 * Holder for a text component: the "text" in its size, colours and alignment, with margins,
 * padding and an optional link.
 */
class TextViewHolder extends BaseLayout {

    private RelativeLayout mView;
    private TextView mTextView;

    private TextViewHolder(View view, AppFragment fragment) {
        super(view, fragment);
        mView = view.findViewById(R.id.layoutText);
        mTextView = view.findViewById(R.id.textView);
    }

    static TextViewHolder getViewHolder(ViewGroup parent, AppFragment fragment) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_text, parent, false);

        return new TextViewHolder(view, fragment);
    }

    public void configure(JSONObject component) {

        int componentWidth = component.optInt("layoutParamsWidth");

        mView.setLayoutParams(new LinearLayout.LayoutParams(componentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        SpannableString text = new SpannableString(component.optString("text"));
        // fontSize is in tenths over the base size, so 5 gives 1.5 times.
        text.setSpan(new RelativeSizeSpan(1f + component.optInt("fontSize", 0) / FONT_SIZE_FACTOR), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The text margin is taken from the width, so the text stays inside the component.
        SpanRect textMargin = getTextMargin(component);
        configureTextView(mTextView, component, null, text, "textColor", "backgroundColor", null, "textAlign", "textMargin", "padding", componentWidth - textMargin.width());

        if (component.has("hint")) {
            mView.setContentDescription(component.optString("hint"));
        }

        addLink(component, mView);
    }
}
