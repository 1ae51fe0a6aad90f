package com.drasatia.mylinx.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drasatia.mylinx.R;
import com.google.android.material.snackbar.Snackbar;

import timber.log.Timber;

/**
 * Handling of error notifications
 */
public class ErrorSnack {
    private static final String TAG = "ErrorSnack";

    /**
     * Clears the dismissed error from preferences
     *
     * @param context Context of the application
     */
    public static void clearDismissedError(Context context) {
        // The preference keys come from string resources, so all three methods must read the same
        // resource IDs to share state.
        final String PREF_ERROR_DISMISSED_CODE = context.getString(R.string.pref_key_error_dismissed_code);
        final String PREF_ERROR_DISMISSED_SUBCODE = context.getString(R.string.pref_key_error_dismissed_subcode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();

        // Zero means nothing has been dismissed. A real error whose code and subcode are both zero
        // will therefore always count as already dismissed.
        prefEditor.putInt(PREF_ERROR_DISMISSED_CODE, 0);
        prefEditor.putInt(PREF_ERROR_DISMISSED_SUBCODE, 0);

        prefEditor.apply();
    }

    /**
     * Determines whether the given event code can be shown. Should not be shown if already
     * dismissed once, if it is old or if it is not a valid error code
     *
     * @param errorCode Error code
     * @param errorSubcode Error subcode
     * @param context Context of the application
     * @return true if the code can be shown; otherwise false
     */
    public static boolean shouldShowSnackbarForError(DisplayValue<Integer> errorCode, DisplayValue<Integer> errorSubcode, Context context) {
        final String PREF_ERROR_DISMISSED_CODE = context.getString(R.string.pref_key_error_dismissed_code);
        final String PREF_ERROR_DISMISSED_SUBCODE = context.getString(R.string.pref_key_error_dismissed_subcode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int lastDismissedCode = prefs.getInt(PREF_ERROR_DISMISSED_CODE, 0);
        int lastDismissedSubcode = prefs.getInt(PREF_ERROR_DISMISSED_SUBCODE, 0);

        boolean shouldShow = false;
        boolean valid = errorCode.isValid && errorSubcode.isValid;
        boolean old = errorCode.isOld || errorSubcode.isOld;
        // The comparison unboxes the Integer values, so a null value in either one throws an
        // exception here.
        boolean alreadyDismissed = (lastDismissedCode == errorCode.value && lastDismissedSubcode == errorSubcode.value);

        Timber.d("shouldShowSnackbarForError: alreadyDismissed: " + alreadyDismissed);

        // All three conditions must hold: both values valid, neither old, and the pair not
        // matching the last dismissed pair.
        if (valid && !old && !alreadyDismissed) {
            // All conditions are met, it will be shown
            shouldShow = true;
        }

        return shouldShow;
    }

    /**
     * Handles storing of the snack error code into preferences if it is dismissed.
     *
     * @param snack Snack to be shown and handled.
     * @param errorCode Error code
     * @param errorSubcode Error subcode
     * @param context Context of the application
     */
    public static void saveDismissedCodeWhenDismissed(Snackbar snack, int errorCode, int errorSubcode, Context context) {
        final String PREF_ERROR_DISMISSED_CODE = context.getString(R.string.pref_key_error_dismissed_code);
        final String PREF_ERROR_DISMISSED_SUBCODE = context.getString(R.string.pref_key_error_dismissed_subcode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefEditor = prefs.edit();

        // First set the dismissed codes to default 0s, since the callback only fires on dismissal
        prefEditor.putInt(PREF_ERROR_DISMISSED_CODE, 0);
        // Resetting before the callback is attached means that if the error is shown again and not
        // dismissed, it is not suppressed later.
        prefEditor.putInt(PREF_ERROR_DISMISSED_SUBCODE, 0);
        // apply() writes asynchronously. A read straight after this may still see the earlier pair
        // until the write lands.
        prefEditor.apply();

        // setCallback replaces any callback set before it, so only the most recent code pair is
        // recorded.
        snack.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // A snackbar that timed out or was replaced was not dismissed by the user.
                if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_CONSECUTIVE) {
                    return;
                }
                Timber.d("onDismissed, it was swiped away.");
                prefEditor.putInt(PREF_ERROR_DISMISSED_CODE, errorCode);
                prefEditor.putInt(PREF_ERROR_DISMISSED_SUBCODE, errorSubcode);
                prefEditor.apply();
            }
        });
    }
}
