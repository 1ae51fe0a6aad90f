package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.values.NodeInfo;
import com.drasatia.mylinx.display.DiagnosticStatistics;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.stubs.BleModuleStandIn;
import com.drasatia.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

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
    public void theScreenListsBothModulesAndShowsTheNameAndRemedyOfError110() {
        new Phone();
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        module.nodes.add(node("Power module", "PM-0001", "3.2.1"));
        module.nodes.add(node("Joystick", "JS-0002", "1.4.0"));
        module.errorCode = 1;
        module.errorSubcode = 10;
        ForegroundBluetoothSingleton bluetooth = ForegroundBluetoothSingleton.getInstance(app);
        run(100);
        bluetooth.mBleController.connectToDeviceWithAddress(module.address);
        run(3000);

        // As MainActivity does when the connected device box is tapped.
        bluetooth.statisticsReader.readDiagnosticStatistics();
        bluetooth.nodeInfoReader.readNodeInfo();
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        run(3000);

        assertEquals("Error 1.10", text(screen, R.id.diagnostics_value_error_name));
        assertEquals(app.getString(R.string.error_code_1_10_remedy), text(screen, R.id.diagnostics_value_error_remedy));
        assertEquals("1.10", text(screen, R.id.diagnostics_error_code_details));
        ViewGroup list = (ViewGroup) screen.getSupportFragmentManager().findFragmentByTag("list").getView();
        assertEquals(2, list.getChildCount());
        String[][] rows = {{"Power module", "PM-0001", "3.2.1"}, {"Joystick", "JS-0002", "1.4.0"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.module_description));
            assertEquals(rows[i][1], text(row, R.id.serial_number));
            assertEquals(rows[i][2], text(row, R.id.software_version));
        }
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

    /** Lets ms of time pass on the main looper, running the Bluetooth service's thread as well. */
    static void run(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static NodeInfo node(String description, String serialNumber, String softwareVersion) {
        NodeInfo node = new NodeInfo();
        node.moduleDescription = description;
        node.serialNumber = serialNumber;
        node.softwareVersion = softwareVersion;
        node.hardwareVersion = "A";
        return node;
    }

    private static String text(DiagnosticsActivity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
