/*
 * Shows content as a modal alert. newInstance reads the title, message and button items from the
 * content data, filters the buttons through ContentCondition visibility rules and, when this is
 * the parent's first content, appends a cancel button tied to the CLOSE sentinel.
 * startPendingIntent inflates the alert layout, lists those buttons through an inline adapter and
 * shows a non-cancelable dialog. Each button dismisses the dialog, then finishes the parent's
 * activity, navigates to its link, or does nothing more when it has no link.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.model.ContentCondition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    public static AlertFragment newInstance(JSONObject content, AppFragment parent) {
        final AlertFragment fragment = new AlertFragment();
        fragment.configure(content, parent);
        // A missing title or message falls back to an empty string, so the TextViews never receive
        // null.
        fragment.mTitle = fragment.getData().optString("title", "");
        fragment.mMessage = fragment.getData().optString("message", "");
        JSONArray buttonJsonArray = fragment.getData().optJSONArray("items");
        // Without an "items" array, a single button labelled with the platform OK string is built;
        // it has no link, so tapping it only dismisses the dialog.
        if (buttonJsonArray == null) {
            buttonJsonArray = new JSONArray();
            JSONObject button = new JSONObject();
            try {
                button.put("text", parent.getActivity().getString(android.R.string.ok));
                buttonJsonArray.put(button);
            } catch (JSONException ignored) {
            }
        }
        // The visibility filter may drop buttons, but the cancel button below is appended
        // afterwards and so is never filtered.
        fragment.mButtons = ContentCondition.getInstance(parent.getContext()).filterItemsByVisibility(buttonJsonArray, parent.getApp());
        // Only the parent's first content gets this cancel button, whose CLOSE link finishes the
        // hosting activity instead of navigating.
        if (parent.isThisFirstContent()) {
            try {
                JSONObject closeBtn = new JSONObject();
                closeBtn.put("text", parent.getActivity().getString(android.R.string.cancel));
                closeBtn.put("link", CLOSE);
                fragment.mButtons.put(closeBtn);
            } catch (JSONException ignored) {
            }
        }
        return fragment;
    }
    /**
     * Sentinel link value that the click handler matches to finish the activity rather than
     * treating it as a content id.
     */
    private static final String CLOSE = "__CLOSE__";
    private String mTitle;
    private String mMessage;
    /**
     * Read by the adapter when it renders, so the array order is the on-screen button order.
     */
    JSONArray mButtons;

    @Override
    public Boolean createNavigableFragment() {
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // The dialog is created empty and gets its custom view at setView below; the click lambdas
        // capture this same dialog instance in order to dismiss it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog dialog = builder.create();
        final LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent root because the dialog, not a view group, hosts the view.
        final View view = inflater.inflate(R.layout.fragment_alert, null);
        ((TextView) view.findViewById(R.id.textViewTitle)).setText(mTitle);
        ((TextView) view.findViewById(R.id.textViewMessage)).setText(mMessage);
        ((TextView) view.findViewById(R.id.textViewMessage)).setText(mMessage);
        ((ListView) view.findViewById(R.id.listView)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mButtons.length();
            }

            @Override
            public JSONObject getItem(int i) {
                // opt returns null rather than throwing for a missing index.
                return (JSONObject) mButtons.opt(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                final JSONObject item = getItem(i);
                final Button button = new Button(activity);
                button.setText(item.optString("text"));
                button.setOnClickListener(v -> {
                    // Dismissing first closes the dialog whether the link finishes the activity,
                    // navigates, or is absent.
                    dialog.dismiss();
                    if (item.has("link")) {
                        if (item.optString("link").equals(CLOSE)) {
                            // Finishing is skipped when the fragment or its activity is already
                            // gone, which leaves only the dismissal.
                            if (getAppFragment() != null && getAppFragment().getActivity() != null)
                                getAppFragment().getActivity().finish();
                        } else {
                            getAppFragment().goToContent(item.optString("link"), getAppFragment());
                        }
                    }
                });
                return button;
            }
        });
        dialog.setView(view);
        // With cancel disabled, back presses and outside taps do nothing, so only a button click
        // closes the alert.
        dialog.setCancelable(false);
        dialog.show();
    }
}
