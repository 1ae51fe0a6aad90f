/*
 * Shares one PersistenceOpenHelper and one open database handle across callers and counts how many
 * users hold the handle. Each call to openDatabase, getReadableDatabase or getWritableDatabase
 * must be matched by one closeDatabase. The handle opens on the first call and closes when the
 * count returns to zero.
 */
package com.drasatia.mylinx.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class PersistenceSingleton {

    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static PersistenceSingleton mInstance;
    private SQLiteDatabase mDatabase;
    private PersistenceOpenHelper mOpenHelper = null;

    private PersistenceSingleton(Context context) {
        mOpenHelper = new PersistenceOpenHelper(context);
    }

    /**
     * Only the first caller's context is used to build the helper; contexts passed on later calls
     * are ignored.
     */
    public static synchronized PersistenceSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PersistenceSingleton(context);
        }
        return mInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mOpenHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return openDatabase();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return openDatabase();
    }

    public synchronized void closeDatabase() {
        // Close only when the last user releases the database
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }
}
