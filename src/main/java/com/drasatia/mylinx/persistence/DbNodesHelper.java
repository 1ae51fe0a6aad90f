/*
 * Stores and restores the node details shown on screen, using the NodeInfo table defined in
 * PersistenceOpenHelper. saveNodeInfo writes one DisplayNodeInfo as a row, loadNodesInfo reads
 * every row back into a new list, and clearSavedNodes empties the table. Each method works on a
 * database the caller has already opened and never closes it, so opening and closing stay with the
 * caller, for example through PersistenceSingleton.
 */
package com.drasatia.mylinx.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drasatia.mylinx.display.DisplayNodeInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.NODE_INFO_TABLE;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.NODE_INFO_TABLE_DESCRIPTION_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.NODE_INFO_TABLE_HARDWARE_VERSION_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.NODE_INFO_TABLE_SERIAL_NUMBER_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.NODE_INFO_TABLE_SOFTWARE_VERSION_COL;
import static com.drasatia.mylinx.persistence.PersistenceOpenHelper.NODE_INFO_TABLE_TYPE_COL;

public class DbNodesHelper {

    // =============================== Private Data ===============================

    private static final String TAG = DbNodesHelper.class.getSimpleName();

    // =============================== Public Methods ===============================

    public static void clearSavedNodes(SQLiteDatabase db) {
        // Passing null as the where clause deletes every row in NodeInfo.
        db.delete (NODE_INFO_TABLE, null, null);
    }

    public static List<DisplayNodeInfo> loadNodesInfo(SQLiteDatabase db) {

        // When the table is empty this list is returned as is, so callers get an empty list rather
        // than null.
        List<DisplayNodeInfo> nodeInfos = new ArrayList<>();

        Cursor cursor = null;
        db.beginTransaction();
        try {
            //Get nodes from database db:
            //for each node record:
            //  read the display values for this node
            cursor = db.query (true, NODE_INFO_TABLE, null, null, null,
                    null, null, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Timber.d("loadNodesInfo: cursor records: " + cursor.getCount());
        // The query names no ordering, so the list follows whatever order SQLite returns. Because
        // distinct is set, two saves with identical values come back as a single entry.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Indexes are looked up once per cursor. A column the cursor lacks gives -1, and the
            // checks below then skip that field so it stays unset on the node.
            int descIdx = cursor.getColumnIndex(NODE_INFO_TABLE_DESCRIPTION_COL);
            int hardwareVerIdx = cursor.getColumnIndex(
                    NODE_INFO_TABLE_HARDWARE_VERSION_COL);
            int typeIdx = cursor.getColumnIndex(NODE_INFO_TABLE_TYPE_COL);
            int serNumIdx = cursor.getColumnIndex(NODE_INFO_TABLE_SERIAL_NUMBER_COL);
            int softwareIdx = cursor.getColumnIndex(NODE_INFO_TABLE_SOFTWARE_VERSION_COL);

            do {
                DisplayNodeInfo displayNodeInfo = new DisplayNodeInfo();
                String strVal;
                if (descIdx >= 0) {
                    strVal = cursor.getString(descIdx);
                    // Null or empty text is skipped, so the field keeps the state a new
                    // DisplayNodeInfo gives it instead of being set to an empty value.
                    if (!TextUtils.isEmpty (strVal))
                        displayNodeInfo.moduleDescription.set (strVal, true, true);
                }
                if (hardwareVerIdx >= 0) {
                    strVal = cursor.getString(hardwareVerIdx);
                    if (!TextUtils.isEmpty (strVal))
                        displayNodeInfo.hardwareVersion.set (strVal, true, true);
                }
                if (typeIdx >= 0) {
                    // Type is read as an int with no empty check, unlike the text columns.
                    int moduleType = cursor.getInt (typeIdx);
                    displayNodeInfo.moduleType.set (moduleType, true, true);
                }
                if (serNumIdx >= 0) {
                    strVal = cursor.getString(serNumIdx);
                    if (!TextUtils.isEmpty (strVal))
                        displayNodeInfo.serialNumber.set (strVal, true, true);
                }
                if (softwareIdx >= 0) {
                    strVal = cursor.getString(softwareIdx);
                    if (!TextUtils.isEmpty (strVal))
                        displayNodeInfo.softwareVersion.set (strVal, true, true);
                }
                nodeInfos.add (displayNodeInfo);
            } while (cursor.moveToNext());
        }
        // The cursor was opened by this method and is closed here; the database itself stays open.
        cursor.close();
        return nodeInfos;
    }

    public static void saveNodeInfo(SQLiteDatabase db, DisplayNodeInfo nodeInfo) {

        ContentValues values = new ContentValues();

        // Only fields marked valid become columns. The rest are left out of the insert and stay
        // NULL in the new row. For example, a node with only serialNumber valid is stored with
        // SerialNumber set and the other four columns NULL.
        if (nodeInfo.hardwareVersion.isValid)
            values.put(NODE_INFO_TABLE_HARDWARE_VERSION_COL, nodeInfo.hardwareVersion.value);
        if (nodeInfo.moduleDescription.isValid)
            values.put(NODE_INFO_TABLE_DESCRIPTION_COL, nodeInfo.moduleDescription.value);
        if (nodeInfo.moduleType.isValid)
            values.put(NODE_INFO_TABLE_TYPE_COL, nodeInfo.moduleType.value);
        if (nodeInfo.serialNumber.isValid)
            values.put(NODE_INFO_TABLE_SERIAL_NUMBER_COL, nodeInfo.serialNumber.value);
        if (nodeInfo.softwareVersion.isValid)
            values.put(NODE_INFO_TABLE_SOFTWARE_VERSION_COL, nodeInfo.softwareVersion.value);

        // With no valid field nothing is written, so an empty row is never inserted.
        if (values.size() > 0) {
            // NodeInfo declares no key or unique column, so the replace rule has nothing to match
            // and each call adds a row. Rows from earlier saves remain until clearSavedNodes runs.
            db.beginTransaction();
            try {
                //Insert the record, replacing on conflict:
                long result = db.insertWithOnConflict(NODE_INFO_TABLE, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.d("saveNodeInfo, insert result: " + result);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
