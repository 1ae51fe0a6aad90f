package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValue;
import com.drasatia.mylinx.bluetooth.values.BTValueAnchor;
import com.drasatia.mylinx.bluetooth.values.BTValueQ1516;
import com.drasatia.mylinx.bluetooth.values.BTValueStateOfCharge;
import com.drasatia.mylinx.bluetooth.values.BTValueString;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt16;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt32;

import java.util.Hashtable;
import java.util.UUID;

import timber.log.Timber;

/**
 * Holds one decoder per statistics characteristic. The fields are filled only through decode,
 * which routes the bytes by UUID.
 */
public class StatisticsValues {
    private static final String TAG = StatisticsValues.class.getSimpleName();
    /**
     * Version of the statistics service.
     */
    public BTValueUInt16      mVersion                        = new BTValueUInt16();
    /**
     * Time the system battery was charging.
     */
    public BTValueUInt32      mBatteryChargingTime            = new BTValueUInt32();
    /**
     * Number of times the system battery was charged.
     */
    public BTValueUInt32      mChargeCycles                   = new BTValueUInt32();
    /**
     * Time spent in the band 1.
     */
    public BTValueUInt32      mBand1IndicatorTime             = new BTValueUInt32();
    /**
     * Time spent in the band 2.
     */
    public BTValueUInt32      mBand2IndicatorTime             = new BTValueUInt32();
    /**
     * Time spent in the band 3.
     */
    public BTValueUInt32      mBand3IndicatorTime             = new BTValueUInt32();
    /**
     * Time spent in the band 4.
     */
    public BTValueUInt32      mBand4IndicatorTime             = new BTValueUInt32();
    /**
     * Time spent in the band 5.
     */
    public BTValueUInt32      mBand5IndicatorTime             = new BTValueUInt32();
    /**
     * Average battery voltage.
     */
    public BTValueQ1516       mAverageBatteryVoltage          = new BTValueQ1516();
    /**
     * High Battery event count.
     */
    public BTValueUInt32      mHighBatteryEvents              = new BTValueUInt32();
    /**
     * Low battery event count.
     */
    public BTValueUInt32      mLowBatteryEvents               = new BTValueUInt32();
    /**
     * Deep discharge warnings received.
     */
    public BTValueUInt32      mDeepDischargeWarnings          = new BTValueUInt32();
    /**
     * Current state of charge.
     */
    public BTValueStateOfCharge mStateOfCharge                = new BTValueStateOfCharge();
    /**
     * Average motor current drawn by the system.
     */
    public BTValueQ1516       mAverageMotorCurrent            = new BTValueQ1516();
    /**
     * Left motor maximum current.
     */
    public BTValueQ1516       mMaxLeftMotorCurrent            = new BTValueQ1516();
    /**
     * Left motor maximum current time.
     */
    public BTValueUInt32      mMaxLeftMotorCurrentTime        = new BTValueUInt32();
    /**
     * Right motor maximum current.
     */
    public BTValueQ1516       mMaxRightMotorCurrent           = new BTValueQ1516();
    /**
     * Right motor maximum current time.
     */
    public BTValueUInt32      mMaxRightMotorCurrentTime       = new BTValueUInt32();
    /**
     * Time the system has spent in the powered up state.
     */
    public BTValueUInt32      mPoweredUpTime                  = new BTValueUInt32();
    /**
     * Time the system has spent in the drive state.
     */
    public BTValueUInt32      mDriveTime                      = new BTValueUInt32();
    /**
     * Average time spent in the drive state.
     */
    public BTValueUInt32      mAverageDriveTime                = new BTValueUInt32();
    /**
     * Time the system has spent near the maximum current.
     */
    public BTValueUInt32      mTimeNearMaximumCurrent         = new BTValueUInt32();
    /**
     * Time series head record anchor.
     */
    public BTValueAnchor      mTimeSeriesHeadAnchor           = new BTValueAnchor();
    /**
     * Time series tail record anchor.
     */
    public BTValueAnchor      mTimeSeriesTailAnchor           = new BTValueAnchor();
    /**
     * The system name associated with the logged statistics.
     */
    public BTValueString      mSystemName                     = new BTValueString();
    /**
     * The current program name that is loaded on the system.
     */
    public BTValueString      mProgramName                    = new BTValueString();

    /**
     * Keyed by UUID objects, unlike the string keys used by the services.
     */
    Hashtable<UUID, BTValue> mValues;

    public StatisticsValues() {
        mValues = new Hashtable<UUID, BTValue>();

        // Each field must be registered here, or decode for its UUID only logs and the field keeps
        // its initial value.
        mValues.put(UUIDs.StatisticsService.Characteristics.version, mVersion);
        mValues.put(UUIDs.StatisticsService.Characteristics.batteryChargingTime, mBatteryChargingTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.chargeCycles, mChargeCycles);
        mValues.put(UUIDs.StatisticsService.Characteristics.band1IndicatorTime, mBand1IndicatorTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.band2IndicatorTime, mBand2IndicatorTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.band3IndicatorTime, mBand3IndicatorTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.band4IndicatorTime, mBand4IndicatorTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.band5IndicatorTime, mBand5IndicatorTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.highBatteryEvents, mHighBatteryEvents);
        mValues.put(UUIDs.StatisticsService.Characteristics.lowBatteryEvents, mLowBatteryEvents);
        mValues.put(UUIDs.StatisticsService.Characteristics.deepDischargeWarnings, mDeepDischargeWarnings);
        mValues.put(UUIDs.StatisticsService.Characteristics.stateOfCharge, mStateOfCharge);
        mValues.put(UUIDs.StatisticsService.Characteristics.averageMotorCurrent, mAverageMotorCurrent);
        mValues.put(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrent, mMaxLeftMotorCurrent);
        mValues.put(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrentTime, mMaxLeftMotorCurrentTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrent, mMaxRightMotorCurrent);
        mValues.put(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrentTime, mMaxRightMotorCurrentTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.poweredUpTime, mPoweredUpTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.averageBatteryVoltage, mAverageBatteryVoltage);
        mValues.put(UUIDs.StatisticsService.Characteristics.driveTime, mDriveTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.averageDriveTime, mAverageDriveTime);
        mValues.put(UUIDs.StatisticsService.Characteristics.timeNearMaximumCurrent, mTimeNearMaximumCurrent);
        mValues.put(UUIDs.StatisticsService.Characteristics.timeSeriesHeadAnchor, mTimeSeriesHeadAnchor);
        mValues.put(UUIDs.StatisticsService.Characteristics.timeSeriesTailAnchor, mTimeSeriesTailAnchor);
        mValues.put(UUIDs.StatisticsService.Characteristics.systemName, mSystemName);
        mValues.put(UUIDs.StatisticsService.Characteristics.programName, mProgramName);
    }

    /**
     * Unknown UUIDs are ignored and only logged, so a stray characteristic never throws here.
     */
    public void decode(UUID characteristicUUID, byte[] value)  {
        BTValue btValue = mValues.get(characteristicUUID);
        if(btValue != null) {
            // The field's state is changed in place, so holders of the public field see the new
            // value.
            btValue.decode(value);
            Timber.d( "decode: value: " + btValue);
        }
        else {
            Timber.d( "decode: " + characteristicUUID.toString() + " not found.");
        }
    }
}
