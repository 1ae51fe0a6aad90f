/*
 * Robolectric tests of the dashboard's connected-device box, driven through the Phone and
 * BleModuleStandIn stubs. Each test launches with consent already given, then taps, lets simulated
 * time pass, and reads the box's caption and icon from the top activity. One test sets each
 * connection state directly to check every caption and icon pair.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState;
import com.drasatia.mylinx.R;
import com.drasatia.stubs.BleModuleStandIn;
import com.drasatia.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DashboardConnectTest {
    private Phone phone;

    @Before
    public void setUp() {
        // A fresh Phone for each test, with consent given for the region US before anything
        // launches.
        phone = new Phone();
        phone.consentGiven("US");
    }

    @Test
    public void pickingTheSecondModuleConnectsItAndTheNextStartReconnects() {
        new BleModuleStandIn("myLinx A", "00:11:22:33:44:0A");
        new BleModuleStandIn("myLinx B", "00:11:22:33:44:0B");
        phone.launch();
        assertEquals("No module connected: tap to connect", deviceName());

        // Tapping the device box opens the scan list.
        assertTrue(phone.tap(R.id.dashboard_connected_device) instanceof ScanActivity);
        assertTrue(phone.texts().containsAll(Arrays.asList("myLinx A", "myLinx B")));

        assertTrue(phone.tap("myLinx B") instanceof MainActivity);
        // 3000 ms of simulated time lets the connection finish before the name is checked.
        phone.pass(3000);
        assertEquals("myLinx B", deviceName());
        assertEquals(R.drawable.icon_chair_connected, shadowOf(((ImageView) phone.top().findViewById(R.id.dashboard_connected_device_icon)).getDrawable()).getCreatedFromResId());

        // After a kill and a fresh launch, module B comes back with no tap. phone.external stays
        // empty, so no outside request, like the Bluetooth enable request in a later test, was
        // made.
        phone.kill();
        phone.launch();
        phone.pass(3000);
        assertEquals("myLinx B", deviceName());
        assertTrue(phone.external.isEmpty());
    }

    /** The list scans by itself when it opens with no scan running, as when Android brings it back on its own. */
    @Test
    public void theModuleListScansWhenItOpensOnItsOwn() {
        new BleModuleStandIn("myLinx A", "00:11:22:33:44:0A");
        phone.launch();
        // Built directly rather than by a tap, so the dashboard started no scan; after 1000 ms the
        // list tagged "theList" holds module A alone.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        phone.pass(1000);
        ListView list = (ListView) scan.getSupportFragmentManager().findFragmentByTag("theList").getView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("myLinx A", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void withBluetoothOffTheBoxAsksToSwitchItOn() {
        // Bluetooth is off before launch, so the box's tap sends the enable request as the first
        // external intent.
        phone.bluetooth(false);
        phone.launch();
        assertEquals("Bluetooth is off", deviceName());
        phone.tap(R.id.dashboard_connected_device);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, phone.external.get(0).getAction());
    }

    /** The device box's caption and icon for each connection state. */
    @Test
    public void eachConnectionStateShowsItsCaptionAndIcon() {
        Activity main = phone.launch();
        // Each row holds a state, the saved name, the expected caption and the expected icon. Only
        // CONNECTED gives the connected icon, while RECONNECTING with a saved name shows that
        // name.
        Object[][] cases = {
                {ConnectionState.NO_BLUETOOTH, null, "Bluetooth is off", R.drawable.icon_chair_not_connected},
                {ConnectionState.UNCONNECTED, null, "No module connected: tap to connect", R.drawable.icon_chair_not_connected},
                {ConnectionState.SCANNING, null, "Scanning…", R.drawable.icon_chair_not_connected},
                {ConnectionState.CONNECTING, null, "Connecting…", R.drawable.icon_chair_not_connected},
                {ConnectionState.DISCONNECTING, null, "Disconnecting…", R.drawable.icon_chair_not_connected},
                {ConnectionState.RECONNECTING, null, "Connecting…", R.drawable.icon_chair_not_connected},
                {ConnectionState.RECONNECTING, "myLinx B", "myLinx B", R.drawable.icon_chair_not_connected},
                {ConnectionState.CONNECTED, null, "Connected", R.drawable.icon_chair_connected},
                // Without a live name, the name the connection saved.
                {ConnectionState.CONNECTED, "myLinx B", "myLinx B", R.drawable.icon_chair_connected},
        };
        for (Object[] c : cases) {
            // A null name also saves a null address; otherwise module B's address is saved.
            ConnectedDevicePrefs.INSTANCE.save(main, (String) c[1], c[1] == null ? null : "00:11:22:33:44:0B");
            // Calls the private method by reflection, so each state is shown without a real
            // connection change.
            ReflectionHelpers.callInstanceMethod(main, "updateWithConnectionState", ClassParameter.from(ConnectionState.class, c[0]));
            // The case printed as the failure message tells which row failed.
            assertEquals(Arrays.toString(c), c[2], deviceName());
            assertEquals(Arrays.toString(c), c[3], shadowOf(((ImageView) main.findViewById(R.id.dashboard_connected_device_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    private String deviceName() {
        // The top activity's caption, which may be a different activity after navigation.
        return ((TextView) phone.top().findViewById(R.id.dashboard_connected_device_name)).getText().toString();
    }
}
