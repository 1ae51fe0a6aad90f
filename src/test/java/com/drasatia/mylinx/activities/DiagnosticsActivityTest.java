/*
 * Checks the diagnostics screen and the lookup of error texts. One test reaches the screen from
 * the dashboard with a saved, reconnected module and compares the exact sequence of texts from the
 * active error down through each module's details. Another writes error codes straight into the
 * Bluetooth singleton's diagnostic values and builds the screen directly. The third calls
 * DisplayErrors and counts the error string resources. The singleton outlives a single test, so
 * tearDown destroys it to start the next test clean.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.values.NodeInfo;
import com.drasatia.mylinx.display.DiagnosticStatistics;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.stubs.BleModuleStandIn;
import com.drasatia.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    private Phone phone;
    private Application app;

    @Before
    public void setUp() {
        phone = new Phone();
        // The Phone's application, used for resources and for the Bluetooth singleton in tests
        // that build screens without the Phone.
        app = phone.app;
    }

    @After
    public void tearDown() {
        // Tests that take the app's Bluetooth objects without a Phone find none left over.
        ForegroundBluetoothSingleton.getInstance(app).destroy();
    }

    /** Consent given and this module saved by an earlier connection: the start reconnects it. */
    static void connectedAtTheStart(Phone phone, BleModuleStandIn module) {
        phone.consentGiven("US");
        // Saving the module as the last connected one before launch is what makes the start
        // reconnect it; pass(3000) then lets the connection and its reads finish.
        // SettingsActivityTest reuses this helper.
        ConnectedDevicePrefs.INSTANCE.save(phone.app, module.name, module.address);
        phone.launch();
        phone.pass(3000);
    }

    @Test
    public void tappingTheConnectedDeviceListsBothModulesAndShowsTheNameAndRemedyOfError110() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        module.nodes.add(node("Power module", "PM-0001", "3.2.1"));
        module.nodes.add(node("Joystick", "JS-0002", "1.4.0"));
        module.errorCode = 1;
        module.errorSubcode = 10;
        connectedAtTheStart(phone, module);

        // With a module connected, tapping the device box opens the diagnostics screen.
        Activity screen = phone.tap(R.id.dashboard_connected_device);
        phone.pass(3000);

        assertTrue(screen instanceof DiagnosticsActivity);
        // The texts are compared from "Active error" to the end, so anything above it is ignored.
        // Each module contributes its description, serial number, a label and its firmware
        // version, in the order the nodes were added; the hardware version set by node() is not
        // among them.
        assertEquals(Arrays.asList("Active error", "Error 1.10", app.getString(R.string.error_code_1_10_remedy), "1.10",
                "System modules", "Power module", "PM-0001", "Firmware version", "3.2.1",
                "Joystick", "JS-0002", "Firmware version", "1.4.0"),
                phone.texts().subList(phone.texts().indexOf("Active error"), phone.texts().size()));
    }

    @Test
    public void anErrorWithoutTextShowsItsCodeAndNoErrorShowsNone() {
        // Written without any connection; the screen built next reads these shared values.
        DiagnosticStatistics values = ForegroundBluetoothSingleton.getInstance(app).statisticsReader.diagnosticValues;
        values.errorCode.set(9, false, true);
        values.errorSubcode.set(99, false, true);

        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        // Code 9, subcode 99 has no name string, so the screen falls back to "Unknown error" but
        // still shows the codes as "9.99".
        assertEquals("Unknown error", text(screen, R.id.diagnostics_value_error_name));
        assertEquals("9.99", text(screen, R.id.diagnostics_error_code_details));
        assertTrue(screen.findViewById(R.id.diagnostics_error_code_details).isShown());

        values.errorCode.set(0, false, true);
        values.errorSubcode.set(0, false, true);
        // A new screen is built so that it sets up with the zero codes; 0.0 counts as no error,
        // which hides the name, remedy and code views.
        screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        for (int id : new int[]{R.id.diagnostics_value_error_name, R.id.diagnostics_value_error_remedy, R.id.diagnostics_error_code_details}) {
            assertFalse(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void errorTextsAreFoundByCodeAndSubcodeForEveryPairShipped() throws IllegalAccessException {
        assertEquals("Error 1.10", DisplayErrors.nameFromCodes(1, 10, app));
        assertFalse(DisplayErrors.remedyFromCodes(1, 10, app).isEmpty());
        // A pair with no string yields an empty name rather than failing.
        assertEquals("", DisplayErrors.nameFromCodes(9, 99, app));

        int pairs = 0;
        // Reads the generated resource class by reflection; getInt(null) works because each id is
        // a static field.
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("error_code_")) {
                assertFalse(field.getName(), app.getString(field.getInt(null)).isEmpty());
                pairs++;
            }
        }
        // Pins how many error_code_ strings ship, so adding or removing one must change this
        // count.
        assertEquals(508, pairs);
    }

    /**
     * Fills the fields the diagnostics list shows, plus a hardware version that the first test's
     * expected texts leave out.
     */
    private static NodeInfo node(String description, String serialNumber, String softwareVersion) {
        NodeInfo node = new NodeInfo();
        node.moduleDescription = description;
        node.serialNumber = serialNumber;
        node.softwareVersion = softwareVersion;
        node.hardwareVersion = "A";
        return node;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
