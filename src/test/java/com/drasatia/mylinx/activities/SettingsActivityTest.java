package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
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

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.services.DistributorInfoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
