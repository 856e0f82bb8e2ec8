package com.cyvibex.core.model;

import S1.a_2;

import android.content.Context;

import com.cyvibex.core.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import k4.b_2;

import l4.c_2;
import l4.d_2;
import l4.e_2;

import t1.l_2;
import t1.m_2;

/**
 * One-time setup of the shared singletons and the image cache.
 */
public class CyvibexCore {
    private static Boolean sInitialized = false;

    public static void initialize(Context context) {
        // Later calls do nothing once the flag is set.
        if (!sInitialized) {

            // Failures in this block are only printed, and setup carries on either way.
            try {
                a_2.a(context);

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null,null);
                sslContext.createSSLEngine();
            } catch (m_2 | l_2 | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }

            // The flag is set before the singletons are built, so a throw below still leaves later
            // calls as no-ops.
            sInitialized = true;
            AppList.initInstance(context);
            Config.initInstance(context);
            ActivitiesList.initInstance(context);
            // Server must exist before the categories request below, which reaches it through
            // getInstance.
            Server.initInstance(context);

            // Config must already be initialised here. Categories are only fetched when custom
            // categories are enabled.
            if (Config.getInstance().hasCustomCategories()) {
                CategoriesList.initInstance();
                Server.getInstance().getCategoriesAsync(Config.getInstance().getUserId());
            }

            // cache config
            e_2 config = new e_2.b_2(context)
                    .u(new c_2.b_2()
                            .C(R.drawable.image_default)
                            .B(R.drawable.image_error)
                            .u(true)
                            .v(true)
                            .t())
                    .v(new g4.b_2(u4.e_2.a(context)))
                    .x(50 * 1024 * 1024) // 50 Mb
                    .w(500)
                    .z(new b_2(2 * 1024 * 1024)) // 2 MB
                    .A(2 * 1024 * 1024)
                    .B(13)
                    .t();
            // In the config built above, 50 Mb is 50 * 1024 * 1024 = 52,428,800 bytes and each 2
            // MB value is 2,097,152 bytes.
            d_2.g().h(config);
        }
    }
    /**
     * This only stops location updates. Nothing set up by initialize is released.
     */
    public static void pause(Context context) {
        ContentCondition.getInstance(context).stopUpdatingLocation();
    }
}
