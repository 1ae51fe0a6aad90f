/*
 * Holds the 25 statistics readings that can be uploaded. Each is an UploadableValue pairing a
 * characteristic UUID from UUIDs.StatisticsService with a new value object of the matching type.
 * Readings can be reached two ways: by field name, as StatisticsPayload.fill reads them, or by
 * position through getValueAtIndex, which uses a list the constructor fills in a fixed order. The
 * trailing number on each field is its position in that list.
 */
package com.drasatia.mylinx.send;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValueErrorState;
import com.drasatia.mylinx.bluetooth.values.BTValueQ1516;
import com.drasatia.mylinx.bluetooth.values.BTValueStateOfCharge;
import com.drasatia.mylinx.bluetooth.values.BTValueString;
import com.drasatia.mylinx.bluetooth.values.BTValueTimestamp4Byte;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt32;

import java.util.ArrayList;
import java.util.List;

public class UploadableStatistics {

    /**
     * The list holds the same objects as the public fields, not copies, so a value set through one
     * path is seen through the other. It is package-private, so other classes in this package can
     * reach it directly.
     */
    List<UploadableValue> mList;

    /**
     * Returns the reading at that list position, or null for any index at or past the end, such as
     * 25 or more. A negative index is not checked here and reaches ArrayList.get, which throws
     * IndexOutOfBoundsException.
     */
    public UploadableValue getValueAtIndex(int index) {
        if (index < mList.size()) {
            return mList.get(index);
        }
        return null;
    }

    /**
     * Each field is built with its own new value object, so no two readings share state.
     */
    public UploadableValue<BTValueUInt32> batteryChargingTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.batteryChargingTime,
            new BTValueUInt32());    // 0
    public UploadableValue<BTValueUInt32> chargeCycles = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.chargeCycles,
            new BTValueUInt32());    // 1
    public UploadableValue<BTValueUInt32> band1IndicatorTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.band1IndicatorTime,
            new BTValueUInt32());    // 2
    public UploadableValue<BTValueUInt32> band2IndicatorTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.band2IndicatorTime,
            new BTValueUInt32());   // 3
    public UploadableValue<BTValueUInt32> band3IndicatorTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.band3IndicatorTime,
            new BTValueUInt32());   // 4
    public UploadableValue<BTValueUInt32> band4IndicatorTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.band4IndicatorTime,
            new BTValueUInt32());   // 5
    public UploadableValue<BTValueUInt32> band5IndicatorTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.band5IndicatorTime,
            new BTValueUInt32());   // 6
    /**
     * The generic type given here is the type callers get back from value without a cast. Voltage
     * and motor current readings use BTValueQ1516, while counts and times use BTValueUInt32.
     */
    public UploadableValue<BTValueQ1516> averageBatteryVoltage = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.averageBatteryVoltage,
            new BTValueQ1516());    // 7
    public UploadableValue<BTValueTimestamp4Byte> lastChargeTimestamp = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.lastChargeTimestamp,
            new BTValueTimestamp4Byte());    // 8
    public UploadableValue<BTValueUInt32> highBatteryEvents = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.highBatteryEvents,
            new BTValueUInt32());   // 9
    public UploadableValue<BTValueUInt32> lowBatteryEvents = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.lowBatteryEvents,
            new BTValueUInt32());   // 10
    public UploadableValue<BTValueUInt32> deepDischargeWarnings = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.deepDischargeWarnings,
            new BTValueUInt32());   // 11
    /**
     * stateOfCharge and errorState have their own value types because fill reads several getters
     * from each of them, writing three JSON keys apiece.
     */
    public UploadableValue<BTValueStateOfCharge> stateOfCharge = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.stateOfCharge,
            new BTValueStateOfCharge());    // 12
    public UploadableValue<BTValueQ1516> averageMotorCurrent = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.averageMotorCurrent,
            new BTValueQ1516());    // 13
    public UploadableValue<BTValueQ1516> maxLeftMotorCurrent = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrent,
            new BTValueQ1516());    // 14
    public UploadableValue<BTValueUInt32> maxLeftMotorCurrentTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrentTime,
            new BTValueUInt32());   // 15
    public UploadableValue<BTValueQ1516> maxRightMotorCurrent = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrent,
            new BTValueQ1516());    // 16
    public UploadableValue<BTValueUInt32> maxRightMotorCurrentTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrentTime,
            new BTValueUInt32());   // 17
    public UploadableValue<BTValueUInt32> poweredUpTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.poweredUpTime,
            new BTValueUInt32());   // 18
    public UploadableValue<BTValueUInt32> driveTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.driveTime,
            new BTValueUInt32());   // 19
    public UploadableValue<BTValueUInt32> averageDriveTime = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.averageDriveTime,
            new BTValueUInt32());   // 20
    public UploadableValue<BTValueUInt32> timeNearMaximumCurrent = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.timeNearMaximumCurrent,
            new BTValueUInt32());   // 21
    public UploadableValue<BTValueErrorState> errorState = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.errorState,
            new BTValueErrorState());    // 22
    /**
     * Both name readings use BTValueString, and fill writes their values as plain JSON strings.
     */
    public UploadableValue<BTValueString> systemName = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.systemName,
            new BTValueString());    // 23
    public UploadableValue<BTValueString> programName = new
            UploadableValue<>(UUIDs.StatisticsService.Characteristics.programName,
            new BTValueString());    // 24

    /**
     * Field initializers run before this constructor body, so every field already exists when it
     * is added here. The order of these adds defines the indices. Adding a reading therefore needs
     * both a new field and a list entry, and inserting anywhere but the end shifts the index of
     * every later reading.
     */
    public UploadableStatistics() {
        mList = new ArrayList<>();

        mList.add(batteryChargingTime);
        mList.add(chargeCycles);
        mList.add(band1IndicatorTime);
        mList.add(band2IndicatorTime);
        mList.add(band3IndicatorTime);
        mList.add(band4IndicatorTime);
        mList.add(band5IndicatorTime);
        mList.add(averageBatteryVoltage);
        mList.add(lastChargeTimestamp);
        mList.add(highBatteryEvents);
        mList.add(lowBatteryEvents);
        mList.add(deepDischargeWarnings);
        mList.add(stateOfCharge);
        mList.add(averageMotorCurrent);
        mList.add(maxLeftMotorCurrent);
        mList.add(maxLeftMotorCurrentTime);
        mList.add(maxRightMotorCurrent);
        mList.add(maxRightMotorCurrentTime);
        mList.add(poweredUpTime);
        mList.add(driveTime);
        mList.add(averageDriveTime);
        mList.add(timeNearMaximumCurrent);
        mList.add(errorState);
        mList.add(systemName);
        mList.add(programName);
    }
}
