package com.belrenia.core.model;

import K3.g_2;

import android.app.Activity;

import com.belrenia.core.R;

import l4.c_2;
import l4.d_2;
import l4.e_2;

import p4.b_2;

import v4.a_2;

public class Core {

    public static void init(Activity activity, Config config, g_2 listener) {
        // Preferences must be configured here before anything reads storage through it.
        Server.getInstance().configure(activity, config);
        Preferences.getInstance().configure(activity);

        // Image loader is set up only once per process.
        if (!d_2.g().i()) {
            c_2 options = new c_2.b_2()
                    .x(true)
                    .C(R.drawable.downloading_drawable)
                    .y(new b_2(300))
                    .u(true)
                    .v(true)
                    .t();
            e_2 configuration = new e_2.b_2(activity)
                    .u(options)
                    .t();
            d_2.g().h(configuration);
        }
        // Library setup with context, mode 0, package name and enabled flag.
        new a_2.a_3()
                .b(activity)
                .c(0)
                .d(activity.getPackageName())
                .e(true)
                .a();

        // Without a listener, no defaults request is made.
        if (listener != null) {
            Server.getInstance().getDefaults(listener);
        }
    }
}
