/*
 * Decodes a battery report that arrives as a multibyte header of 0x84 followed by a charge level,
 * a battery status code and a charging status code, each one byte. The charge level is turned into
 * a fraction, the two codes are kept as integers and mapped to readable names for toString, and
 * clear returns everything to zero and not charging.
 */
package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

/**
 * Charge / battery state
 */
public class BTValueStateOfCharge extends BTValue<Integer> {
    private static final String TAG = "BTValueStateOfCharge";

    /**
     * Battery status codes as decoded from the second payload byte; other values print as
     * Reserved.
     */
    public static final int BATTERY_STATUS_NORMAL = 0;
    public static final int BATTERY_STATUS_LOW_BATTERY_VOLTAGE = 1;
    public static final int BATTERY_STATUS_HIGH_BATTERY_VOLTAGE = 2;
    public static final int BATTERY_STATUS_DEEP_DISCHARGE = 3;

    /**
     * Charging status codes from the third payload byte; other values also print as Reserved.
     */
    public static final int CHARGING_STATUS_NOT_CHARGING = 0;
    public static final int CHARGING_STATUS_CHARGING = 1;
    public static final int CHARGING_STATUS_CHARGER_CONNECTED = 2;

    private int mBatteryStatus = 0;
    private double mChargeFraction = 0.0;
    private int mChargingStatus = CHARGING_STATUS_NOT_CHARGING;

    public BTValueStateOfCharge() {
        super(0);
    }

    @Override
    public void clear() {
        super.clear();

        value = 0;

        mBatteryStatus = 0;
        mChargeFraction = 0.0;
        mChargingStatus = CHARGING_STATUS_NOT_CHARGING;
    }

    @Override
    public void decode(byte[] rawValue) {
        isValid = false;
        this.rawValue = rawValue;

        if ( (rawValue == null) || (rawValue.length <= 0) ) {
            Timber.e( "decode: MBV bytes null." );
            return;
        }

        // value is zeroed once some bytes exist, so a rejected header leaves value 0 while the
        // other fields keep their last decoded contents.
        value = 0;

        isValid = multibyteValidFlagIsSet(rawValue[0]);

        if (!isValid) {
            Timber.e("decode: MBV invalid.");
            return;
        }

        int multibyteLength = multibyteSize(rawValue[0]);
        Timber.d( "decode: MBV size: " + multibyteLength);

        // Both the header size and the real array length must match, so exactly five bytes in
        // total are accepted.
        if ( (multibyteLength != 4) || ((multibyteLength + 1) != rawValue.length) ) {
            isValid = false;
            Timber.e( "decode: size was wrong." );
            return;
        }

        value = rawValue[1] & 0xFF;
        // The level byte maps linearly so that 1 gives 0.0 and 255 gives 1.0; 128 gives 127/254 =
        // 0.5.
        mChargeFraction = (value - 1.0) / 254.0;

        mBatteryStatus = rawValue[2] & 0xFF;
        mChargingStatus = rawValue[3] & 0xFF;
    }

    /**
     * Only toString uses this; any code from 4 to 255 falls through to Reserved.
     */
    private String debugStringFromBatteryStatus() {
        switch (mBatteryStatus) {
            case BATTERY_STATUS_NORMAL:
                return "Normal";
            case BATTERY_STATUS_LOW_BATTERY_VOLTAGE:
                return "Low Battery Voltage";
            case BATTERY_STATUS_HIGH_BATTERY_VOLTAGE:
                return "High Battery Voltage";
            case BATTERY_STATUS_DEEP_DISCHARGE:
                return "Deep Discharge";
        }
        return "Reserved";
    }

    private String debugStringFromChargingStatus() {
        switch (mChargingStatus) {
            case CHARGING_STATUS_NOT_CHARGING:
                return "Not Charging";
            case CHARGING_STATUS_CHARGING:
                return "Charging";
            case CHARGING_STATUS_CHARGER_CONNECTED:
                return "Charger Connected";
        }
        return "Reserved";
    }

    /**
     * The percentage of charge remaining in the battery.
     * @return Value from [0.0, 100.0]
     */
    public double getStateOfChargePercent() {
        // Reports the fraction scaled to a percentage, so a level byte of 128 gives 50.0.
        return mChargeFraction * 100.0;
    }

    /**
     * An enumeration of the current battery state.
     * @return Battery Status enum represented as an integer. The following values are documented:
     *      BATTERY_STATUS_NORMAL = 0
     *      BATTERY_STATUS_LOW_BATTERY_VOLTAGE = 1
     *      BATTERY_STATUS_HIGH_BATTERY_VOLTAGE = 2
     *      BATTERY_STATUS_DEEP_DISCHARGE = 3
     */
    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    /**
     * An enumeration of the charging state.
     * @return Charging Status enum represented as an integer. The following values are documented:
     *      CHARGING_STATUS_NOT_CHARGING = 0
     *      CHARGING_STATUS_CHARGING = 1
     *      CHARGING_STATUS_CHARGER_CONNECTED = 2
     */
    public int getChargingStatus() {
        return mChargingStatus;
    }

    /**
     * The fraction of charge remaining in the battery.
     * @return Value from [0.0, 1.0]
     */
    public double getStateOfCharge() {
        return mChargeFraction;
    }

    @Override
    public String toString() {
        // The percentage is printed with one decimal place, for example 50.0%.
        return String.format("%.1f", mChargeFraction*100.0) + "%, " +
                "isValid: " + isValid + ", " +
                "battery status: " + debugStringFromBatteryStatus() + ", " +
                "charging status: " + debugStringFromChargingStatus();
    }
}
