/*
 * Keeps App records in an ORMLite table keyed by a string public id and exposes them as one
 * process-wide instance. initInstance must run once with a Context before getInstance returns
 * anything but null. Reads return an empty list or null when the query fails. A successful save
 * and every clearRecent broadcast LIST_UPDATE_NOTIFICATION through LocalBroadcastManager so
 * listeners can reload.
 */
package com.cyvibex.core.model;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppList {

    /**
     * Set only by initInstance; the first Context passed is kept for both the database helper and
     * broadcasts.
     */
    private static AppList sInstance;
    public static final String LIST_UPDATE_NOTIFICATION = "LIST_UPDATE_NOTIFICATION";
    private Dao<App, String> mDao;
    private Context mContext;

    private AppList(Context context) {
        mContext = context;

        // Runs before the helper opens the database and passes 10 * 1024 * 1024 = 10,485,760
        // bytes.
        CursorWindowSizeHelper.setCursorWindowSize(10 * 1024 * 1024);

        DBHelper helper = OpenHelperManager.getHelper(context, DBHelper.class);

        try {
            mDao = helper.getAppDao();
            // With the ORMLite object cache on, repeated lookups of the same id can return the
            // same App instance.
            mDao.setObjectCache(true);
        } catch (Exception ex) {
        }

    }

    public static AppList getInstance() {
        return sInstance;
    }

    /**
     * Later calls do nothing, even with a different Context.
     */
    public static void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppList(context);
        }
    }

    /**
     * A null app sends the broadcast without the public id extra, which tells receivers that more
     * than one record may have changed.
     */
    private void sendNotification(App appInfo) {
        Intent intent = new Intent(LIST_UPDATE_NOTIFICATION);
        if (appInfo != null) {
            intent.putExtra(App.APPINFO_INTENT_PUBLIC_ID_KEY, appInfo.getPublicId());
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The update has no where clause, so it clears "recent" on every row. The broadcast is sent
     * even if the update throws.
     */
    public void clearRecent() {
        try {
            UpdateBuilder<App, String> builder = mDao.updateBuilder();
            builder.updateColumnValue("recent", false);
            builder.update();
        } catch (Exception ex) {
        }

        sendNotification(null);
    }

    public List<App> getAll() {
        try {
            return mDao.queryForAll();
        } catch (SQLException ex) {
            return new ArrayList<>();
        }
    }

    public App getApp(String publicId) {
        if (publicId.startsWith("@") || publicId.startsWith("-")) {
            publicId = publicId.substring(1);
        }

        try {
            return mDao.queryForId(publicId);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sorts by favorite_position in descending order.
     */
    public List<App> getFavorites() {
        try {
            QueryBuilder<App, String> qb = mDao.queryBuilder();
            Where<App, String> where = qb.where();
            where.eq("favorite", true);
            qb.setWhere(where);
            qb.orderBy("favorite_position", false);
            PreparedQuery<App> preparedQuery = qb.prepare();
            return mDao.query(preparedQuery);
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Sorts by recent_position in descending order.
     */
    public List<App> getRecent() {
        try {
            QueryBuilder<App, String> qb = mDao.queryBuilder();
            Where<App, String> where = qb.where();
            where.eq("recent", true);
            qb.setWhere(where);
            qb.orderBy("recent_position", false);
            PreparedQuery<App> preparedQuery = qb.prepare();
            return mDao.query(preparedQuery);
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * createOrUpdate inserts or replaces the row with the same id. The broadcast is sent only
     * after the write succeeds, and a null app is ignored.
     */
    public void saveAppInfo(App appInfo) {
        if (appInfo != null) {
            try {
                mDao.createOrUpdate(appInfo);
                sendNotification(appInfo);
            } catch (SQLException ex) {
            }
        }
    }
}
