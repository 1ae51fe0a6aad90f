package com.drasatia.mylinx.display;

/**
 * Represents a user-viewable characteristic value.
 */
public class DisplayValue<T> {

    private static final String TAG = "DisplayValue";

    /**
     * unique identifier.
     */
    public final String id;

    /**
     * The value.
     */
    public T value;

    /**
     * Value is valid only if it is intended to be used.
     * E.g. false if it was initialised but not yet populated, or set
     * to an invalid value.
     */
    public boolean isValid = false;

    /**
     * If a value is too old then it should not be displayed.
     */
    public boolean isOld = true;

    /**
     * Create an initialised, invalid and too old value for display.
     * @param id unique identifier.
     * @param value initial value. Will be invalid and too old.
     */
    public DisplayValue(String id, T value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Create the displayable value, with age and validity markers.
     *
     * @param id {@link #id}
     * @param value {@link #value}.
     * @param isOld if the value is too old to display.
     * @param isValid {@link #isValid}
     */
    public DisplayValue(String id, T value, boolean isOld, boolean isValid) {
        // Goes through set() so that all three fields are assigned together.
        this.id = id;
        set(value, isOld, isValid);
    }

    /**
     * Replace the value and its age and validity.
     *
     * @param value new value.
     * @param isOld {@link #isOld}
     * @param isValid {@link #isValid}
     */
    public void set(T value, boolean isOld, boolean isValid) {
        // Age, validity and value are always replaced together, so they cannot get out of step.
        this.isOld = isOld;
        this.isValid = isValid;
        this.value = value;
    }
}
