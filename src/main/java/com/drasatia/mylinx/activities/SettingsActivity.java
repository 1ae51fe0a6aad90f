package com.drasatia.mylinx.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.services.DistributorInfoIntentService;

import java.util.List;

/**
 * Settings, as headers: the dealer's contact details and the stored remote module.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The headers and the fragments they open come from pref_headers.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Only this screen's own fragments may be opened through EXTRA_SHOW_FRAGMENT.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The names are compared exactly, so a new fragment header is refused unless its class is
        // added here.
        return DealerPreferenceFragment.class.getName().equals(fragmentName)
                || RemotePreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * The dealer's name, email and phone. A changed email starts the lookup of the dealer's code.
     */
    public static class DealerPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_dealer);

            findPreference(getString(R.string.pref_key_dealer_email)).setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The lookup gets the new address before it is stored; returning true
                            // lets the preference save it.
                            DistributorInfoIntentService.startActionLookup(getActivity(), (String) newValue);
                            return true;
                        }
                    });
        }
    }

    /**
     * The stored remote module, which can be forgotten here.
     */
    public static class RemotePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_remote);
        }
    }
}
