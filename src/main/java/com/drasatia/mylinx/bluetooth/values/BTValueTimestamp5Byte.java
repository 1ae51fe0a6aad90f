package com.drasatia.mylinx.bluetooth.values;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * The type used for timestamp values of the specific multi-byte value
 * that encodes the seconds since the reference date and the milliseconds.
 * It stores time in the UTC time zone.
 */
public class BTValueTimestamp5Byte extends BTValue<Date> {

    //region Fields

    /**
     * The name for the class used in log messages.
     */
    private static final String TAG = "BTValueTimestamp5Byte";

    /**
     * The multibyte value must be this size to be valid.
     */
    private static final int TIMESTAMP_SIZE = 5;

    /**
     * The calendar used to create/compute the date/time.
     */
    private Calendar mUtcCalendar;

    //endregion
    //region constructor(s)

    /**
     * This class is used to decode timestamp BTValue objects.
     */
    public BTValueTimestamp5Byte() {
        // initialize the base portion of this
        super(new Date());
        // set the calendar to UTC time zone
        mUtcCalendar = TimeHelper.createUTCCalendar();
        // set the value to epoch plus seconds
        clearTime();
    }

    //endregion
    //region clear()

    /**
     * Clear the value to the clear state so as to
     * not affect other values.
     */
    @Override
    public void clear() {
        // The base clear runs first, then the date is reset to the reference date so a cleared
        // value never keeps an old timestamp.
        super.clear();
        clearTime();
    }

    //endregion
    //region clearTime()

    /**
     * Set the value to epoch plus seconds. Note that the
     * time is explicitly set to UTC.
     */
    private void clearTime() {
        // reset the calendar to epoch time
        TimeHelper.setToEpoch(mUtcCalendar);
        // update the value
        value = mUtcCalendar.getTime();
    }

    //endregion
    //region decode(byte[] raw)

    /**
     * Decode the 5-byte value.
     * @param raw the timestamp to decode
     */
    @Override
    public void decode(byte[] raw) {
        // clear state for decode
        isValid = false;
        // The raw bytes are kept even when decoding fails, so callers can inspect rejected input.
        rawValue = raw;

        // set the time to epoch time
        TimeHelper.setToEpoch(mUtcCalendar);

        // if the array is valid
        if (raw != null && raw.length > 0) {
            // update the value to current
            value = mUtcCalendar.getTime();

            // check the MBV code
            isValid = multibyteValidFlagIsSet(raw[0]);
            // Byte 0 is a header; nothing past it is read unless its valid flag is set.
            if (isValid) {
                // get the MBV size
                int size = multibyteSize(raw[0]);
                Timber.d("decode: MBV size: " + size);

                // if the MBV size and the received size is good
                if (size == TIMESTAMP_SIZE &&
                        (size + 1) == raw.length) {
                    // The header must report 5 payload bytes and the array must hold exactly
                    // header plus 5, so 6 bytes in all.
                    long seconds;
                    long milliseconds;

                    // take the four byte lengths, mask into single
                    // large integer, and shift them into place
                    seconds = 0 & 0xFF;
                    // The 30-bit seconds field is big-endian: 8 + 8 + 8 bits from bytes 1 to 3,
                    // then the top 6 bits of byte 4.
                    seconds |= (long)(raw[1] & 0xFF) << 22;
                    seconds |= (long)(raw[2] & 0xFF) << 14;
                    seconds |= (long)(raw[3] & 0xFF) << 6;
                    // The mask is applied before the shift, so byte 4 = 0xFD gives 0xFC >> 2 = 63
                    // seconds.
                    seconds |= (long)(raw[4] & 0xFC) >> 2;
                    milliseconds = 0 & 0xFF;
                    // Milliseconds are 10 bits: the low 2 bits of byte 4 above all of byte 5, so
                    // 0x03, 0xE7 gives 999.
                    milliseconds |= (long)(raw[4] & 0x03) << 8;
                    milliseconds |= (long)(raw[5] & 0xFF);

                    // adjust the SDF to UTC timezone
                    DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                    // This formatter is never used; the result comes only from the UTC calendar.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // add the seconds to the calendar
                    mUtcCalendar.add(Calendar.MILLISECOND, (int) milliseconds);
                    // Seconds fit in 30 bits, so the int cast cannot overflow.
                    mUtcCalendar.add(Calendar.SECOND, (int)seconds);

                    // update the value
                    value = mUtcCalendar.getTime();
                } else {
                    isValid = false;
                    Timber.e("decode: size was wrong.");
                }
            } else {
                Timber.e("decode: MBV invalid.");
            }
        } else {
            Timber.e("decode: MBV bytes null.");
        }
    }

    //endregion
    //region encode(Date date)

    /**
     * Encode the BTValueTimestamp5Byte value into a byte array.
     * @param date the date to encode
     * @return the encoded byte array
     */
    public static byte[] encode(Date date) {
        // A null date throws NullPointerException here.
        long msResult = date.getTime();

        // convert to seconds and milliseconds
        Calendar c = TimeHelper.createUTCCalendar();
        TimeHelper.setToEpoch(c);
        long epoch_ms =c.getTime().getTime();
        // Dates before the reference date are clamped to it instead of producing a negative
        // offset.
        msResult = Math.max(0, msResult - epoch_ms);

        // compute time values
        long msValue = msResult % 1000;
        // For example, an offset of 61,250 ms gives 250 ms and 61 seconds.
        long secValue = (msResult - msValue) / 1000;

        // memberize seconds and milliseconds
        long seconds = secValue;

        // encode this long value into byte array
        byte[] result = {0, 0, 0, 0, 0};
        // first fill in the milliseconds
        result[4] |= (msValue & 0x00FF);
        // The output has no header byte, so index 0 here holds the bits that decode reads from
        // raw[1].
        result[3] |= (byte)((msValue >> 8) & 0x0003);
        // fill in the first part of the seconds
        result[3] |= (byte)(((int)seconds & 0x0000003F) << 2);
        // Each shift drops the bits already written; seconds above 32 bits are truncated by the
        // byte masks.
        seconds >>= 6;
        result[2] |= (byte)(seconds & 0x000000FF);
        seconds >>= 8;
        result[1] |= (byte)(seconds & 0x000000FF);
        seconds >>= 8;
        result[0] |= (byte)(seconds & 0x000000FF);

        // return the encoded array
        return result;
    }

    //endregion
    //region toString()

    /**
     * Convert this value to a string.
     * @return the value as a string.
     */
    @Override
    public String toString() {
        // adjust the SDF to UTC timezone
        DateFormat sdf_utc = SimpleDateFormat.getDateTimeInstance();
        // The same instant is shown in both local and UTC time.
        sdf_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat sdf_loc = SimpleDateFormat.getDateTimeInstance();

        return sdf_loc.format(value) +
                " (Local), isValid: " +
                isValid +
                ", UTC: " +
                sdf_utc.format(value);
    }

    //endregion

}
