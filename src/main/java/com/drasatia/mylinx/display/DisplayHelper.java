package com.drasatia.mylinx.display;

import android.view.View;

public class DisplayHelper {

    private static final String TAG = "DisplayHelper";

    private static final float ALPHA_OLD = 0.6f;

    /**
     * Enumeration of possible measurement specification modes.
     */
    public enum MeasureSpecificationMode {
        /**
         * Size may be at most the given size.
         */
        AT_MOST,
        /**
         * Size is exactly the given size.
         */
        EXACTLY,
        /**
         * Some other specification mode.
         */
        UNSPECIFIED
    }

    /**
     * Get measure specification mode from an int specMode parameter, as
     * passed to onMeasure().
     *
     * @param mode android.view.View.MeasureSpec mode
     * @return mode in the MeasureSpecificationMode representation.
     */
    public static MeasureSpecificationMode measureSpecificationModeFromInt(int mode) {
        // Any mode other than AT_MOST or EXACTLY maps to UNSPECIFIED.
        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                return MeasureSpecificationMode.AT_MOST;
            case View.MeasureSpec.EXACTLY:
                return MeasureSpecificationMode.EXACTLY;
            default:
                return MeasureSpecificationMode.UNSPECIFIED;
        }
    }

    /**
     * Set the visibility and fade-out for a view, dependent on its age and validity.
     * @param view will fade out or become invisible if old or invalid respectively.
     * @param isOld will be set to 'old' if true.
     * @param isValid will be set to 'invalid' if false.
     */
    public static void setAlphaAndVisibilityFromAgeAndValidity(View view, boolean isOld, boolean isValid) {
        int visibility = View.VISIBLE;

        // Invalid values are made INVISIBLE rather than GONE, so the layout keeps their space.
        if (!isValid) {
            visibility = View.INVISIBLE;
        }
        // Alpha follows age alone here. An invalid view still gets an alpha value, even though it
        // is hidden.
        view.setAlpha(isOld ? ALPHA_OLD : 1.0f);
        view.setVisibility(visibility);
    }

    /**
     * Set the alpha (fade out) for a view, dependent on its age and validity.
     * @param view will have its alpha set.
     * @param isOld if true then view is set to old.
     * @param isValid if false then view is set to invalid.
     */
    public static void setAlphaFromAgeAndValidity(View view, boolean isOld, boolean isValid) {

        // Unlike the method above, an invalid value also fades, and visibility is left unchanged.
        float alpha = (!isOld && isValid) ? 1.0f : ALPHA_OLD;
        view.setAlpha(alpha);
    }
}
