/*
 * Loads and saves DisplayValue objects in three SQLite tables, each row holding an Id and a Value.
 * Doubles go to DisplayValueFloat and strings to DisplayValueString, while Date, Integer and Long
 * all go to DisplayValueInt, with dates stored as milliseconds since the epoch. loadDisplayValue
 * and saveDisplayValueIfValid pick the table by the runtime type of the value the DisplayValue
 * already holds, so a caller must put a value of the right type in before loading. A load only
 * overwrites the value and sets isValid when a row is found, and a save skips values not marked
 * valid.
 */
package com.drasatia.mylinx.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasatia.mylinx.display.DisplayValue;

import java.util.Date;

import timber.log.Timber;

/**
 * Class to make loading and saving display values easier.
 */
public class DbHelper {
    private static final String TAG = "DbHelper";

    /**
     * Removes every row of all three tables; the three deletes are not wrapped in a transaction
     * here.
     */
    public static void clearDisplayValues(SQLiteDatabase db) {
        db.delete("DisplayValueFloat", null, null);
        db.delete("DisplayValueInt", null, null);
        db.delete("DisplayValueString", null, null);
    }

    /**
     * Queries at most one distinct Value for the given Id inside a short transaction. The returned
     * cursor outlives that transaction, and the caller must close it, which each load method does
     * after reading.
     */
    private static Cursor getDisplayValueCursor(SQLiteDatabase db, String table, String id) {
        Cursor cursor = null;
        db.beginTransaction();
        try {
            String[] columns = {"Value"};
            String selection = "Id = ?";
            String[] selectionArgs = {id};
            // With a limit of 1, a table holding several rows for one Id yields just one of them,
            // and with no orderBy there is no set order.
            cursor = db.query(
                    true,       // distinct
                    table,      // table
                    columns,    // columns
                    selection,  // selection
                    selectionArgs, // selectionArgs
                    null,       // groupBy
                    null,       // having
                    null,       // orderBy
                    "1"         // limit
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Dispatches on the runtime type of displayValue.value. A null value matches none of the
     * checks and is only logged, leaving the object untouched. Because Date, Integer and Long
     * share DisplayValueInt, one Id used with two of these types reads the other's number.
     */
    public static void loadDisplayValue(SQLiteDatabase db, DisplayValue displayValue) {
        if (displayValue.value instanceof Date) {
            loadDisplayValueDate(db, (DisplayValue<Date>) displayValue);
        } else if (displayValue.value instanceof Double) {
            loadDisplayValueDouble(db, (DisplayValue<Double>) displayValue);
        } else if (displayValue.value instanceof Integer) {
            loadDisplayValueInteger(db, (DisplayValue<Integer>) displayValue);
        } else if (displayValue.value instanceof Long) {
            loadDisplayValueLong(db, (DisplayValue<Long>) displayValue);
        } else if (displayValue.value instanceof String) {
            loadDisplayValueString(db, (DisplayValue<String>) displayValue);
        } else {
            Timber.e("loadDisplayValue: Type not handled.");
        }
    }

    private static void loadDisplayValueDate(SQLiteDatabase db, DisplayValue<Date> displayValue) {
        // Dates share the integer table with ints and longs; the stored number is epoch
        // milliseconds, as written by the Date save.
        Cursor cursor = DbHelper.getDisplayValueCursor(db, "DisplayValueInt", displayValue.id);
        if (cursor != null) {
            int count = cursor.getCount();
            Timber.d("loadDisplayValue: count: " + count);
            // With no row, value and isValid keep whatever they held before the call, so a preset
            // default survives a missing entry.
            if (count > 0) {
                // A fresh cursor sits before the first row, so this moves it to row 0 before
                // reading.
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                int valueIndex = cursor.getColumnIndex("Value");
                if (valueIndex >= 0) {
                    // e.g. a stored 86400000 becomes a Date one day after the epoch.
                    long value = cursor.getLong(valueIndex);
                    displayValue.value = new Date(value);
                    displayValue.isValid = true;
                    Timber.d("loadDisplayValue: string was: " + value);
                } else {
                    Timber.d("loadDisplayValue: Value column not found.");
                }
            }
            cursor.close();
        } else {
            Timber.d("loadDisplayValue: cursor was null;");
        }
    }

    private static void loadDisplayValueDouble(SQLiteDatabase db, DisplayValue<Double> displayValue) {
        Cursor cursor = DbHelper.getDisplayValueCursor(db, "DisplayValueFloat", displayValue.id);
        if (cursor != null) {
            int count = cursor.getCount();
            Timber.d("loadDisplayValue: count: " + count);
            if (count > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                int valueIndex = cursor.getColumnIndex("Value");
                if (valueIndex >= 0) {
                    // The stored number comes back as a double and is boxed into the DisplayValue.
                    double value = cursor.getDouble(valueIndex);
                    displayValue.value = value;
                    displayValue.isValid = true;
                    Timber.d("loadDisplayValue: string was: " + value);
                } else {
                    Timber.d("loadDisplayValue: Value column not found.");
                }
            }
            cursor.close();
        } else {
            Timber.d("loadDisplayValue: cursor was null;");
        }
    }

    private static void loadDisplayValueInteger(SQLiteDatabase db, DisplayValue<Integer> displayValue) {
        Cursor cursor = DbHelper.getDisplayValueCursor(db, "DisplayValueInt", displayValue.id);
        if (cursor != null) {
            int count = cursor.getCount();
            Timber.d("loadDisplayValue: count: " + count);
            if (count > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                int valueIndex = cursor.getColumnIndex("Value");
                if (valueIndex >= 0) {
                    // Reads from the same integer table as longs and dates, narrowed to an int.
                    int value = cursor.getInt(valueIndex);
                    displayValue.value = value;
                    displayValue.isValid = true;
                    Timber.d("LoadStatistic: long was: " + value);
                } else {
                    Timber.d("LoadStatistic: Int column not found.");
                }
            }
            cursor.close();
        } else {
            Timber.d("LoadStatistic: cursor was null;");
        }
    }

    private static void loadDisplayValueLong(SQLiteDatabase db, DisplayValue<Long> displayValue) {
        Cursor cursor = DbHelper.getDisplayValueCursor(db, "DisplayValueInt", displayValue.id);
        if (cursor != null) {
            int count = cursor.getCount();
            Timber.d("loadDisplayValue: count: " + count);
            if (count > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                int valueIndex = cursor.getColumnIndex("Value");
                if (valueIndex >= 0) {
                    long value = cursor.getLong(valueIndex);
                    displayValue.value = value;
                    displayValue.isValid = true;
                    Timber.d("LoadStatistic: long was: " + value);
                } else {
                    Timber.d("LoadStatistic: Int column not found.");
                }
            }
            cursor.close();
        } else {
            Timber.d("LoadStatistic: cursor was null;");
        }
    }

    private static void loadDisplayValueString(SQLiteDatabase db, DisplayValue<String> displayValue) {
        Cursor cursor = DbHelper.getDisplayValueCursor(db, "DisplayValueString", displayValue.id);
        if (cursor != null) {
            int count = cursor.getCount();
            Timber.d("loadDisplayValue: count: " + count);
            if (count > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                int valueIndex = cursor.getColumnIndex("Value");
                if (valueIndex >= 0) {
                    String string = cursor.getString(valueIndex);
                    displayValue.value = string;
                    displayValue.isValid = true;
                    Timber.d("LoadStatistic: string was: " + string);
                } else {
                    Timber.d("LoadStatistic: String column not found.");
                }
            }
            cursor.close();
        } else {
            Timber.d("LoadStatistic: cursor was null;");
        }
    }

    /**
     * Stores the date as its epoch milliseconds in the integer table, so loadDisplayValueDate can
     * rebuild it with new Date(long).
     */
    private static void saveDisplayValue(SQLiteDatabase db, String id, Date date) {
        // Create a new map of values for the save.
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Value", date.getTime());

        db.beginTransaction();
        try {
            // Insert the new row
            long result = db.insertWithOnConflict(
                    "DisplayValueInt",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Timber.d("SaveDisplayValue long, insert result: " + result);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Doubles go to the float table, matching loadDisplayValueDouble.
     */
    private static void saveDisplayValue(SQLiteDatabase db, String id, double value) {
        // Create a new map of values for the save.
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Value", value);

        db.beginTransaction();
        try {
            // Insert the new row
            long result = db.insertWithOnConflict(
                    "DisplayValueFloat",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Timber.d("SaveDisplayValue float, insert result: " + result);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ints and longs share the integer table with dates, so the Id alone decides which row is
     * overwritten.
     */
    private static void saveDisplayValue(SQLiteDatabase db, String id, int value) {
        // Create a new map of values for the save.
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Value", value);

        db.beginTransaction();
        try {
            // Insert the new row
            long result = db.insertWithOnConflict(
                    "DisplayValueInt",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Timber.d("SaveDisplayValue int, insert result: " + result);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void saveDisplayValue(SQLiteDatabase db, String id, long value) {
        // Create a new map of values for the save.
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Value", value);

        db.beginTransaction();
        try {
            // Insert the new row
            long result = db.insertWithOnConflict(
                    "DisplayValueInt",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Timber.d("SaveDisplayValue long, insert result: " + result);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Strings go to their own table. The insert commits only when setTransactionSuccessful is
     * reached; otherwise endTransaction in the finally block rolls it back.
     */
    private static void saveDisplayValue(SQLiteDatabase db, String id, String string) {
        // Create a new map of values for the save.
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Value", string);

        db.beginTransaction();
        try {
            // Insert the new row
            long result = db.insertWithOnConflict(
                    "DisplayValueString",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Timber.d("SaveDisplayValue String, insert result: " + result);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Invalid values are skipped, which leaves any earlier saved row in place, so the next load
     * still returns the last valid value. The casts unbox Double, Integer and Long, so overload
     * resolution picks the matching primitive method; e.g. an Integer 5 reaches the int overload.
     */
    public static void saveDisplayValueIfValid(SQLiteDatabase db, DisplayValue displayValue) {
        if (displayValue.isValid) {
            if (displayValue.value instanceof Date) {
                saveDisplayValue(db, displayValue.id, (Date) displayValue.value);
            } else if (displayValue.value instanceof Double) {
                saveDisplayValue(db, displayValue.id, (Double) displayValue.value);
            } else if (displayValue.value instanceof Integer) {
                saveDisplayValue(db, displayValue.id, (Integer) displayValue.value);
            } else if (displayValue.value instanceof Long) {
                saveDisplayValue(db, displayValue.id, (Long) displayValue.value);
            } else if (displayValue.value instanceof String) {
                saveDisplayValue(db, displayValue.id, (String) displayValue.value);
            } else {
                // Reached for a null value or any other type, e.g. Float or Boolean, none of which
                // are stored.
                Timber.e("saveDisplayValueIfValid: Type not handled.");
            }
        }
    }


}
