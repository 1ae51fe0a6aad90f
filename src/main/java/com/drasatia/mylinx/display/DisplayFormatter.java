package com.drasatia.mylinx.display;

import android.content.Context;

import com.drasatia.mylinx.R;

/**
 * Helper methods for formatting various value types for display.
 */
public class DisplayFormatter {

    private static final long DAY_IN_SECONDS = 60 * 60 * 24;
    private static final long HOUR_IN_SECONDS = 60 * 60;
    private static final long MINUTE_IN_SECONDS = 60;

    /**
     * Format a time interval into days, hours, minutes and seconds.
     * @param totalSeconds amount of time (in seconds).
     * @return user friendly string.
     */
    public static String formatTimeInterval(long totalSeconds, Context context) {

        long dhms = totalSeconds;
        // Splits the total into days, hours, minutes and seconds by repeated division and
        // subtraction. For example, 90061 gives 1 day, 1 hour, 1 minute and 1 second.
        long days = dhms / DAY_IN_SECONDS;
        dhms -= days * DAY_IN_SECONDS;
        long hours = dhms / HOUR_IN_SECONDS;
        dhms -= hours * HOUR_IN_SECONDS;
        long minutes = dhms / MINUTE_IN_SECONDS;
        dhms -= minutes * MINUTE_IN_SECONDS;
        long seconds = dhms;

        // Only the two largest non-zero units are shown. For example, 90061 shows as days and
        // hours, and the minutes and seconds are dropped.
        if (days > 0) {
            String formatString = context.getString(R.string.statistics_format_time_interval_days_hours_value_android);
            return String.format(formatString, days, hours);
        }

        if (hours > 0) {
            String formatString = context.getString(R.string.statistics_format_time_interval_hours_minutes_value_android);
            return String.format(formatString, hours, minutes);
        }

        if (minutes > 0) {
            String formatString = context.getString(R.string.statistics_format_time_interval_minutes_seconds_value_android);
            return String.format(formatString, minutes, seconds);
        }

        // Reached when the total is under a minute, including 0. A negative total also lands here
        // with a negative seconds value.
        String formatString = context.getString(R.string.statistics_format_time_interval_seconds_value_android);
        return String.format(formatString, seconds);
    }

    /**
     * Format a percentage value for display.
     * @param percent percentage value to format (as a percentage, not a fraction).
     * @param context context to access application resources. For the format string.
     * @return user friendly string.
     */
    public static String formatPercent(double percent, Context context) {
        // The format comes from resources, so precision and the percent sign are set per locale
        // there.
        String formatString = context.getString(R.string.statistics_format_percent_value_android);
        return String.format(formatString, percent);
    }

    /**
     * Format a voltage value for display.
     * @param volts value to format.
     * @param context context to access application resources. For the format string.
     * @return user friendly string.
     */
    public static String formatVoltage(double volts, Context context) {
        String formatString = context.getString(R.string.statistics_format_voltage_value_android);
        return String.format(formatString, volts);
    }

    public static String formatOneDecimalPlace(double value, Context context) {
        String formatString = context.getString(R.string.statistics_format_1dp_value_android);
        return String.format(formatString, value);
    }
}
