/*
 * Checks the display rules for dimming and hiding values, for the drive share of powered-up time,
 * and for when an error snackbar shows.
 */
package com.drasatia.mylinx.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oldValuesDimAndInvalidOnesDimOrHide() {
        View view = new View(context);
        DisplayHelper.setAlphaFromAgeAndValidity(view, false, true);
        assertEquals(1.0f, view.getAlpha(), 0);
        DisplayHelper.setAlphaFromAgeAndValidity(view, false, false);
        // Dimmed values take alpha 0.6; the first pair of flags leaves 1.0.
        assertEquals(0.6f, view.getAlpha(), 0);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(view, true, true);
        assertEquals(0.6f, view.getAlpha(), 0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The visibility variant hides this case rather than only dimming it, while the earlier
        // call stays visible at 0.6.
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(view, false, false);
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void driveShareNeedsBothTimesValidOfOneAgeAndSomePoweredUpTime() {
        DisplayableStatistics stats = new DisplayableStatistics();
        stats.driveSeconds.set(1800L, false, true);
        stats.poweredUpSeconds.set(7200L, false, true);
        // 1800 s of drive in 7200 s powered up gives 1800 / 7200 = 25 percent.
        assertEquals(25.0, stats.getDriveTimeOfPoweredUpTimePercent().value, 1e-9);
        assertTrue(stats.getDriveTimeOfPoweredUpTimePercent().isValid);
        // A different first flag on the powered-up time makes the two ages differ, so the share is
        // invalid.
        stats.poweredUpSeconds.set(7200L, true, true);
        assertFalse(stats.getDriveTimeOfPoweredUpTimePercent().isValid);
        // Zero powered-up time also gives an invalid share.
        stats.poweredUpSeconds.set(0L, false, true);
        assertFalse(stats.getDriveTimeOfPoweredUpTimePercent().isValid);
    }

    @Test
    public void anErrorShowsWhenValidFreshAndNotTheDismissedOne() {
        DisplayValue<Integer> code = new DisplayValue<>("c", 1, false, true);
        DisplayValue<Integer> subcode = new DisplayValue<>("s", 10, false, true);
        // Both values valid and fresh: the snackbar shows. An old subcode or an invalid code each
        // stop it.
        assertTrue(ErrorSnack.shouldShowSnackbarForError(code, subcode, context));
        subcode.isOld = true;
        assertFalse(ErrorSnack.shouldShowSnackbarForError(code, subcode, context));
        subcode.isOld = false;
        code.isValid = false;
        assertFalse(ErrorSnack.shouldShowSnackbarForError(code, subcode, context));
    }
}
