/*
 * SQLite helper for the app's database file; it leaves table creation and upgrades empty, because
 * the tables are built elsewhere.
 */
package com.taldalin.hybrid.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库；表由同步时服务器的元数据建立（SyncDBHelper）
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hybrid.db";
    /**
     * Raising this version runs onUpgrade, which does nothing, so existing tables stay as they
     * are.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 表来自服务器的元数据，此处不建表
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 表结构由同步时补齐，此处不处理
    }
}
