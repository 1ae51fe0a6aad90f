/*
 * Shows the consents fragment and allows entry to the main screen only when every consent is
 * accepted. The fragment reports its flags through onRadioButtonClicked and its continue tap
 * through onContinueButtonPressed. The activity keeps the latest flags, and when all are true it
 * stores the agreed policy version and starts MainActivity in a fresh task. Otherwise it shows a
 * prepared toast, which is cancelled when the activity pauses. The cancel menu action forgets the
 * stored region and closes the task.
 */
package com.drasatia.mylinx.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.drasatia.mylinx.R
import com.drasatia.mylinx.fragments.GdprConsentsFragment

import timber.log.Timber

internal class GdprConsentsActivity: AppCompatActivity(), GdprConsentsFragment.OnListFragmentInteractionListener
{
    private var mToast: Toast? = null
    private val FRAGMENT_GDPR_CONSENTS_TAG = "com.drasatia.mylinx.activities.RegionSelectionActivity.FRAGMENT_GDPR_CONSENTS_TAG"

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr_consents)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // After recreation, the fragment manager already holds the tagged fragment, so it is shown
        // instead of adding a second copy.
        val fragmentConsents = supportFragmentManager.findFragmentByTag(FRAGMENT_GDPR_CONSENTS_TAG)
        if (fragmentConsents == null)
        {
            supportFragmentManager.beginTransaction()
                .add(R.id.gdpr_consents_fragment, GdprConsentsFragment(), FRAGMENT_GDPR_CONSENTS_TAG)
                .commit()
        }
        else
        {
            supportFragmentManager.beginTransaction()
                .show(fragmentConsents)
                .commit()
        }

        mToast = Toast.makeText(applicationContext, getString(R.string.gdpr_agreement_consent_message), Toast.LENGTH_LONG)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_gdpr_consents, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            R.id.action_cancel ->
            {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val key = getString(R.string.pref_key_region)
                // commit writes the removal synchronously, before finishAffinity closes this
                // activity and those beneath it in the task.
                prefs.edit().remove(key).commit()
                finishAffinity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause()
    {
        mToast?.cancel()
        super.onPause()
    }

    override fun onRadioButtonClicked(agreedFlags: BooleanArray)
    {
        mAgreedFlags = agreedFlags
    }

    // Starts as three false values, so pressing continue before any radio click always shows the
    // toast. Each click replaces the whole array with the fragment's array.
    private var mAgreedFlags = BooleanArray(3)
    override fun onContinueButtonPressed()
    {
        var agreedConsents = true
        // ANDs all the flags together; for example, [true, false, true] gives false. An empty
        // array would give true.
        for (agreed in mAgreedFlags)
        {
            agreedConsents = agreedConsents && agreed
        }
        if (agreedConsents)
        {
            val context: Context = this

            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            val key = getString(R.string.pref_key_gdpr_policy_agreed_version)
            val agreedVersion = 1
            editor.putInt(key, agreedVersion); editor.commit()
            Timber.d("onContinueButtonPressed: Consents Agreed, key: $key, version: $agreedVersion")

            // Launch next activity
            val launchMainIntent = Intent(context, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity of the current task,
            // including this one, so pressing back from the main screen does not return to these
            // onboarding screens.
            launchMainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(launchMainIntent)
        }
        else
        {
            mToast?.show()
        }
    }
}
