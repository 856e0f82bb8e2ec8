/*
 * Opens the ORMLite-managed SQLite database "apps.db" at version 1, with one table mapped from
 * App. Creating the database builds that table, and any version change drops and rebuilds it,
 * losing the stored rows. getAppDao gives callers the DAO keyed by a String id.
 */
package com.cyvibex.core.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local database of downloaded apps (favourites and recents), one table: App.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "apps.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, App.class);
        } catch (SQLException e) {
            // onCreate cannot declare the checked SQLException, so it is wrapped, and the open
            // fails instead of leaving a database without the table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors such as a missing table, so the drop does not fail on a
            // partly created database.
            TableUtils.dropTable(connectionSource, App.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Rebuilds the table empty after the drop, so no row from the old version survives.
        onCreate(database, connectionSource);
    }

    public Dao<App, String> getAppDao() throws SQLException {
        return getDao(App.class);
    }
}
