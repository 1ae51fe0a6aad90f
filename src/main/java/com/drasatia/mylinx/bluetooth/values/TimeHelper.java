package com.drasatia.mylinx.bluetooth.values;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * All helpers work in UTC, and the reference date is 2010-01-01 rather than 1970.
 */
public class TimeHelper {

    //region iso8601 format

    private static final String ISO8601_FORMAT = "%tFT%<tT.%<tLZ";

    //endregion
    //region public static Calendar createUTCCalendar()

    public static Calendar createUTCCalendar() {
        // A UTC calendar, so reference-date arithmetic does not depend on the device time zone.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    //endregion
    //region public static Date dateFromSeconds(int seconds)

    public static Date dateFromSeconds(int seconds) {
        // create the calendar
        Calendar calendar = TimeHelper.createUTCCalendar();

        // set it to epoch time
        TimeHelper.setToEpoch(calendar);

        // add they seconds
        calendar.add(Calendar.SECOND, seconds);

        // and return the time
        return calendar.getTime();
    }

    //endregion
    //region public static String iso8601(Date date)

    public static String iso8601(Date date) {
        // create the calendar
        Calendar c = TimeHelper.createUTCCalendar();

        // set it to input time
        c.setTime(date);

        // get string equivalent
        // Produces an ISO 8601 string in UTC with milliseconds and a Z suffix.
        return String.format(TimeHelper.ISO8601_FORMAT, c);
    }

    //endregion
    //region public static String iso8601Now()

    public static String iso8601Now() {
        // create the calendar
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Z"));

        // get string equivalent
        // The calendar uses zone ID "Z", and the Z suffix is appended by the format.
        return String.format(TimeHelper.ISO8601_FORMAT, c);
    }

    //endregion
    //region public static void setToEpoch(Calendar calendar)

    public static void setToEpoch(Calendar calendar) {
        // clear the calendar
        calendar.clear();
        // set the calendar object to the system reference date
        // Gregorian Arbitrary Date: Jan 1 2010 00:00:00
        // 1262304000 Unix seconds
        calendar.set(2010, 0, 1, 0, 0, 0);
    }

    //endregion

}
