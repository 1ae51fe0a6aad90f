package com.drasatia.mylinx.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

/**
 * Small static conversion helpers.
 */
public class DataHelper {

    //region Fields

    /**
     * The name for the class used in log messages.
     */
    private static final String TAG = "DataHelper";

    //endregion

    public static int safeIntFromLong(long value) {
        // if the long value will not directly convert to int
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            // throw an exception
            throw new IllegalArgumentException
                    (value + " cannot be cast to int without changing its value.");
        }

        // return the value as an int
        return (int) value;
    }

    /**
     * The reader uses the platform default charset, and the stream is not closed here.
     */
    public static String stringFromInputStream(InputStream inputStream) {
        // create string from stream
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseStrBuilder = new StringBuilder();

        // Every line gets a trailing '\n', so the result ends in a newline even if the input did
        // not.
        String inputStr;
        try {
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr).append('\n');
            }
        } catch (IOException e) {
            Timber.e("stringFromInputStream: IOException. " + e.getMessage());
            // On a read error, null is returned instead of partial text, so callers must handle
            // null.
            return null;
        }

        return responseStrBuilder.toString();
    }

}
