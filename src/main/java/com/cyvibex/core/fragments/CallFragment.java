package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Call content: opens the dialer with the "tel" number filled in, instead of showing its own
 * screen. ACTION_DIAL places no call, so no permission is needed.
 */
public class CallFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private String mTel;

    public static CallFragment newInstance(JSONObject content, AppFragment appFragment) {
        CallFragment callFragment = new CallFragment();
        callFragment.configure(content, appFragment);
        callFragment.mTel = callFragment.getData().optString("tel");
        return callFragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        // No navigable fragment is created for this content.
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTel)));
    }
}
