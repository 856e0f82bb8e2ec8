package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvibex.core.R;

import org.json.JSONObject;

/**
 * The screen for a content that cannot be shown: a missing content, an unknown kind, or one
 * whose screen failed to build. The "gi" and "sh" kinds also come here after their launcher or
 * sheet has started; they get no screen.
 */
public class ErrorFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private String mKind = "";

    /**
     * The content may be null or lack "data". Only a content with "data" is configured, since
     * configure reads the title from it; otherwise the screen has no content and no title.
     */
    public static ErrorFragment newInstance(JSONObject content, AppFragment appFragment) {
        ErrorFragment fragment = new ErrorFragment();
        if (content != null) {
            fragment.mKind = content.optString("kind");
            if (content.optJSONObject("data") != null)
                fragment.configure(content, appFragment);
        }
        return fragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        return !mKind.equals("gi") && !mKind.equals("sh");
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // No intent to start
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        if (getAppFragment() != null && getAppFragment().getApp() != null)
            getAppFragment().getApp().getTheme().configureLayoutText((TextView) view.findViewById(R.id.textViewError));
        return view;
    }
}
