package com.drasatia.mylinx.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drasatia.mylinx.bluetooth.values.TimeHelper;
import com.drasatia.mylinx.persistence.DbHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The MyLINX collected diagnostic statistics characteristic.
 */
public class DiagnosticStatistics {

    /**
     * Error code that was logged.
     */
    public DisplayValueDecoding<Integer> errorCode;

    /**
     * Error subcode that was logged.
     */
    public DisplayValueDecoding<Integer> errorSubcode;

    /**
     * List of displayable value items.
     */
    private List<DisplayValue> mAllValues;

    /**
     * Holds the epoch when nothing has been loaded, so callers can tell "never updated" apart from
     * a real time.
     */
    private Date mLastUpdated;

    /**
     * Constructor.
     */
    public DiagnosticStatistics() {
        errorCode = new DisplayValueDecoding<>("STATISTIC_EVENT_CODE",
                0, DisplayValueDecoding.integerFromErrorStateCodeDecoder);
        errorSubcode = new DisplayValueDecoding<>("STATISTIC_EVENT_SUBCODE",
                0, DisplayValueDecoding.integerFromErrorStateSubcodeDecoder);

        // Fixed-size list over the two values, so clear() and setOld() reach both in a single
        // pass.
        mAllValues =  Arrays.asList(errorCode, errorSubcode);

        clearLastUpdated();
    }

    /**
     * Clear statistics values.
     */
    public void clear() {
        for (DisplayValue item : mAllValues) {
            // Marks the value stale and invalid, so display code hides it and save() skips it.
            item.isOld = true;
            item.isValid = false;
        }

        clearLastUpdated();
    }

    private void clearLastUpdated() {
        // set to empty
        Calendar cal = TimeHelper.createUTCCalendar();
        // Epoch in UTC acts as the "empty" timestamp, not null, so getLastUpdatedTime() never
        // returns null.
        TimeHelper.setToEpoch(cal);
        mLastUpdated = cal.getTime();
    }

    public Date getLastUpdatedTime() {
        return mLastUpdated;
    }

    /**
     * Load values from database.
     * @param context will access database from here.
     */
    public void load(Context context) {
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getReadableDatabase();
        DbHelper.loadDisplayValue(db, errorCode);
        DbHelper.loadDisplayValue(db, errorSubcode);
        // The database is closed after every load, so each call reopens it through the singleton.
        PersistenceSingleton.getInstance(context).closeDatabase();
    }

    /**
     * Save current values to DB.
     * @param context used to access database there.
     */
    public void save(Context context) {
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getWritableDatabase();
        // Only values marked valid are written, so cleared values do not overwrite stored ones.
        DbHelper.saveDisplayValueIfValid(db, errorCode);
        DbHelper.saveDisplayValueIfValid(db, errorSubcode);
        PersistenceSingleton.getInstance(context).closeDatabase();
    }

    /**
     * Set all values as being old. E.g. they have been retrieved from a previous connection.
     */
    public void setOld() {
        for (DisplayValue item : mAllValues) {
            item.isOld = true;
        }
    }

    /**
     * Indicate everything has been updated, at the current time.
     */
    public void setUpdateComplete() {
        // Records the update time in UTC, the same basis used by clearLastUpdated().
        mLastUpdated = TimeHelper.createUTCCalendar().getTime();
    }
}
