/*
 * Opens the app's SQLite database cartools.db at schema version 1 through ORMLite and creates a
 * table for every entity class listed in TABLES. It is a process-wide singleton. init must run
 * before getInstance, which otherwise returns null, and entity classes such as PositionMapInfo
 * fetch their DAOs from it.
 */
package com.prilalio.cartools.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.prilalio.cartools.bean.DestinationLocation;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.bean.PositionMapInfo;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.bean.VideoInfo;

import java.sql.SQLException;

/**
 * 应用数据库
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final Class<?>[] TABLES = {UserInfo.class, PhotoInfo.class, VideoInfo.class,
            VideoFileInfo.class, DestinationLocation.class, PositionMapInfo.class};

    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        super(context, "cartools.db", null, 1);
    }

    public static void init(Context context) {
        // Using the application context keeps the helper from holding on to the Activity or
        // Service that called init.
        sInstance = new DatabaseHelper(context.getApplicationContext());
    }

    public static DatabaseHelper getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves existing tables alone. Any SQLException is rethrown
            // unchecked, so opening the database fails rather than continuing with missing tables.
            for (Class<?> table : TABLES)
                TableUtils.createTableIfNotExists(connectionSource, table);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
