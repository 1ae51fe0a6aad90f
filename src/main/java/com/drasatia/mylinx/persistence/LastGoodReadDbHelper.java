/*
 * Persists one anchor byte array per device in the LastGoodRead table, matched on the device id
 * text. loadLastGoodReadAnchor returns the stored anchor or a blank one from Anchor.rawBlank.
 * saveAnchor writes the new anchor over the device's existing row, or adds a row if the device has
 * none.
 */
package com.drasatia.mylinx.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasatia.mylinx.bluetooth.values.Anchor;

import timber.log.Timber;

import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.LAST_GOOD_READ_ANCHOR_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.LAST_GOOD_READ_DEVICE_ID_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.LAST_GOOD_READ_TABLE;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.ROWID_COL;

public class LastGoodReadDbHelper {

    // =============================== Private Data ===============================

    private static final String TAG = LastGoodReadDbHelper.class.getSimpleName();

    // =============================== Public Methods ===============================

    public static byte[] loadLastGoodReadAnchor(SQLiteDatabase db, String deviceId) {

        byte[] anchor = null;

        Cursor cursor = null;
        db.beginTransaction();
        try {
            //Get the anchor stored for this device:
            cursor = db.rawQuery ("SELECT Anchor " +
                            "FROM LastGoodRead " +
                            "WHERE DeviceId = ? ",
                    new String[] {deviceId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Timber.d("loadLastGoodReadAnchor: cursor records: " + cursor.getCount());
        // The blank anchor is the default. Callers receive it when the device has no row, or when
        // the stored blob is null or not exactly Anchor.ANCHOR_LENGTH bytes long.
        anchor = Anchor.rawBlank();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int anchorColIdx = cursor.getColumnIndex(LAST_GOOD_READ_ANCHOR_COL);

            byte[] tmpAnchor = cursor.getBlob(anchorColIdx);
            if (tmpAnchor != null && tmpAnchor.length == Anchor.ANCHOR_LENGTH)
                anchor = tmpAnchor;
        }
        cursor.close();

        return anchor;
    }

    public static void saveAnchor(SQLiteDatabase db, String deviceId, byte[] anchorCopy) {

        Integer id = null;

        db.beginTransaction();
        // Looks up the device's current row first. If one device has several rows, only the rowid
        // of the first one returned is reused.
        Cursor cursor = db.rawQuery ("SELECT rowid " +
                    "FROM LastGoodRead " +
                    "WHERE DeviceId = ? ",
                new String[] {deviceId});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int rowIdColIdx = cursor.getColumnIndex(ROWID_COL);
            id = cursor.getInt(rowIdColIdx);
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(LAST_GOOD_READ_DEVICE_ID_COL, deviceId);
        values.put(LAST_GOOD_READ_ANCHOR_COL, anchorCopy);
        // Putting the existing rowid makes the insert clash with that row, and CONFLICT_REPLACE
        // then overwrites it. Without the rowid, LastGoodRead, which has no key of its own, would
        // gain a second row for the same device.
        if (id != null) values.put(ROWID_COL, id);

        //Insert, or replace the existing row for this device:
        long result = db.insertWithOnConflict(LAST_GOOD_READ_TABLE, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        Timber.d("saveAnchor, insert result: " + result);

        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
