/*
 * Sets up the shared singletons and libraries in one call. Server gets the activity and Config,
 * and Preferences keeps the application context. The image loader is built once per process with
 * memory and disk caching, and the Prefs library is bound to the package's preferences. When a
 * listener is given, the server's defaults are then fetched and reported to it.
 */
package com.belrenia.core.model;

import com.koushikdutta.async.future.FutureCallback;

import android.app.Activity;
import android.content.Context;

import com.belrenia.core.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.pixplicity.easyprefs.library.Prefs;

public class Core {

    public static void init(Activity activity, Config config, FutureCallback<Boolean> listener) {
        // Server and Preferences are configured first, so the getDefaults call at the end runs
        // against a configured Server and later Preferences reads find their context.
        Server.getInstance().configure(activity, config);
        Preferences.getInstance().configure(activity);

        // Image loader is set up only once per process.
        if (!ImageLoader.getInstance().isInited()) {
            // Images fade in over 300 ms, show a placeholder drawable while loading and follow
            // EXIF orientation.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .showImageOnLoading(R.drawable.downloading_drawable)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(activity)
                    .defaultDisplayImageOptions(options)
                    .build();
            ImageLoader.getInstance().init(configuration);
        }
        // Library setup with context, private mode, package name and enabled flag.
        new Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        if (listener != null) {
            Server.getInstance().getDefaults(listener);
        }
    }
}
