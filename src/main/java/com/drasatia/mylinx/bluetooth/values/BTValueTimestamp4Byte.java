package com.drasatia.mylinx.bluetooth.values;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * A BTValue used to parse a time duration reported in seconds.
 */
public class BTValueTimestamp4Byte extends BTValue<Long> {
    private static final String TAG = "BTValueTimestamp4Byte";

    private Date mTime = new Date();

    private Calendar mUtcCalendar = TimeHelper.createUTCCalendar();

    public BTValueTimestamp4Byte() {
        super((long) 0);

        clearTime();
    }

    @Override
    public void clear() {
        super.clear();

        value = 0L;

        mUtcCalendar = TimeHelper.createUTCCalendar();

        clearTime();
    }

    /**
     * Both mTime and the calendar start at the epoch, so an undecoded timestamp reads as 1970 UTC.
     */
    private void clearTime() {
        TimeHelper.setToEpoch(mUtcCalendar);
        mTime = mUtcCalendar.getTime();
    }

    @Override
    public void decode(byte[] rawValue) {
        isValid = false;
        this.rawValue = rawValue;

        if ( (rawValue == null) || (rawValue.length <= 0) ) {
            Timber.e( "decode: MBV bytes null." );
            return;
        }

        value = 0L;

        isValid = multibyteValidFlagIsSet(rawValue[0]);

        if (!isValid) {
            Timber.e("decode: MBV invalid.");
            return;
        }

        int multibyteLength = multibyteSize(rawValue[0]);
        Timber.d( "decode: MBV size: " + multibyteLength);

        if ( (multibyteLength != 4) || ((multibyteLength + 1) != rawValue.length) ) {
            isValid = false;
            Timber.e( "decode: size was wrong." );
            return;
        }

        value = (long) (rawValue[1] & 0xFF);
        value += ((long) (rawValue[2] & 0xFF) << 8);
        value += ((long) (rawValue[3] & 0xFF) << 16);
        value += ((long) (rawValue[4] & 0xFF) << 24);

        // Only bit 31 can be set in this 32-bit value, so a non-zero mask means the status bit is
        // on.
        long maskedBits = value & 0xFFFFFFFF80000000L;
        boolean isMaskedBitsNonZero = (maskedBits > 0);

        // The value only stays valid when the top (status) bit is set.
        isValid = isValid && isMaskedBitsNonZero;

        // mask off the status bit, leaving the seconds.
        long time = value & 0x7FFFFFFF;

        // The formatter is used only for the debug log line, and is set to UTC to match the
        // calendar.
        DateFormat format = SimpleDateFormat.getDateTimeInstance();
        TimeZone utc = TimeZone.getTimeZone("UTC");
        format.setTimeZone(utc);

        // The seconds are added to the epoch, which the calendar is set back to here. The int cast
        // is exact because the value is at most 0x7FFFFFFF.
        TimeHelper.setToEpoch(mUtcCalendar);
        mUtcCalendar.add(Calendar.SECOND, (int) time);
        mTime = mUtcCalendar.getTime();

        Timber.d( "decode: Timestamp4Byte decoded as:  " + format.format(mTime));
    }

    public Date getTime() {
        return mTime;
    }
}
