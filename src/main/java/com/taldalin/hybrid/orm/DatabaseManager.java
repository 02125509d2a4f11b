/*
 * Shares one SQLiteDatabase across callers through a synchronized open count. initializeInstance
 * must run before getInstance, which throws otherwise. Each openDatabase must be paired with a
 * closeDatabase, because the database is opened on the first open and closed only when the count
 * drops back to zero.
 */
package com.taldalin.hybrid.orm;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库的单例，按打开次数计数，全部关闭后才真正关闭
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            // The helper is stored only on the first call; later calls, even with another helper,
            // change nothing.
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + "未初始化，请先调用initializeInstance");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Example: open, open raises the count to 2; close brings it to 1 with the database still
        // open; a second close brings it to 0 and closes it.
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Only the first open after the count has been zero asks the helper for the database;
            // other callers receive the same object.
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}
