package com.cyvibex.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while something loads. Back and outside taps do not close it: only
 * dismiss() does.
 */
public class DialogProgress extends Dialog {

    private DialogProgress(Context context) {
        super(context);
    }

    public static DialogProgress show(Context context) {
        DialogProgress dialog = new DialogProgress(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
