/*
 * Fills the battery charge screen from the statistics reader's displayable values each time the
 * base activity asks for an update. It shows the last-updated label, the common battery rows, and
 * then any device error. Its two static helpers are shared: BatteryUsageActivity and DriveActivity
 * call showLastUpdated, and BatteryUsageActivity also calls setBatteryCommonStatistics.
 */
package com.drasatia.mylinx.activities;

import android.content.Context;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayFormatter;
import com.drasatia.mylinx.display.DisplayValue;
import com.drasatia.mylinx.display.DisplayableStatistics;
import com.drasatia.mylinx.fragments.StatisticFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Battery charge statistics: the charge roundel with the last charge date, then the statistics
 * common to both battery screens.
 */
public class BatteryChargeActivity extends StatisticsBaseActivity {

    @Override
    int getContentView() {
        return R.layout.activity_battery_charge;
    }

    @Override
    protected void updateWithLatestData() {
        // Whatever the reader holds now, which may be old or invalid values that the rows mark as
        // such.
        DisplayableStatistics values = mStatisticsReader.displayableValues;
        showLastUpdated(mLastUpdated, values, this);
        setBatteryCommonStatistics(mStatsFragment, values, this);
        displayErrorIfNeeded(values.errorCode, values.errorSubcode);
    }

    /**
     * Shows when the statistics were last read, or never.
     */
    static void showLastUpdated(android.widget.TextView label, DisplayableStatistics values, Context context) {
        DisplayValue<Date> lastUpdated = values.getLastUpdatedTime();
        // A valid date is formatted in the device's default date-time style, after the caption and
        // a space; otherwise the "never" caption takes its place.
        label.setText(context.getString(R.string.dashboard_last_updated) + " " + (lastUpdated.isValid
                ? SimpleDateFormat.getDateTimeInstance().format(lastUpdated.value)
                : context.getString(R.string.never_caption)));
    }

    /**
     * Lists the battery_common statistics, shown by both battery screens, and refreshes the list.
     */
    static void setBatteryCommonStatistics(StatisticFragment list, DisplayableStatistics values, Context context) {
        // Each row is keyed by its value's id, so a later update refreshes the same row. Charge
        // cycles keep one decimal place, and voltage uses its own formatter.
        list.setStatistic(values.chargeCycles.id, context.getString(R.string.battery_common_charge_cycles_title), DisplayFormatter.formatOneDecimalPlace(values.chargeCycles.value, context), values.chargeCycles.isOld, values.chargeCycles.isValid, false);
        list.setStatistic(values.averageBatteryVoltage.id, context.getString(R.string.battery_common_average_voltage_title), DisplayFormatter.formatVoltage(values.averageBatteryVoltage.value, context), values.averageBatteryVoltage.isOld, values.averageBatteryVoltage.isValid, false);
        // The event counts are shown as bare numbers through String.valueOf.
        list.setStatistic(values.highBatteryEvents.id, context.getString(R.string.battery_common_high_battery_events_title), String.valueOf(values.highBatteryEvents.value), values.highBatteryEvents.isOld, values.highBatteryEvents.isValid, false);
        list.setStatistic(values.lowBatteryEvents.id, context.getString(R.string.battery_common_low_battery_events_title), String.valueOf(values.lowBatteryEvents.value), values.lowBatteryEvents.isOld, values.lowBatteryEvents.isValid, false);
        // Only this last row passes true as the final argument.
        list.setStatistic(values.deepDischargeWarnings.id, context.getString(R.string.battery_common_deep_discharge_warnings_title), String.valueOf(values.deepDischargeWarnings.value), values.deepDischargeWarnings.isOld, values.deepDischargeWarnings.isValid, true);
    }
}
