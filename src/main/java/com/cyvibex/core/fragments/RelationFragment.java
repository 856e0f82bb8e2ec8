/*
 * A content that is never shown as a screen. When started, it sends a local APP_RELATED broadcast
 * carrying the related app's public id.
 */
package com.cyvibex.core.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class RelationFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    public static final String APP_RELATED = "APP_RELATED";
    public static final String APP_RELATED_PUBLIC_ID = "APP_RELATED_PUBLIC_ID";
    /**
     * Read from data "relatedId" in newInstance. optString makes it an empty string when the key
     * is missing.
     */
    private String mRelatedId;

    public static RelationFragment newInstance(JSONObject content, AppFragment fragment) {
        RelationFragment myFragment = new RelationFragment();
        myFragment.configure(content, fragment);
        myFragment.mRelatedId = myFragment.getData().optString("relatedId");
        return myFragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        // False makes callers such as SheetFragment.goToContent call startPendingIntent instead of
        // showing this fragment.
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        Intent intent = new Intent(RelationFragment.APP_RELATED);
        intent.putExtra(RelationFragment.APP_RELATED_PUBLIC_ID, mRelatedId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no activity nothing is sent, because LocalBroadcastManager needs a context.
        if(activity != null) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
