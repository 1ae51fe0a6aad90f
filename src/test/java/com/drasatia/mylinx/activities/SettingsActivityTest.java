/*
 * Tests the settings screen reached from the dashboard menu: its headers, the dealer fields stored
 * in default shared preferences, the lookup service started with the dealer email, and forgetting
 * the connected module. Preference dialogs are driven through the newest dialog that ShadowDialog
 * recorded. Every test starts with the US consent given, so launch opens the dashboard. tearDown
 * destroys the Bluetooth singleton so that a connection does not carry into the next test.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.services.DistributorInfoIntentService;
import com.drasatia.stubs.BleModuleStandIn;
import com.drasatia.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * What the dashboard's device name shows when no module is saved or connected.
     */
    private static final String NO_MODULE = "No module connected: tap to connect";
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
        phone.consentGiven("US");
    }

    @After
    public void tearDown() {
        // Tests that take the app's Bluetooth objects without a Phone find none left over.
        ForegroundBluetoothSingleton.getInstance(phone.app).destroy();
    }

    @Test
    public void settingsShowsTheDealerAndRemoteModuleHeaders() {
        phone.launch();
        assertTrue(phone.tapMenu(R.id.action_settings) instanceof SettingsActivity);
        // The screen's texts, in order, are just the three headers.
        assertEquals("[Dealer, Remote module, Settings]", phone.texts().toString());
    }

    @Test
    public void enteringDealerNameEmailAndPhoneStoresThemAndTheEmailStartsTheLookup() {
        phone.launch();
        phone.tapMenu(R.id.action_settings);
        phone.tap("Dealer");

        // Each entry opens its own dialog and is confirmed before the next, so getLatestDialog
        // always finds the one just opened.
        enter("Dealer name", "Dealer Ltd");
        enter("Dealer email", "shop@dealer.example");
        enter("Dealer phone", "0123 456");

        assertEquals("Dealer Ltd", stored(R.string.pref_key_dealer_name));
        assertEquals("shop@dealer.example", stored(R.string.pref_key_dealer_email));
        assertEquals("0123 456", stored(R.string.pref_key_dealer_phone));
        Intent lookup;
        // getNextStartedService hands out started services one by one in order, so other services
        // the app started are skipped until the lookup appears; if it never started, lookup ends
        // up null and the loop fails with an exception.
        do {
            lookup = shadowOf(phone.app).getNextStartedService();
        } while (!lookup.getComponent().getClassName().equals(DistributorInfoIntentService.class.getName()));
        // The lookup receives the email that was just typed.
        assertEquals("shop@dealer.example", lookup.getStringExtra("com.drasatia.mylinx.services.DistributorInfoIntentService.extra.EMAIL"));
    }

    @Test
    public void forgettingTheConnectedModuleLeavesTheDashboardWithNoneAndTheNextStartDoesNotReconnect() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        DiagnosticsActivityTest.connectedAtTheStart(phone, module);
        assertEquals("myLinx 1", deviceName());

        phone.tapMenu(R.id.action_settings);
        phone.tap("Remote module");
        phone.tap("myLinx 1");
        // Confirms forgetting the module; the list then shows "None".
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.texts().contains("None"));
        // Two backs leave the module list and the settings for the dashboard, and pass(3000) gives
        // any reconnect the time it would need.
        phone.back();
        phone.back();
        phone.pass(3000);
        assertEquals(NO_MODULE, deviceName());
        // The saved address is gone, which is why the later start finds nothing to reconnect.
        assertNull(ConnectedDevicePrefs.INSTANCE.getAddress(phone.app));

        // Even after kill and a fresh start, the dashboard stays without a module.
        phone.kill();
        phone.launch();
        phone.pass(3000);
        assertEquals(NO_MODULE, deviceName());
    }

    /** Taps the preference with this title, types the text in its dialog and presses OK. */
    private void enter(String title, String text) {
        phone.tap(title);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private Activity answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Clicks the button on the newest dialog, then settle lets the result take effect; returns
        // whatever settle returns.
        return phone.settle();
    }

    private String stored(int keyId) {
        // Keys are string resources, so the key is resolved first; null means the value was never
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(phone.app).getString(phone.app.getString(keyId), null);
    }

    private String deviceName() {
        return ((TextView) phone.top().findViewById(R.id.dashboard_connected_device_name)).getText().toString();
    }
}
