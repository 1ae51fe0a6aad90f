package com.drasatia.mylinx.bluetooth.values;

import java.util.Arrays;

import timber.log.Timber;

/**
 * The function to start and the parameter to add to the Read Control command.
 */
public class BTValueReadControl extends BTValue<Integer> {
    private static final String TAG = "BTValueReadControl";

    /**
     * One type byte is followed by a nine-byte parameter.
     */
    public static final int READ_CONTROL_SIZE = 10; // total size of the control in bytes

    public static final int PARAMETER_SIZE = READ_CONTROL_SIZE - 1;

    public static final int TYPE_FUNCTION_READ_256K_TEST_DATA = 0x00;
    public static final int TYPE_FUNCTION_READ_EVENT_LOG_ERROR = 0x01;
    public static final int TYPE_FUNCTION_READ_EVENT_LOG_GENERAL = 0x02;
    public static final int TYPE_FUNCTION_READ_EVENT_LOG_CONFIGURATION = 0x03;
    public static final int TYPE_FUNCTION_READ_TIME_SERIES = 0x04;
    public static final int TYPE_FUNCTION_DEFAULT_CANCEL = 0xFF;

    /**
     * byteValue is widened from a signed byte, so DEFAULT_CANCEL holds -1 rather than 0xFF.
     */
    public enum Function {
        READ_256K_TEST_DATA ( (byte) TYPE_FUNCTION_READ_256K_TEST_DATA ),
        READ_EVENT_LOG_ERROR ( (byte) TYPE_FUNCTION_READ_EVENT_LOG_ERROR ),
        READ_EVENT_LOG_GENERAL ( (byte) TYPE_FUNCTION_READ_EVENT_LOG_GENERAL ),
        READ_EVENT_LOG_CONFIGURATION ( (byte) TYPE_FUNCTION_READ_EVENT_LOG_CONFIGURATION ),
        READ_TIME_SERIES ( (byte) TYPE_FUNCTION_READ_TIME_SERIES ),
        DEFAULT_CANCEL ( (byte) TYPE_FUNCTION_DEFAULT_CANCEL );

        public final int byteValue;

        private Function (byte value) {
            this.byteValue = value;
        }
    }

    /**
     * This one array is reused across decodes, and getParameter hands it out directly.
     */
    private byte[] parameter = new byte[PARAMETER_SIZE];

    public BTValueReadControl() {
        super(0);
    }

    @Override
    public void clear() {
        super.clear();

        value = 0;

        for (int i=0; i<PARAMETER_SIZE; i++) {
            parameter[i] = 0;
        }
    }

    @Override
    public void decode(byte[] rawValue) {
        isValid = false;
        this.rawValue = rawValue;

        // On failure, value and parameter keep their previous contents.
        if ( (rawValue == null) || (rawValue.length != READ_CONTROL_SIZE) ) {
            Timber.e("decode: Bytes null or wrong size.");
            return;
        }

        isValid = true;

        // The type is masked to 0–255, so it is not directly comparable with Function.byteValue
        // for 0xFF.
        value = (rawValue[0] & 0xFF);

        for (int i=1; i<READ_CONTROL_SIZE; i++) {
            parameter[i-1] = rawValue[i];
        }
    }

    /**
     * The 9-byte parameter of the Read Control characteristic.
     * @return ByteArray of size 9.
     */
    public byte[] getParameter() {
        return parameter;
    }

    /**
     * The Type is a single byte that identifies the function to execute in the Read Control
     * characteristic.
     * @return The parsed Function value.
     */
    public int getType() {
        return value;
    }

    @Override
    public String toString() {
        return "Type: " + getType() + ", " +
                "parameter: " + Arrays.toString(parameter);
    }
}
