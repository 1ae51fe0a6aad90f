/*
 * First onboarding screen. It hosts the region fragment, and when the fragment reports a country
 * code, it saves that code as the region preference. It then opens either the GDPR policy screen
 * or the plain privacy policy screen, depending on what requiresCompliance returns for that code.
 */
package com.drasatia.mylinx.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.drasatia.mylinx.R
import com.drasatia.mylinx.fragments.RegionSelectionFragment
import com.drasatia.mylinx.privacyPolicy.requiresCompliance

internal class RegionSelectionActivity : AppCompatActivity(), RegionSelectionFragment.Listener
{
    private val FRAGMENT_REGION_SELECTION_TAG = "com.drasatia.mylinx.activities.RegionSelectionActivity.FRAGMENT_REGION_SELECTION_TAG"

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region_selection)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Reuses the fragment found by tag after recreation, rather than adding a duplicate.
        val fragmentConfig = supportFragmentManager.findFragmentByTag(FRAGMENT_REGION_SELECTION_TAG)
        if (fragmentConfig == null)
        {
            supportFragmentManager.beginTransaction()
                .add(R.id.region_selection_fragment, RegionSelectionFragment(), FRAGMENT_REGION_SELECTION_TAG)
                .commit()
        }
        else
        {
            supportFragmentManager.beginTransaction()
                .show(fragmentConfig)
                .commit()
        }
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }

    override fun onRegionSelected(countryCode: String)
    {
        val context: Context = this

        // Update selected region
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val key = getString(R.string.pref_key_region)
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // screen's read of this key in onCreate already sees the new code.
        prefs.edit().putString(key, countryCode).apply()

        // Launch next activity
        if (requiresCompliance(countryCode))
        {
            val launchIntent = Intent(context, GdprPolicyActivity::class.java)
            startActivity(launchIntent)
        }
        else
        {
            val launchIntent = Intent(context, PrivacyPolicyActivity::class.java)
            startActivity(launchIntent)
        }
    }
}
