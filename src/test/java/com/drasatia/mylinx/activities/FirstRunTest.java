/*
 * Walks the first-run flow: region choice, then either the privacy policy or the data protection
 * notice with its three consents, then the dashboard. The region and the agreed versions sit in
 * default shared preferences under the keys these tests read and write, so the first screen of
 * each start depends on them. Calling close and then launch shows what a later start does. The
 * last test sets those preferences directly, row by row, and checks which screen each start opens.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drasatia.mylinx.R;
import com.drasatia.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private Phone phone;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        phone = new Phone();
        // The same preferences that hold pref_key_region and the two agreed-version keys checked
        // and written below.
        prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    @Test
    public void usPolicyAgreedOpensTheDashboardAndTheNextStartGoesStraightThere() {
        assertTrue(phone.launch() instanceof RegionSelectionActivity);
        // The exact list: the title, then the regions in alphabetical order.
        assertEquals(Arrays.asList("Select your region", "Australia", "Canada", "Europe", "Israel", "New Zealand", "United States"), phone.texts());

        phone.tap("United States");
        // pass(500) lets the screen change started by the tap complete before its class is
        // checked.
        assertTrue(phone.pass(500) instanceof PrivacyPolicyActivity);
        assertTrue(phone.texts().contains("Privacy policy (United States) The privacy policy for the United States."));

        assertTrue(phone.tap("Agree") instanceof MainActivity);
        phone.close();
        assertTrue(phone.launch() instanceof MainActivity);
    }

    @Test
    public void gdprRegionNeedsTheNoticeAndAllThreeConsents() {
        phone.launch();
        phone.tap("Europe");
        assertTrue(phone.pass(500) instanceof GdprPolicyActivity);
        assertTrue(phone.texts().contains("Data protection notice How the app collects and processes your data."));

        assertTrue(phone.tap("Go to the consents") instanceof GdprConsentsActivity);
        phone.tap(R.id.agree_button_1);
        phone.tap(R.id.agree_button_2);
        // With two of the three boxes ticked, Continue keeps the consents screen on top and only
        // shows a toast.
        assertTrue(phone.tap("Continue") instanceof GdprConsentsActivity);
        assertEquals("Agree to all three clauses to continue.", ShadowToast.getTextOfLatestToast());

        phone.tap(R.id.agree_button_3);
        assertTrue(phone.tap("Continue") instanceof MainActivity);
        phone.close();
        assertTrue(phone.launch() instanceof MainActivity);
    }

    @Test
    public void disagreeingClearsTheRegionAndClosesSoTheNextStartAsksAgain() {
        phone.launch();
        phone.tap("Canada");
        Activity policy = phone.pass(500);
        phone.tap("Disagree");
        // Disagreeing finishes the policy screen and removes the saved region, so the next start
        // begins with the region list again.
        assertTrue(policy.isFinishing());
        assertNull(prefs.getString("pref_key_region", null));

        phone.close();
        assertTrue(phone.launch() instanceof RegionSelectionActivity);
    }

    @Test
    public void theMenuShowsTheTermsReadOnlyAndOpensTheRegionsWebsite() {
        phone.consentGiven("US");
        phone.launch();
        assertTrue(phone.tapMenu(R.id.action_terms_and_conditions) instanceof PrivacyPolicyActivity);
        // Opened from the menu, the policy is read-only and has no Agree button.
        assertFalse(phone.texts().contains("Agree"));
        assertTrue(phone.back() instanceof MainActivity);
        assertEquals("US", prefs.getString("pref_key_region", null));
        phone.tapMenu(R.id.action_visit_invacare);
        // external keeps the intents sent outside the app in order, so the US website is at index
        // 0 and the next one at index 1.
        assertEquals("http://www.vendor.example/", phone.external.get(0).getDataString());

        // Switching the stored region to EU, with a GDPR agreement in place, changes both menu
        // targets without a new start; commit writes synchronously before the next tap.
        prefs.edit().putString("pref_key_region", "EU").putInt("pref_key_gdpr_policy_agreed_version", 1).commit();
        assertTrue(phone.tapMenu(R.id.action_terms_and_conditions) instanceof GdprPolicyActivity);
        assertFalse(phone.texts().contains("Go to the consents"));
        phone.back();
        phone.tapMenu(R.id.action_visit_invacare);
        assertEquals("http://www.vendor-eu.example/", phone.external.get(1).getDataString());
    }

    /** Which agreement the start asks for, by region and what was agreed before. */
    @Test
    public void theStartAsksForTheAgreementTheRegionNeeds() {
        // Each row is region, agreed privacy version, agreed GDPR version and expected first
        // screen. For US and AU only the privacy version counts, so AU with just a GDPR agreement
        // still gets the privacy policy. For EU either agreement lets the start through, and the
        // lower-case "de" is handled like EU.
        Object[][] cases = {
                {"US", 0, 0, PrivacyPolicyActivity.class}, {"US", 1, 0, MainActivity.class},
                {"AU", 0, 1, PrivacyPolicyActivity.class}, {"EU", 0, 0, GdprPolicyActivity.class},
                {"EU", 0, 1, MainActivity.class}, {"EU", 1, 0, MainActivity.class},
                {"de", 0, 0, GdprPolicyActivity.class},
        };
        for (Object[] c : cases) {
            // All three keys are written on every row, so no value from the previous row carries
            // over.
            prefs.edit().putString("pref_key_region", (String) c[0]).putInt("pref_key_privacy_policy_agreed_version", (int) c[1])
                    .putInt("pref_key_gdpr_policy_agreed_version", (int) c[2]).commit();
            // Arrays.toString(c) names the failing row in the message; close ends each start so
            // the next row launches afresh.
            assertEquals(Arrays.toString(c), c[3], phone.launch().getClass());
            phone.close();
        }
    }
}
