/*
 * Base for content screens, built from one JSON content object and the app fragment that hosts it.
 * configure stores the content, keeps it as a string in the arguments, and reads the title from
 * the content's "data" object, which getData extracts once and caches. After recreation, onCreate
 * calls restoreArguments, which parses that string again and binds to the app fragment in the
 * activity's container. onViewCreated applies the app theme, or a theme built from the base color
 * when there is no app. onResume puts the title in the toolbar subtitle. Both of these hand the
 * content to the app fragment's default-content check.
 */
package com.cyvibex.core.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyvibex.core.R;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Theme;

import org.json.JSONObject;

public class BaseContentFragment extends Fragment {
    private AppFragment mAppFragment;
    private JSONObject mContent;
    private JSONObject mData;
    private String mTitle;

    /**
     * mContent must be set before getData runs; the content needs a "data" object, or the title
     * lookup calls optString on null.
     */
    public void configure(JSONObject content, AppFragment appFragment){
        mContent = content;
        mAppFragment = appFragment;
        mTitle = getData().optString("title");
        Bundle bundle = new Bundle();
        // Stored as a string so the content outlives the fragment's recreation and can be parsed
        // again.
        bundle.putString("content", content.toString());
        setArguments(bundle);
    }

    public AppFragment getAppFragment() {
        return mAppFragment;
    }

    public JSONObject getContent(){
        return mContent;
    }

    public String getContentId() {
        return mContent.optString("id");
    }

    /**
     * Lazy and cached: null while there is no content or no "data" object, and once set it is not
     * reread.
     */
    public JSONObject getData(){
        if (mData == null && mContent != null){
            mData = mContent.optJSONObject("data");
        }
        return mData;
    }

    public String getTitle() {
        // An empty title or the literal "null" falls back to a string chosen by kind. For example,
        // kind "im" gives content_image_title; an unknown kind returns the raw title unchanged.
        if (mTitle == null || mTitle.isEmpty() || mTitle.equals("null")) {
            if (mContent != null) {
                String type = mContent.optString("kind");
                if (type.equals("dl")) {
                    return getString(R.string.content_detail_list_title);
                } else if (type.equals("im")) {
                    return getString(R.string.content_image_title);
                } else if (type.equals("ig")) {
                    return getString(R.string.content_image_gallery_title);
                } else if (type.equals("lk")) {
                    return getString(R.string.content_link_title);
                } else if (type.equals("vd")) {
                    return getString(R.string.content_video_title);
                } else if (type.equals("ct")) {
                    return getString(R.string.content_contact_title);
                } else if (type.equals("tf")) {
                    return getString(R.string.content_text_title);
                } else if (type.equals("cf")) {
                    return getString(R.string.content_contact_form_title);
                } else if (type.equals("mp")){
                    return getString(R.string.content_map_title);
                }
            }
        }
        return mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreArguments();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the content title as toolbar subtitle, unless it is the default content with a hidden title
        if (getAppFragment() != null && getAppFragment().getApp() != null && mContent != null) {
            // The default content hides its subtitle only when the app also asks to hide the main
            // content's title.
            if (getAppFragment().getApp().getDefaultContentId().equals(mContent.optString("id")) && getAppFragment().getApp().hiddenTitleMainContent()) {
                ((MainActivityInterface) getActivity()).getToolbar().setSubtitle("");
            } else {
                ((MainActivityInterface) getActivity()).getToolbar().setSubtitle(getTitle());
            }
        } else {
            ((MainActivityInterface) getActivity()).getToolbar().setSubtitle("");
        }

        // Let the app fragment check the default content id
        if (mAppFragment != null && mContent != null){
            // Runs on every resume, as well as once in onViewCreated.
            mAppFragment.checkDefaultContentId(mContent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getAppFragment() != null && getAppFragment().getApp() != null) {
            if (getAppFragment().getApp().getTheme() != null) {
                getAppFragment().getApp().configureTheme((MainActivityInterface) getActivity());
                getAppFragment().getApp().getTheme().configureRootView(view);
            }
        } else {
            // Without an app, the view is still styled from the base color in Config.
            new Theme((MainActivityInterface) getActivity(), Config.getInstance().getBaseColor()).configureRootView(view);
        }

        // Let the app fragment check the default content id
        if (mAppFragment != null && mContent != null){
            mAppFragment.checkDefaultContentId(mContent);
        }
    }

    protected void restoreArguments() {
        // Parsing is skipped when data is already present, as after newInstance. After recreation
        // the app fragment field is null, so the app fragment the system restored in the
        // activity's container is taken.
        if (getArguments() != null && getData() == null) {
            try {
                JSONObject content = new JSONObject(getArguments().getString("content"));
                configure(content, (AppFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.container));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
