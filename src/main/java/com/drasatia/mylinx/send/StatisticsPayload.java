/*
 * Turns a set of statistics readings into a JSON object for upload, keeping only the readings
 * marked valid. fill builds a new object from an UploadableStatistics, reads each field by name
 * and maps it to a fixed key. clear drops that object again, so json is null before the first fill
 * and after each clear. The static quote helper works on its own: it wraps any string in double
 * quotes and escapes it as a JSON string literal, without touching json.
 */
package com.drasatia.mylinx.send;

import com.drasatia.mylinx.bluetooth.values.TimeHelper;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

//Formats the statistics data for shipment.
public class StatisticsPayload {
    private static final String TAG = "StatsPayload";

    /**
     * These are the key names written into the JSON object, so renaming one renames that field in
     * every upload.
     */
    private static final String CHARGING_TIME = "chargingTime";
    private static final String CHARGE_CYCLES = "chargeCycles";
    private static final String STATS_BAND1 = "band1";
    private static final String STATS_BAND2 = "band2";
    private static final String STATS_BAND3 = "band3";
    private static final String STATS_BAND4 = "band4";
    private static final String STATS_BAND5 = "band5";
    private static final String AVERAGE_BATTERY_VOLTAGE = "averageBatteryVoltage";
    private static final String LAST_CHARGED = "lastChargedUTC";
    private static final String HIGH_BATTERY_EVENTS = "highBatteryEvents";
    private static final String LOW_BATTERY_EVENTS = "lowBatteryEvents";
    private static final String DEEP_DISCHARGE_EVENTS = "deepDischargeEvents";
    private static final String STATE_OF_CHARGE = "stateOfCharge";
    private static final String MOTOR_CURRENT_AVERAGE = "motorCurrentAverage";
    private static final String MOTOR_CURRENT_MAX_LEFT = "motorCurrentMaxLeft";
    private static final String MOTOR_CURRENT_MAX_LEFT_TIME = "motorCurrentMaxLeftTime";
    private static final String MOTOR_CURRENT_MAX_RIGHT = "motorCurrentMaxRight";
    private static final String MOTOR_CURRENT_MAX_RIGHT_TIME = "motorCurrentMaxRightTime";
    private static final String POWERED_UP_TIME = "poweredUpTime";
    private static final String DRIVE_TIME = "driveTime";
    private static final String AVERAGE_DRIVE_TIME = "averageDriveTime";
    private static final String TIME_NEAR_MAX_CURRENT = "timeNearMaxCurrent";
    private static final String BATTERY_STATUS = "batteryStatus";
    private static final String CHARGING_STATUS = "chargingStatus";
    private static final String ERROR_STATE_CODE = "errorCode";
    private static final String ERROR_STATE_SUBCODE = "errorSubcode";
    private static final String ERROR_STATE_VERSION = "errorVersion";
    private static final String SYSTEM_NAME = "systemName";
    private static final String PROGRAM_NAME = "programName";

    /**
     * Holds the object from the last fill. It is null until fill runs and again after clear, so
     * readers must check for null before using it.
     */
    public JSONObject json = null;

    public void clear() {
        json = null;
    }

