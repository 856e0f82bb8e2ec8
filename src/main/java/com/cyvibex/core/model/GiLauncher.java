/*
 * Opens the incidence screen for an app: it takes a key, either directly or from data.key of a
 * JSON payload, stores the app in DataHolder, and initializes the incidence core with that key,
 * the app's logo colour and the saved push token. When the core reports success the incidence
 * activity is started; on failure an error dialog is shown whose OK button finishes the calling
 * activity.
 */
package com.cyvibex.core.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;

import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.model.Core;
import com.cyvibex.core.R;
import com.cyvibex.core.base.DataHolder;

import org.json.JSONObject;

public class GiLauncher {

    public static void start(android.app.Activity activity, JSONObject data, App app) {
        start(activity, data.optJSONObject("data").optString("key"), app);
    }

    public static void start(android.app.Activity activity, String key, App app) {
        GiLauncher gi = new GiLauncher();
        gi.show(activity, key, app);
    }

    private void show(android.app.Activity activity, String key, App app) {
        // A null or empty key ends the launch with no dialog and no callback.
        if (key == null || key.isEmpty()) {
            return;
        }
        // Stored before Core.init so the shared holder already has the app when the incidence
        // screen opens.
        DataHolder.setData(app);

        PushStore pushStore = new PushStore(activity);
        // Color.parseColor throws IllegalArgumentException if the logo colour cannot be parsed; an
        // empty one takes white, as the app's theme does. The token is "" when none has been saved.
        Core.init(activity, new com.belrenia.core.model.Config(key, app.getLogoAverageColor().isEmpty() ? Color.WHITE : Color.parseColor(app.getLogoAverageColor()), pushStore.getToken()), (error, ok) -> {
            if (ok) {
                activity.startActivity(new Intent(activity, IncidenceActivity.class));
            } else {
                // Showing a dialog on a finishing or destroyed activity would fail, so in that
                // case the error is dropped silently.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.dialog_error_title)
                            .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> activity.finish())
                            .show();
                }
            }
        });
    }
}
