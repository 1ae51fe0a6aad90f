/*
 * Keeps a queue of JSON payloads waiting for upload in the UploadStaging table, each tagged with a
 * device id, a last good read anchor and a save time. save adds an entry stamped with the current
 * time, and getEarliestJson returns the entry with the oldest stamp. delete removes an entry by
 * id, and updateTimestamp restamps an entry with the current time, which moves it behind every
 * entry stamped earlier. The id carried in StagingData is the key that delete and updateTimestamp
 * expect.
 */
package com.drasatia.mylinx.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Date;

import timber.log.Timber;

import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.ROWID_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.UPLOAD_STAGING_TABLE;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.UPLOAD_STAGING_TABLE_DEVICE_ID_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.UPLOAD_STAGING_TABLE_ID_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.UPLOAD_STAGING_TABLE_JSON_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.UPLOAD_STAGING_TABLE_LAST_GOOD_READ_ANCHOR_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.UPLOAD_STAGING_TABLE_TIMESTAMP_COL;

public class DbUploadStagingHelper {

    /**
     * One staged entry as read back by getEarliestJson. Its id is the UploadStaging Id value that
     * is later passed to delete or updateTimestamp.
     */
    public static class StagingData
    {
        public int id;
        public String deviceId;
        public String json;
        public byte[] lastGoodReadAnchor;

        public StagingData() {
        }
    }

    // =============================== Private Data ===============================

    private static final String TAG = DbUploadStagingHelper.class.getSimpleName();

    // =============================== Public Methods ===============================

    public static StagingData getEarliestJson(SQLiteDatabase db) {

        db.beginTransaction();
        Cursor cursor;
        try {
            // The query sorts by Timestamp ascending with a limit of "1", so at most one row comes
            // back: the one with the oldest stamp. Entries with equal stamps come in whatever
            // order SQLite gives.
            cursor = db.query (true, UPLOAD_STAGING_TABLE,
                    new String[] {UPLOAD_STAGING_TABLE_DEVICE_ID_COL, UPLOAD_STAGING_TABLE_ID_COL,
                            UPLOAD_STAGING_TABLE_JSON_COL, UPLOAD_STAGING_TABLE_LAST_GOOD_READ_ANCHOR_COL},
                null, null, null, null,
                    UPLOAD_STAGING_TABLE_TIMESTAMP_COL, "1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Timber.d("getEarliestJson: cursor records: " + cursor.getCount());
        StagingData stagingData = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int lastGoodReadColIdx = cursor.getColumnIndex(UPLOAD_STAGING_TABLE_LAST_GOOD_READ_ANCHOR_COL);
            int deviceIdColIdx = cursor.getColumnIndex(UPLOAD_STAGING_TABLE_DEVICE_ID_COL);
            int idColIdx = cursor.getColumnIndex(UPLOAD_STAGING_TABLE_ID_COL);
            int jsonColIdx = cursor.getColumnIndex(UPLOAD_STAGING_TABLE_JSON_COL);

            // All four columns must be present and json and deviceId must be non-empty. Otherwise
            // null is returned even though a row exists, and newer entries are not looked at in
            // that call. The anchor bytes are not checked.
            if (lastGoodReadColIdx >= 0 &&
                    deviceIdColIdx >= 0 &&
                    idColIdx >= 0 &&
                    jsonColIdx >= 0) {

                byte[] lastGoodRead = cursor.getBlob(lastGoodReadColIdx);
                String deviceId = cursor.getString(deviceIdColIdx);
                int id = cursor.getInt(idColIdx);
                String json = cursor.getString(jsonColIdx);

                if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(deviceId)) {
                    stagingData = new StagingData();
                    stagingData.lastGoodReadAnchor = lastGoodRead;
                    stagingData.deviceId = deviceId;
                    stagingData.id = id;
                    stagingData.json = json;
                }
            }
        }
        cursor.close();
        return stagingData;
    }

    public static void delete(SQLiteDatabase db, int id) {

        // The row counts taken before and after the delete are used only for the log line below.
        // Each query is capped at 1000 rows, so the logged counts never exceed 1000.
        Cursor cursor = db.query (true, UPLOAD_STAGING_TABLE,
                new String[]{ROWID_COL},
                null, null,
                null, null,
                null, "1000");
        int before = cursor.getCount();
        cursor.close();


        // Id is the table's primary key, so this removes at most one row. rows is 0 when no row
        // matches.
        int rows =
        db.delete (UPLOAD_STAGING_TABLE,
                UPLOAD_STAGING_TABLE_ID_COL + "=?",
                new String[] {Integer.toString(id)});

        cursor = db.query (true, UPLOAD_STAGING_TABLE,
                new String[]{ROWID_COL},
                null, null,
                null, null,
                null, "1000");

        Timber.d("delete: rows deleted: " + rows + ", remaining: "
                + cursor.getCount() + " , before: " + before + " for id: " + id);
        cursor.close();
    }

    public static void save(SQLiteDatabase db, String deviceId, String json, byte[] lastGoodRead) {

        ContentValues values = new ContentValues();
        // No Id is put, so SQLite assigns a fresh Id because the column is an INTEGER PRIMARY KEY,
        // and each call adds a new entry.
        values.put(UPLOAD_STAGING_TABLE_DEVICE_ID_COL, deviceId);
        values.put(UPLOAD_STAGING_TABLE_JSON_COL, json);
        // The stamp is in milliseconds since the epoch, and getEarliestJson orders by this value.
        values.put(UPLOAD_STAGING_TABLE_TIMESTAMP_COL, new Date().getTime());
        values.put(UPLOAD_STAGING_TABLE_LAST_GOOD_READ_ANCHOR_COL, lastGoodRead);

        db.beginTransaction();
        try {
            //Insert the record, replacing on conflict:
            long result = db.insertWithOnConflict(UPLOAD_STAGING_TABLE, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            Timber.d("save, insert result: " + result);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void updateTimestamp(SQLiteDatabase db, int id) {

        ContentValues values = new ContentValues();
        // Restamping moves the entry to the back of the queue. For example, with entries stamped
        // 100 and 200, restamping the first one to 300 makes the 200 entry the next one
        // getEarliestJson returns.
        values.put(UPLOAD_STAGING_TABLE_TIMESTAMP_COL, new Date().getTime());

        int rowsAffected = db.update(UPLOAD_STAGING_TABLE, values,
                UPLOAD_STAGING_TABLE_ID_COL + "=?",
                new String[] {Integer.toString(id) });
        Timber.d("updateTimestamp: rowsAffected: " + rowsAffected);
    }
}
