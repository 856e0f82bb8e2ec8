/*
 * Shows one server image in a zoomable view fitted to the screen. When the content data has a
 * non-empty "link", a single tap opens that link through the app fragment. The image name and link
 * are read from the data at creation or re-creation and kept in fields for onCreateView.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvibex.core.R;
import com.cyvibex.core.model.Server;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class ImageFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    /**
     * Both fields come from optString, which returns an empty string rather than null for a
     * missing key. So null only means they have not been read yet, and restoreArguments relies on
     * this.
     */
    private String mImage;
    private String mLink;

    public static ImageFragment newInstance(JSONObject data, AppFragment appFragment) {
        ImageFragment fragment = new ImageFragment();
        fragment.configure(data, appFragment);
        fragment.mImage = fragment.getData().optString("image");
		fragment.mLink = fragment.getData().optString("link");
        return fragment;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mLink == null) {
            mImage = getData().optString("image");
            mLink = getData().optString("link");
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        ImageViewTouch imageView = rootView.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The URL is the server base plus "resource/image/" plus the image name; a missing name
        // leaves the URL ending in "resource/image/".
        ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resource/image/" + mImage, imageView);

		// The tap passes the link string itself to goToContent.
		if (!mLink.isEmpty()) {
            imageView.setSingleTapListener(() -> getAppFragment().goToContent(mLink, this));
		}

        return rootView;
    }

    @Override
    public void startPendingIntent(Activity activity) {
    }
}
