package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.mylinx.services.DistributorInfoIntentService;
import com.drasatia.stubs.BleModuleStandIn;
import com.drasatia.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowsTheDealerAndRemoteModuleHeaders() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListView headers = activity.getListView();
        assertEquals(2, headers.getAdapter().getCount());
        assertEquals("Dealer", ((PreferenceActivity.Header) headers.getAdapter().getItem(0)).getTitle(activity.getResources()));
        assertEquals("Remote module", ((PreferenceActivity.Header) headers.getAdapter().getItem(1)).getTitle(activity.getResources()));
    }

    /** As DiagnosticMailFragment opens it: the dealer page alone. */
    @Test
    public void enteringDealerNameEmailAndPhoneStoresThemAndTheEmailStartsTheLookup() {
        PreferenceFragment page = openPage(SettingsActivity.DealerPreferenceFragment.class);

        enter(page, R.string.pref_key_dealer_name, "Dealer Ltd");
        enter(page, R.string.pref_key_dealer_email, "shop@dealer.example");
        enter(page, R.string.pref_key_dealer_phone, "0123 456");

        assertEquals("Dealer Ltd", stored(R.string.pref_key_dealer_name));
        assertEquals("shop@dealer.example", stored(R.string.pref_key_dealer_email));
        assertEquals("0123 456", stored(R.string.pref_key_dealer_phone));
        Intent lookup = shadowOf(app).getNextStartedService();
        while (lookup != null && !lookup.getComponent().getClassName().equals(DistributorInfoIntentService.class.getName())) {
            lookup = shadowOf(app).getNextStartedService();
        }
        assertEquals("shop@dealer.example", lookup.getStringExtra("com.drasatia.mylinx.services.DistributorInfoIntentService.extra.EMAIL"));
    }

    @Test
    public void forgetDisconnectsAndClearsTheModuleSoTheNextStartDoesNotReconnect() {
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
        new Phone();
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        ForegroundBluetoothSingleton bluetooth = ForegroundBluetoothSingleton.getInstance(app);
        DiagnosticsActivityTest.run(100);
        bluetooth.mBleController.connectToDeviceWithAddress(module.address);
        DiagnosticsActivityTest.run(3000);
        assertEquals(ConnectionState.CONNECTED, bluetooth.mBleController.getConnectionState());

        PreferenceFragment page = openPage(SettingsActivity.RemotePreferenceFragment.class);
        Preference stored = page.findPreference(app.getString(com.drasatia.libs.R.string.pref_key_last_connected_remote_name));
        assertEquals("myLinx 1", stored.getSummary());
        AlertDialog dialog = tap(page, com.drasatia.libs.R.string.pref_key_last_connected_remote_name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DiagnosticsActivityTest.run(3000);

        assertEquals("None", stored.getSummary());
        assertNull(ConnectedDevicePrefs.INSTANCE.getName(app));
        assertNull(ConnectedDevicePrefs.INSTANCE.getAddress(app));
        assertEquals(ConnectionState.UNCONNECTED, bluetooth.mBleController.getConnectionState());

        // The next start.
        bluetooth.destroy();
        bluetooth = ForegroundBluetoothSingleton.getInstance(app);
        DiagnosticsActivityTest.run(3000);
        assertEquals(ConnectionState.UNCONNECTED, bluetooth.mBleController.getConnectionState());
        bluetooth.destroy();
    }

    static PreferenceFragment openPage(Class<? extends PreferenceFragment> page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference as a user does and returns the dialog it opens. */
    static AlertDialog tap(PreferenceFragment page, int keyId) {
        Preference preference = page.findPreference(page.getString(keyId));
        ListView list = page.getView().findViewById(android.R.id.list);
        list.performItemClick(null, preference.getOrder(), 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enter(PreferenceFragment page, int keyId, String text) {
        AlertDialog dialog = tap(page, keyId);
        ((EditTextPreference) page.findPreference(page.getString(keyId))).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(int keyId) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(keyId), null);
    }
}
