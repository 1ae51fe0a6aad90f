package com.drasatia.mylinx.display;

import com.drasatia.mylinx.bluetooth.values.BTValueErrorState;
import com.drasatia.mylinx.bluetooth.values.BTValueQ1516;
import com.drasatia.mylinx.bluetooth.values.BTValueStateOfCharge;
import com.drasatia.mylinx.bluetooth.values.BTValueString;
import com.drasatia.mylinx.bluetooth.values.BTValueTimestamp4Byte;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt32;

import java.util.Date;

/**
 * Decodable and displayable value.
 * @param <T> Decoded value type.
 */
public class DisplayValueDecoding<T> extends DisplayValue<T> implements DisplayValueDecoder {

    /**
     * Generic interface for a converter from byte array to decoded value.
     * @param <S> the value type to decode to.
     */
    public interface Decoder<S> {

        /**
         * Decode raw bytes into a value.
         * @param rawValue source bytes.
         * @param decoded resulting decoded value to be updated/decoded.
         */
        void decodeInto(byte[] rawValue, DisplayValue<S> decoded);
    }

    /**
     * Decode integer values from an unsigned 32-bit integer.
     */
    public static Decoder<Long> longFromUInt32Decoder = new Decoder<Long>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Long> decoded) {
            BTValueUInt32 value = new BTValueUInt32();
            value.decode(rawValue);

            // Every decoder marks the value fresh, isOld false, even when the raw bytes decode as
            // invalid. Validity comes from the decoded BT value.
            decoded.value = value.value;
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    /**
     * Decode a 4-byte MyLINX timestamp.
     */
    public static Decoder<Date> dateFromTimestamp4ByteDecoder = new Decoder<Date>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Date> decoded) {
            BTValueTimestamp4Byte value = new BTValueTimestamp4Byte();
            value.decode(rawValue);

            // The date comes from the timestamp value's getTime(), not from its raw field.
            decoded.value = value.getTime();
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    /**
     * Decode a floating point value from a Q15.16 fixed-point value.
     */
    public static Decoder<Double> doubleFromQ1516Decoder = new Decoder<Double>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Double> decoded) {
            BTValueQ1516 value = new BTValueQ1516();
            value.decode(rawValue);

            decoded.value = value.getFloating();
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    /**
     * Decode a charge cycle count from an unsigned 32-bit integer, scaled by 0.00001.
     */
    public static Decoder<Double> chargeCyclesFromUInt32Decoder = new Decoder<Double>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Double> decoded) {
            BTValueUInt32 value = new BTValueUInt32();
            value.decode(rawValue);

            // Scales by 0.00001, so a raw value of 250000 gives 2.5 cycles.
            double cycles = value.value * 0.00001;

            decoded.value = cycles;
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    /**
     * Decode a state-of-charge value, decoding the value as a percentage.
     */
    public static Decoder<Double> doubleFromStateOfChargePercentDecoder = new Decoder<Double>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Double> decoded) {
            BTValueStateOfCharge value = new BTValueStateOfCharge();
            value.decode(rawValue);

            // Stores the percentage form, not a fraction.
            decoded.value = value.getStateOfChargePercent();
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    /**
     * Decode a string value.
     */
    public static Decoder<String> stringFromStringDecoder = new Decoder<String>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<String> decoded) {
            BTValueString value = new BTValueString();
            value.decode(rawValue);

            decoded.value = value.value;
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    public static Decoder<Integer> integerFromErrorStateCodeDecoder = new Decoder<Integer>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Integer> decoded) {
            BTValueErrorState value = new BTValueErrorState();
            value.decode(rawValue);

            // The code and subcode decoders parse the same bytes separately. Each one keeps only
            // its own field.
            decoded.value = value.getCode();
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    public static Decoder<Integer> integerFromErrorStateSubcodeDecoder = new Decoder<Integer>() {
        @Override
        public void decodeInto(byte[] rawValue, DisplayValue<Integer> decoded) {
            BTValueErrorState value = new BTValueErrorState();
            value.decode(rawValue);

            // Feeding the same raw buffer to both the code and the subcode decoder gives a
            // matching pair.
            decoded.value = value.getSubcode();
            decoded.isValid = value.isValid;
            decoded.isOld = false;
        }
    };

    /**
     * Decoder of raw value to this value.
     */
    private Decoder<T> decoder;

    /**
     * Create an empty, stale decodable value.
     *
     * @param id         value identifier.
     * @param value      initialised value.
     * @param decoder    responsible for decoding from byte buffer.
     */
    public DisplayValueDecoding(String id, T value, Decoder<T> decoder) {
        super(id, value);
        this.decoder = decoder;
    }

    /**
     * Decode the byte buffer into this display value.
     *
     * @param rawValue source byte buffer.
     */
    @Override
    public void decode(byte[] rawValue) {
        // Decodes in place. The decoder updates this object's value, isValid and isOld.
        decoder.decodeInto(rawValue, this);
    }

    /**
     * Does nothing, so saved values must be restored some other way. DiagnosticStatistics.load
     * uses DbHelper for this.
     */
    @Override
    public void load(double rawValue, long timeSavedSeconds, String strValue) {
        // Loading saved values is not supported here.
    }
}
