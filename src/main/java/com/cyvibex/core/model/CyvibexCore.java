/*
 * Sets up the library once per process: it refreshes the platform security provider and builds a
 * TLS 1.2 context, creates the app, config, activity and server singletons, starts a category
 * download when the config asks for custom categories, and configures the shared image loader. The
 * static flag makes later calls to initialize do nothing, and pause only stops location updates.
 */
package com.cyvibex.core.model;

import com.google.android.gms.security.ProviderInstaller;

import android.content.Context;

import com.cyvibex.core.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class CyvibexCore {
    /**
     * Set to true even when the security setup fails, so a failed provider install is not retried
     * in the same process.
     */
    private static Boolean sInitialized = false;

    public static void initialize(Context context) {
        if (!sInitialized) {

            try {
                // Lets Play services update the security provider; its exceptions are caught
                // below.
                ProviderInstaller.installIfNeeded(context);

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null key managers, trust managers and random source make the context use the
                // platform defaults.
                sslContext.init(null, null,null);
                sslContext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
                // Failures here are only printed; initialization carries on with whatever provider
                // is present.
                e.printStackTrace();
            }

            sInitialized = true;
            AppList.initInstance(context);
            // Config must exist before the check below and before Server reads it while building
            // requests.
            Config.initInstance(context);
            ActivitiesList.initInstance(context);
            Server.initInstance(context);

            // Categories are loaded only for configs with custom categories; the request ends in a
            // SERVER_DID_LOAD_CATEGORIES broadcast.
            if (Config.getInstance().hasCustomCategories()) {
                CategoriesList.initInstance();
                Server.getInstance().getCategoriesAsync(Config.getInstance().getUserId());
            }

            // cache config
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.image_default)
                            .showImageOnFail(R.drawable.image_error)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build())
                    .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(context)))
                    .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                    .diskCacheFileCount(500)
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024)) // 2 MB
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13)
                    .build();
            // Every image request without its own options shows the default drawable while loading
            // and the error drawable on failure, and is cached in memory and on disk.
            ImageLoader.getInstance().init(config);
        }
    }
    public static void pause(Context context) {
        // Counterpart to initialize for when the host is paused; it does not reset the initialized
        // flag.
        ContentCondition.getInstance(context).stopUpdatingLocation();
    }
}
