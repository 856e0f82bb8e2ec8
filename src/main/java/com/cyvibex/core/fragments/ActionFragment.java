/*
 * Turns a content entry into a one-shot local broadcast. newInstance configures the fragment and
 * reads a short action code from its data. startPendingIntent later translates that code into one
 * of the ACTION_* constants and sends it through LocalBroadcastManager as an intent whose action
 * is ACTION.
 */
package com.cyvibex.core.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class ActionFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    public static final String ACTION_LOGOUT_USER_SESSION = "ACTION_LOGOUT_USER_SESSION";
    public static final String ACTION_OPEN_LOGIN_SHEET = "ACTION_OPEN_LOGIN_SHEET";
    public static final String ACTION_OPEN_FAVORITES = "ACTION_OPEN_FAVORITES";
    public static final String ACTION_CLOSE_ACTIVE_SHEET = "ACTION_CLOSE_ACTIVE_SHEET";
    public static final String ACTION_OPEN_MAIN_MENU = "ACTION_OPEN_MAIN_MENU";
    public static final String ACTION_OPEN_RECENT = "ACTION_OPEN_RECENT";
    public static final String ACTION_OPEN_SEARCH_CATEGORIES = "ACTION_OPEN_SEARCH_CATEGORIES";
    public static final String ACTION_OPEN_SEARCH_MAP = "ACTION_OPEN_SEARCH_MAP";
    public static final String ACTION_CLOSE_ALL_ACTIVE_SHEETS = "ACTION_CLOSE_ALL_ACTIVE_SHEETS";
    public static final String ACTION_GO_TO_HOME = "ACTION_GO_TO_HOME";
    public static final String ACTION_OPEN_CAMERA = "ACTION_OPEN_CAMERA";

    /**
     * Used twice: as the broadcast's intent action and as the extra key that carries the resolved
     * constant, so a receiver reads getStringExtra(ACTION).
     */
    public static final String ACTION = "ACTION";
    private String mAction;

    public static ActionFragment newInstance(JSONObject content, AppFragment parent) {
        final ActionFragment fragment = new ActionFragment();
        fragment.configure(content, parent);
        // optString returns an empty string when the data has no "action" key, so mAction is not
        // null here and the switch below cannot throw on it.
        fragment.mAction = fragment.getData().optString("action");
        return fragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        return false;
    }


    @Override
    public void startPendingIntent(Activity activity) {
        // Maps the short action code to an extra and broadcasts it locally
        Intent intent = new Intent(ACTION);
        // Each known code maps to exactly one constant, for example "gth" puts ACTION_GO_TO_HOME.
        // An unmatched code, including the empty string, skips every case, and the intent is still
        // broadcast, just without the ACTION extra.
        switch (mAction) {
            case "lus" :
                intent.putExtra(ACTION, ACTION_LOGOUT_USER_SESSION);
                break;
            case "ols" :
                intent.putExtra(ACTION, ACTION_OPEN_LOGIN_SHEET);
                break;
            case "cas" :
                intent.putExtra(ACTION, ACTION_CLOSE_ACTIVE_SHEET);
                break;
            case "of" :
                intent.putExtra(ACTION, ACTION_OPEN_FAVORITES);
                break;
            case "or" :
                intent.putExtra(ACTION, ACTION_OPEN_RECENT);
                break;
            case "osm" :
                intent.putExtra(ACTION, ACTION_OPEN_SEARCH_MAP);
                break;
            case "gth" :
                intent.putExtra(ACTION, ACTION_GO_TO_HOME);
                break;
            case "om" :
                intent.putExtra(ACTION, ACTION_OPEN_MAIN_MENU);
                break;
            case "caas" :
                intent.putExtra(ACTION, ACTION_CLOSE_ALL_ACTIVE_SHEETS);
                break;
            case "osc" :
                intent.putExtra(ACTION, ACTION_OPEN_SEARCH_CATEGORIES);
                break;
            case "oqr" :
                intent.putExtra(ACTION, ACTION_OPEN_CAMERA);
                break;
        }
        // Prefers the fragment's own activity as the context and falls back to the caller's
        // activity when getActivity() returns null because the fragment is not attached.
        LocalBroadcastManager.getInstance(getActivity() != null ? getActivity() : activity).sendBroadcast(intent);
    }
}
