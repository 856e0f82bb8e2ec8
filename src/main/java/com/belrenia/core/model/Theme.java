package com.belrenia.core.model;

import android.app.Activity;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

public class Theme {

    /**
     * Paints the toolbar and the status bar in the main colour of the configuration given to Core.init.
     */
    public static void configureActivity(Activity activity, Toolbar toolbar) {
        int color = Server.getInstance().getConfig().getMainColor();

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);

        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }
}
