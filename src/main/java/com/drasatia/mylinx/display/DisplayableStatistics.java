package com.drasatia.mylinx.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.TimeHelper;
import com.drasatia.mylinx.persistence.DbHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Displayable statistics
 */
public class DisplayableStatistics {
    /**
     * ID for error code statistic
     */
    public static final String ID_EVENT_CODE = "STATISTIC_EVENT_CODE";

    /**
     * ID for error subcode statistic
     */
    public static final String ID_EVENT_SUBCODE = "STATISTIC_EVENT_SUBCODE";

    /**
     * ID for last updated statistic
     */
    private static final String ID_LAST_UPDATED = "STATISTIC_LAST_UPDATED";
    private static final String TAG = "DisplayableStatistics";

    /**
     * Total seconds the battery indicated as charging
     */
    public DisplayValueDecoding<Long> batteryChargingSeconds;

    /**
     * Total charge cycles
     */
    public DisplayValueDecoding<Double> chargeCycles;

    /**
     * Total seconds powered up in band 1 battery charge indicator range
     */
    public DisplayValueDecoding<Long> band1IndicatorSeconds;

    /**
     * Total seconds powered up in band 2 battery charge indicator range
     */
    public DisplayValueDecoding<Long> band2IndicatorSeconds;

    /**
     * Total seconds powered up in band 3 battery charge indicator range
     */
    public DisplayValueDecoding<Long> band3IndicatorSeconds;

    /**
     * Total seconds powered up in band 4 battery charge indicator range
     */
    public DisplayValueDecoding<Long> band4IndicatorSeconds;

    /**
     * Total seconds powered up in band 5 battery charge indicator range
     */
    public DisplayValueDecoding<Long> band5IndicatorSeconds;

    /**
     * Average battery voltage
     */
    public DisplayValueDecoding<Double> averageBatteryVoltage;

    /**
     * Timestamp of the last charge
     */
    public DisplayValueDecoding<Date> lastChargeTimestamp;

    /**
     * Total number of high battery events
     */
    public DisplayValueDecoding<Long> highBatteryEvents;

    /**
     * Total number of low battery events
     */
    public DisplayValueDecoding<Long> lowBatteryEvents;

    /**
     * Total number of deep discharge warnings
     */
    public DisplayValueDecoding<Long> deepDischargeWarnings;

    /**
     * State of charge, percent
     */
    public DisplayValueDecoding<Double> stateOfChargePercent;

    /**
     * Average motor current
     */
    public DisplayValueDecoding<Double> averageMotorCurrent;

    /**
     * Maximum left motor current
     */
    public DisplayValueDecoding<Double> maxLeftMotorCurrent;

    /**
     * Number of seconds at max left motor current
     */
    public DisplayValueDecoding<Long> maxLeftMotorCurrentSeconds;

    /**
     * Maximum right motor current
     */
    public DisplayValueDecoding<Double> maxRightMotorCurrent;

    /**
     * Number of seconds at max right motor current
     */
    public DisplayValueDecoding<Long> maxRightMotorCurrentSeconds;

    /**
     * Total seconds powered up
     */
    public DisplayValueDecoding<Long> poweredUpSeconds;

    /**
     * Total drive seconds
     */
    public DisplayValueDecoding<Long> driveSeconds;

    /**
     * Average drive seconds
     */
    public DisplayValueDecoding<Long> averageDriveSeconds;

    /**
     * Seconds near maximum motor current
     */
    public DisplayValueDecoding<Long> nearMaximumCurrentSeconds;

    /**
     * Error information when the model was in a system error state
     */
    public DisplayValueDecoding<Integer> errorCode;

    /**
     * Error subcode information when the model was in a system error state
     */
    public DisplayValueDecoding<Integer> errorSubcode;

    /**
     * System name
     */
    public DisplayValueDecoding<String> systemName;

    /**
     * Program name
     */
    public DisplayValueDecoding<String> programName;

    /**
     * All values
     */
    private List<DisplayValue> mAllValues;

    /**
     * Last updated time
     */
    private DisplayValue<Date> mLastUpdated;

