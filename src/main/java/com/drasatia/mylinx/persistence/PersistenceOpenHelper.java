/*
 * Defines the SQLite database on the device: its name and version, the table and column name
 * constants that the persistence helpers import, and the CREATE TABLE statements. SQLiteOpenHelper
 * calls onCreate when the database file does not yet exist, and onCreate builds all the tables.
 * onUpgrade is called when DATABASE_VERSION is higher than the version stored in an existing file.
 */
package com.drasatia.mylinx.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PersistenceOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MyLiNXDB";
    // Increment the version number when the database structure changes
    // and implement an functionality to migrate old versions of database to new
    private static final int DATABASE_VERSION = 1;

    private static final String CHARACTERISTIC_UINT8_TABLE_NAME = "CharacteristicUInt8";
    private static final String CHARACTERISTIC_UINT8_TABLE_CREATE =
                    "CREATE TABLE " + CHARACTERISTIC_UINT8_TABLE_NAME + "(" +
                    "KindId INTEGER NOT NULL," +
                    "Value  INTEGER " +
                    ")";

    /**
     * Each of the three DisplayValue tables uses a text Id as its primary key, so each Id holds a
     * single value.
     */
    static final String DISPLAY_VALUE_INT_TABLE = "DisplayValueInt";
    private static final String DISPLAY_VALUE_INT_TABLE_CREATE =
            "CREATE TABLE " + DISPLAY_VALUE_INT_TABLE + "(" +
                    "Id TEXT NOT NULL PRIMARY KEY," +
                    "Value INTEGER" +
                    ")";

    static final String DISPLAY_VALUE_FLOAT_TABLE = "DisplayValueFloat";
    private static final String DISPLAY_VALUE_FLOAT_TABLE_CREATE =
            "CREATE TABLE " + DISPLAY_VALUE_FLOAT_TABLE + "(" +
                    "Id TEXT NOT NULL PRIMARY KEY," +
                    "Value INTEGER" +
                    ")";

    static final String DISPLAY_VALUE_STRING_TABLE = "DisplayValueString";
    private static final String DISPLAY_VALUE_STRING_TABLE_CREATE =
            "CREATE TABLE " + DISPLAY_VALUE_STRING_TABLE + "(" +
                    "Id TEXT NOT NULL PRIMARY KEY," +
                    "Value TEXT" +
                    ")";

    /**
     * Stores one anchor blob per device id. The table has no key, so having only one row per
     * device depends on LastGoodReadDbHelper.saveAnchor reusing the existing rowid.
     */
    static final String LAST_GOOD_READ_TABLE = "LastGoodRead";
    static final String LAST_GOOD_READ_DEVICE_ID_COL = "DeviceId";
    static final String LAST_GOOD_READ_ANCHOR_COL = "Anchor";
    static final String LAST_GOOD_READ_CREATE =
            "CREATE TABLE " + LAST_GOOD_READ_TABLE + " (" +
                    LAST_GOOD_READ_DEVICE_ID_COL + " TEXT, " +
                    LAST_GOOD_READ_ANCHOR_COL + " BLOB" +
            ")";

    /**
     * NodeInfo has no primary key or unique column, so an insert never replaces an existing row;
     * rows go away only through a delete.
     */
    static final String NODE_INFO_TABLE = "NodeInfo";
    static final String NODE_INFO_TABLE_DESCRIPTION_COL = "Description";
    static final String NODE_INFO_TABLE_HARDWARE_VERSION_COL = "HardwareVersion";
    static final String NODE_INFO_TABLE_TYPE_COL = "Type";
    static final String NODE_INFO_TABLE_SERIAL_NUMBER_COL = "SerialNumber";
    static final String NODE_INFO_TABLE_SOFTWARE_VERSION_COL = "SoftwareVersion";
    private final static String NODE_INFO_TABLE_CREATE =
            "CREATE TABLE " + NODE_INFO_TABLE + "(" +
                    NODE_INFO_TABLE_TYPE_COL + " INTEGER," +
                    NODE_INFO_TABLE_DESCRIPTION_COL + " TEXT," +
                    NODE_INFO_TABLE_SERIAL_NUMBER_COL + " TEXT," +
                    NODE_INFO_TABLE_SOFTWARE_VERSION_COL + " TEXT," +
                    NODE_INFO_TABLE_HARDWARE_VERSION_COL + " TEXT" +
            ")";

    /**
     * Holds staged uploads. An INTEGER PRIMARY KEY column is SQLite's alias for rowid, so a row
     * inserted without an Id gets the next free number automatically.
     */
    static final String UPLOAD_STAGING_TABLE = "UploadStaging";
    static final String UPLOAD_STAGING_TABLE_ID_COL = "Id";
    static final String UPLOAD_STAGING_TABLE_DEVICE_ID_COL = "DeviceId";
    static final String UPLOAD_STAGING_TABLE_JSON_COL = "Json";
    static final String UPLOAD_STAGING_TABLE_TIMESTAMP_COL = "Timestamp";
    static final String UPLOAD_STAGING_TABLE_LAST_GOOD_READ_ANCHOR_COL = "LastGoodRead";
    static final String UPLOAD_STAGING_CREATE =
        "CREATE TABLE " + UPLOAD_STAGING_TABLE + " ( " +
                UPLOAD_STAGING_TABLE_ID_COL + " INTEGER PRIMARY KEY, " +
                UPLOAD_STAGING_TABLE_DEVICE_ID_COL + " TEXT, " +
                UPLOAD_STAGING_TABLE_JSON_COL + " TEXT, " +
                UPLOAD_STAGING_TABLE_LAST_GOOD_READ_ANCHOR_COL + " BLOB, " +
                UPLOAD_STAGING_TABLE_TIMESTAMP_COL + " INTEGER" +
        ")";

    /**
     * Names SQLite's implicit row id column, which every ordinary table has. In UploadStaging it
     * holds the same value as Id.
     */
    static final String ROWID_COL = "rowid";

    public PersistenceOpenHelper(Context context) {
        // A null cursor factory selects the default cursors. The database is not opened here; it
        // opens on the first getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement fails none of
        // the tables are kept.
        db.execSQL(DISPLAY_VALUE_INT_TABLE_CREATE);
        db.execSQL(DISPLAY_VALUE_FLOAT_TABLE_CREATE);
        db.execSQL(DISPLAY_VALUE_STRING_TABLE_CREATE);
        db.execSQL(LAST_GOOD_READ_CREATE);
        db.execSQL(NODE_INFO_TABLE_CREATE);
        db.execSQL(UPLOAD_STAGING_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logic to migrate/upgrade the database versions
        // to be implemented once the version is changed for the first time
    }
}