    /**
     * Each call starts from a fresh JSONObject, so keys from an earlier fill never carry over. A
     * reading whose isValid is false is left out entirely rather than written as zero or null, so
     * the receiver simply sees no key for it. json is assigned before the try block, so a
     * JSONException leaves it holding only the keys put before the failure.
     */
    public void fill(UploadableStatistics s) {
        json = new JSONObject();
        try {
            //add to Json, but only if valid.
            if (s.batteryChargingTime.value.isValid)
                json.put(CHARGING_TIME, s.batteryChargingTime.value.value);
            if (s.chargeCycles.value.isValid)
                json.put(CHARGE_CYCLES, s.chargeCycles.value.value);
            if (s.band1IndicatorTime.value.isValid)
                json.put(STATS_BAND1, s.band1IndicatorTime.value.value);
            if (s.band2IndicatorTime.value.isValid)
                json.put(STATS_BAND2, s.band2IndicatorTime.value.value);
            if (s.band3IndicatorTime.value.isValid)
                json.put(STATS_BAND3, s.band3IndicatorTime.value.value);
            if (s.band4IndicatorTime.value.isValid)
                json.put(STATS_BAND4, s.band4IndicatorTime.value.value);
            if (s.band5IndicatorTime.value.isValid)
                json.put(STATS_BAND5, s.band5IndicatorTime.value.value);
            if (s.averageBatteryVoltage.value.isValid)
                json.put(AVERAGE_BATTERY_VOLTAGE, s.averageBatteryVoltage.value.value);
            // The timestamp is written as the string TimeHelper.iso8601 returns for its getTime()
            // value, not as the raw stored number.
            if (s.lastChargeTimestamp.value.isValid) {
                json.put(LAST_CHARGED, TimeHelper.iso8601(s.lastChargeTimestamp.value.getTime()));
            }
            if (s.highBatteryEvents.value.isValid)
                json.put(HIGH_BATTERY_EVENTS, s.highBatteryEvents.value.value);
            if (s.lowBatteryEvents.value.isValid)
                json.put(LOW_BATTERY_EVENTS, s.lowBatteryEvents.value.value);
            if (s.deepDischargeWarnings.value.isValid)
                json.put(DEEP_DISCHARGE_EVENTS, s.deepDischargeWarnings.value.value);
            // One state-of-charge reading fills three keys: the raw value plus the battery and
            // charging status taken from the same object. All three are present together or absent
            // together.
            if (s.stateOfCharge.value.isValid) {
                json.put(STATE_OF_CHARGE, s.stateOfCharge.value.value);
                json.put(BATTERY_STATUS, s.stateOfCharge.value.getBatteryStatus());
                json.put(CHARGING_STATUS, s.stateOfCharge.value.getChargingStatus());
            }
            if (s.averageMotorCurrent.value.isValid)
                json.put(MOTOR_CURRENT_AVERAGE, s.averageMotorCurrent.value.value);
            if (s.maxLeftMotorCurrent.value.isValid)
                json.put(MOTOR_CURRENT_MAX_LEFT, s.maxLeftMotorCurrent.value.value);
            if (s.maxLeftMotorCurrentTime.value.isValid)
                json.put(MOTOR_CURRENT_MAX_LEFT_TIME, s.maxLeftMotorCurrentTime.value.value);
            if (s.maxRightMotorCurrent.value.isValid)
                json.put(MOTOR_CURRENT_MAX_RIGHT, s.maxRightMotorCurrent.value.value);
            if (s.maxRightMotorCurrentTime.value.isValid)
                json.put(MOTOR_CURRENT_MAX_RIGHT_TIME, s.maxRightMotorCurrentTime.value.value);
            if (s.poweredUpTime.value.isValid)
                json.put(POWERED_UP_TIME, s.poweredUpTime.value.value);
            if (s.driveTime.value.isValid)
                json.put(DRIVE_TIME, s.driveTime.value.value);
            if (s.averageDriveTime.value.isValid)
                json.put(AVERAGE_DRIVE_TIME, s.averageDriveTime.value.value);
            if (s.timeNearMaximumCurrent.value.isValid)
                json.put(TIME_NEAR_MAX_CURRENT, s.timeNearMaximumCurrent.value.value);
            // Code, subcode and version come from one error-state reading and are written together
            // only when that reading is valid.
            if (s.errorState.value.isValid) {
                json.put(ERROR_STATE_CODE, s.errorState.value.getCode());
                json.put(ERROR_STATE_SUBCODE, s.errorState.value.getSubcode());
                json.put(ERROR_STATE_VERSION, s.errorState.value.getVersion());
            }
            // The name goes in as it is; JSONObject escapes it on output.
            if (s.systemName.value.isValid)
                json.put(SYSTEM_NAME, s.systemName.value.value);
            if (s.programName.value.isValid)
                json.put(PROGRAM_NAME, s.programName.value.value);
        } catch (JSONException e) {
            // The exception is logged and swallowed, so the caller gets no signal and json keeps
            // whatever keys were already put.
            Timber.e("formatStats: " + e.toString());
        }
    }

    /**
     * Returns the argument as a quoted JSON string literal. null and the empty string both give
     * just two double-quote characters; otherwise each character is copied or escaped in order.
     */
    public static String quote(String string) {
        if (string == null || string.length() == 0) {
            return "\"\"";
        }

        char c = 0;
        int i;
        int len = string.length();
        // The capacity covers the two quotes plus a little room and is only a hint; escapes that
        // lengthen the output just make the builder grow.
        StringBuilder sb = new StringBuilder(len + 4);
        String t;

        sb.append('"');
        for (i = 0; i < len; i += 1) {
            c = string.charAt(i);
            switch (c) {
            case '\\':
            case '"':
                sb.append('\\');
                sb.append(c);
                break;
            // A slash is escaped too, so the text a/b comes out as a\/b, which JSON readers still
            // decode back to a plain slash.
            case '/':
                sb.append('\\');
                sb.append(c);
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\r':
                sb.append("\\r");
                break;
            default:
                // anything outside printable ASCII is written as a unicode escape
                if (c < ' ' || c > '\u007f') {
                    t = "000" + Integer.toHexString(c);
                    sb.append("\\u" + t.substring(t.length() - 4));
                } else {
                    sb.append(c);
                }
                break;
            }
        }
        sb.append('"');
        return sb.toString();
    }

}