    /**
     * Creates a new set of displayable statistics that are uninitialized.
     */
    public DisplayableStatistics() {
        // Each statistic is keyed by its characteristic UUID string, starts at zero (or empty, or
        // now) and carries the decoder that turns its raw bytes into the typed value. Counters and
        // durations are read as unsigned 32-bit values into a long, so values above the signed int
        // range stay positive.
        batteryChargingSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.batteryChargingTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        chargeCycles = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.chargeCycles.toString(), 0.0, DisplayValueDecoding.chargeCyclesFromUInt32Decoder);
        band1IndicatorSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.band1IndicatorTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        band2IndicatorSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.band2IndicatorTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        band3IndicatorSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.band3IndicatorTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        band4IndicatorSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.band4IndicatorTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        band5IndicatorSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.band5IndicatorTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        // Voltage and the motor currents share the Q15.16 fixed-point decoder. For example, a raw
        // value of 0x00018000 decodes to 1.5.
        averageBatteryVoltage = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.averageBatteryVoltage.toString(), 0.0, DisplayValueDecoding.doubleFromQ1516Decoder);
        // The default is the construction time, not the epoch. It only matters until a real value
        // is decoded or loaded.
        lastChargeTimestamp = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.lastChargeTimestamp.toString(), new Date(), DisplayValueDecoding.dateFromTimestamp4ByteDecoder);
        highBatteryEvents = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.highBatteryEvents.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        lowBatteryEvents = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.lowBatteryEvents.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        deepDischargeWarnings = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.deepDischargeWarnings.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        stateOfChargePercent = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.stateOfCharge.toString(), 0.0, DisplayValueDecoding.doubleFromStateOfChargePercentDecoder);
        averageMotorCurrent = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.averageMotorCurrent.toString(), 0.0, DisplayValueDecoding.doubleFromQ1516Decoder);
        maxLeftMotorCurrent = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrent.toString(), 0.0, DisplayValueDecoding.doubleFromQ1516Decoder);
        maxLeftMotorCurrentSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrentTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        maxRightMotorCurrent = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrent.toString(), 0.0, DisplayValueDecoding.doubleFromQ1516Decoder);
        maxRightMotorCurrentSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrentTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        poweredUpSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.poweredUpTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        driveSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.driveTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        averageDriveSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.averageDriveTime.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        nearMaximumCurrentSeconds = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.timeNearMaximumCurrent.toString(), (long) 0, DisplayValueDecoding.longFromUInt32Decoder);
        // The error code and subcode have fixed string IDs rather than characteristic UUIDs, so
        // their storage keys do not depend on the UUID table.
        errorCode = new DisplayValueDecoding<>(ID_EVENT_CODE, 0, DisplayValueDecoding.integerFromErrorStateCodeDecoder);
        errorSubcode = new DisplayValueDecoding<>(ID_EVENT_SUBCODE, 0, DisplayValueDecoding.integerFromErrorStateSubcodeDecoder);
        systemName = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.systemName.toString(), "", DisplayValueDecoding.stringFromStringDecoder);
        programName = new DisplayValueDecoding<>(UUIDs.StatisticsService.Characteristics.programName.toString(), "", DisplayValueDecoding.stringFromStringDecoder);

        // This list drives only clear() and setOld(). load() and save() name each field
        // themselves, so a new statistic must be added in all three places.
        mAllValues = Arrays.asList(
                batteryChargingSeconds,
                chargeCycles,
                band1IndicatorSeconds,
                band2IndicatorSeconds,
                band3IndicatorSeconds,
                band4IndicatorSeconds,
                band5IndicatorSeconds,
                averageBatteryVoltage,
                lastChargeTimestamp,
                highBatteryEvents,
                lowBatteryEvents,
                deepDischargeWarnings,
                stateOfChargePercent,
                averageMotorCurrent,
                maxLeftMotorCurrent,
                maxLeftMotorCurrentSeconds,
                maxRightMotorCurrent,
                maxRightMotorCurrentSeconds,
                poweredUpSeconds,
                driveSeconds,
                averageDriveSeconds,
                nearMaximumCurrentSeconds,
                errorCode,
                errorSubcode,
                systemName,
                programName
        );

        // This displayable value isn't part of the list, it's only loaded and saved manually with a special ID
        mLastUpdated = new DisplayValueDecoding<>(ID_LAST_UPDATED, new Date(), null);
        // Until an update completes, the last updated date is the epoch
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The epoch is the "never updated" marker, and clear() resets to the same value. Code
        // comparing last-updated times can treat the epoch as no data.
        TimeHelper.setToEpoch(cal);
        mLastUpdated.value = cal.getTime();
    }

    /**
     * Clears these displayable statistic values from this object and from the underlying database.
     *
     * @param context Context of the application
     */
    public void clear(Context context) {
        Timber.d("clear: ");
        // The database rows are cleared before the in-memory flags. The helper closes the database
        // again after use, so every open is paired with a close.
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getWritableDatabase();
        DbHelper.clearDisplayValues(db);
        PersistenceSingleton.getInstance(context).closeDatabase();

        // Values are marked old and invalid but keep their last numbers. Callers must check
        // isValid before using value.
        for (DisplayValue displayValue : mAllValues) {
            displayValue.isOld = true;
            displayValue.isValid = false;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        TimeHelper.setToEpoch(cal);
        mLastUpdated.value = cal.getTime();
        // mLastUpdated is not in mAllValues, so it has to be reset by hand here.
        mLastUpdated.isOld = true;
        mLastUpdated.isValid = false;
    }

    /**
     * Gets a computed drive time of powered up time percent value
     *
     * @return computed value
     */
    public DisplayValue<Double> getDriveTimeOfPoweredUpTimePercent() {
        // The result counts as old if either input is old.
        boolean oldState = driveSeconds.isOld || poweredUpSeconds.isOld;

        boolean validState = driveSeconds.isValid && poweredUpSeconds.isValid;
        // Both inputs must have the same age. Mixing a fresh reading with a stored one would give
        // a ratio across two different periods.
        validState = validState && driveSeconds.isOld == poweredUpSeconds.isOld;
        if (validState) {
            // This guard stops division by zero when the device reports no powered-up time.
            validState = validState && poweredUpSeconds.value > 0;
        }

        Double value = 0.0;

        if (validState) {
            // For example, 1800 drive seconds out of 7200 powered-up seconds gives 25.0.
            value = 100.0 * driveSeconds.value / poweredUpSeconds.value;
        }

        // A null ID marks this as a computed value. It has no storage key and is never loaded or
        // saved.
        return new DisplayValue<>(null, value, oldState, validState);
    }

    /**
     * Gets the last updated time value for this set of displayable statistics
     *
     * @return last updated time
     */
    public DisplayValue<Date> getLastUpdatedTime() { return mLastUpdated; }

    /**
     * Loads these displayable statistic values from the underlying database to this object.
     *
     * @param context Context of the application
     */
    public void load(Context context) {
        // mLastUpdated is loaded along with the statistics, so the timestamp shown matches the
        // stored set.
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getReadableDatabase();

        DbHelper.loadDisplayValue(db, batteryChargingSeconds);
        DbHelper.loadDisplayValue(db, chargeCycles);
        DbHelper.loadDisplayValue(db, band1IndicatorSeconds);
        DbHelper.loadDisplayValue(db, band2IndicatorSeconds);
        DbHelper.loadDisplayValue(db, band3IndicatorSeconds);
        DbHelper.loadDisplayValue(db, band4IndicatorSeconds);
        DbHelper.loadDisplayValue(db, band5IndicatorSeconds);
        DbHelper.loadDisplayValue(db, averageBatteryVoltage);
        DbHelper.loadDisplayValue(db, lastChargeTimestamp);
        DbHelper.loadDisplayValue(db, highBatteryEvents);
        DbHelper.loadDisplayValue(db, lowBatteryEvents);
        DbHelper.loadDisplayValue(db, deepDischargeWarnings);
        DbHelper.loadDisplayValue(db, stateOfChargePercent);
        DbHelper.loadDisplayValue(db, averageMotorCurrent);
        DbHelper.loadDisplayValue(db, maxLeftMotorCurrent);
        DbHelper.loadDisplayValue(db, maxLeftMotorCurrentSeconds);
        DbHelper.loadDisplayValue(db, maxRightMotorCurrent);
        DbHelper.loadDisplayValue(db, maxRightMotorCurrentSeconds);
        DbHelper.loadDisplayValue(db, poweredUpSeconds);
        DbHelper.loadDisplayValue(db, driveSeconds);
        DbHelper.loadDisplayValue(db, averageDriveSeconds);
        DbHelper.loadDisplayValue(db, nearMaximumCurrentSeconds);
        DbHelper.loadDisplayValue(db, errorCode);
        DbHelper.loadDisplayValue(db, errorSubcode);
        DbHelper.loadDisplayValue(db, systemName);
        DbHelper.loadDisplayValue(db, programName);
        DbHelper.loadDisplayValue(db, mLastUpdated);

        PersistenceSingleton.getInstance(context).closeDatabase();
    }

    /**
     * Saves these displayable statistic values to the underlying database in this object.
     *
     * @param context Context of the application
     */
    public void save(Context context) {
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getWritableDatabase();

        // Only values marked valid are written, so values cleared or never received do not
        // overwrite the stored ones.
        DbHelper.saveDisplayValueIfValid(db, batteryChargingSeconds);
        DbHelper.saveDisplayValueIfValid(db, chargeCycles);
        DbHelper.saveDisplayValueIfValid(db, band1IndicatorSeconds);
        DbHelper.saveDisplayValueIfValid(db, band2IndicatorSeconds);
        DbHelper.saveDisplayValueIfValid(db, band3IndicatorSeconds);
        DbHelper.saveDisplayValueIfValid(db, band4IndicatorSeconds);
        DbHelper.saveDisplayValueIfValid(db, band5IndicatorSeconds);
        DbHelper.saveDisplayValueIfValid(db, averageBatteryVoltage);
        DbHelper.saveDisplayValueIfValid(db, lastChargeTimestamp);
        DbHelper.saveDisplayValueIfValid(db, highBatteryEvents);
        DbHelper.saveDisplayValueIfValid(db, lowBatteryEvents);
        DbHelper.saveDisplayValueIfValid(db, deepDischargeWarnings);
        DbHelper.saveDisplayValueIfValid(db, stateOfChargePercent);
        DbHelper.saveDisplayValueIfValid(db, averageMotorCurrent);
        DbHelper.saveDisplayValueIfValid(db, maxLeftMotorCurrent);
        DbHelper.saveDisplayValueIfValid(db, maxLeftMotorCurrentSeconds);
        DbHelper.saveDisplayValueIfValid(db, maxRightMotorCurrent);
        DbHelper.saveDisplayValueIfValid(db, maxRightMotorCurrentSeconds);
        DbHelper.saveDisplayValueIfValid(db, poweredUpSeconds);
        DbHelper.saveDisplayValueIfValid(db, driveSeconds);
        DbHelper.saveDisplayValueIfValid(db, averageDriveSeconds);
        DbHelper.saveDisplayValueIfValid(db, nearMaximumCurrentSeconds);
        DbHelper.saveDisplayValueIfValid(db, errorCode);
        DbHelper.saveDisplayValueIfValid(db, errorSubcode);
        DbHelper.saveDisplayValueIfValid(db, systemName);
        DbHelper.saveDisplayValueIfValid(db, programName);
        // mLastUpdated is saved only after setUpdateComplete() has made it valid.
        DbHelper.saveDisplayValueIfValid(db, mLastUpdated);

        PersistenceSingleton.getInstance(context).closeDatabase();
    }

    /**
     * Sets all statistics and last updated as old.
     */
    public void setOld() {
        // Values stay valid, so they can still be shown, just flagged as stale.
        for (DisplayValue displayValue : mAllValues) {
            displayValue.isOld = true;
        }

        mLastUpdated.isOld = true;
    }

    /**
     * Sets the last updated date time as the current time and valid.
     */
    public void setUpdateComplete() {
        // This does not mark the statistics themselves as fresh. Only the timestamp changes.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        mLastUpdated.value = now.getTime();
        mLastUpdated.isValid = true;
    }
}
