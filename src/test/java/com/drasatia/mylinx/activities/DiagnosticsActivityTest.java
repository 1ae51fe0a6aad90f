package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.display.DiagnosticStatistics;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.mylinx.persistence.PersistenceSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The database holder is process-wide; each test has a fresh app and database.
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        ForegroundBluetoothSingleton.getInstance(app).destroy();
    }

    @Test
    public void anErrorWithoutTextShowsItsCodeAndNoErrorShowsNone() {
        DiagnosticStatistics values = ForegroundBluetoothSingleton.getInstance(app).statisticsReader.diagnosticValues;
        values.errorCode.set(9, false, true);
        values.errorSubcode.set(99, false, true);

        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertEquals("Unknown error", text(screen, R.id.diagnostics_value_error_name));
        assertEquals("9.99", text(screen, R.id.diagnostics_error_code_details));
        assertTrue(screen.findViewById(R.id.diagnostics_error_code_details).isShown());

        values.errorCode.set(0, false, true);
        values.errorSubcode.set(0, false, true);
        screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        for (int id : new int[]{R.id.diagnostics_value_error_name, R.id.diagnostics_value_error_remedy, R.id.diagnostics_error_code_details}) {
            assertFalse(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void errorTextsAreFoundByCodeAndSubcodeForEveryPairShipped() throws IllegalAccessException {
        assertEquals("Error 1.10", DisplayErrors.nameFromCodes(1, 10, app));
        assertFalse(DisplayErrors.remedyFromCodes(1, 10, app).isEmpty());
        assertEquals("", DisplayErrors.nameFromCodes(9, 99, app));

        int pairs = 0;
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("error_code_")) {
                assertFalse(field.getName(), app.getString(field.getInt(null)).isEmpty());
                pairs++;
            }
        }
        assertEquals(508, pairs);
    }

    private static String text(DiagnosticsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
