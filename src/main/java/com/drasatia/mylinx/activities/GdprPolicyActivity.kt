/*
 * Shows the data protection notice in a web view, in one of two modes chosen by an intent extra.
 * During onboarding, its button leads to the consents screen, and going back forgets the chosen
 * region. When opened from the overflow menu, the button is hidden and going back leaves the
 * region alone. If no region is stored, the screen closes at once.
 */
package com.drasatia.mylinx.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.drasatia.mylinx.R
import com.drasatia.mylinx.utilities.Util

internal class GdprPolicyActivity : AppCompatActivity()
{
    private var launchedFromOverflowMenu = false

    override fun onBackPressed()
    {
        if (!launchedFromOverflowMenu)
        {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val key = getString(R.string.pref_key_region)
            prefs.edit().remove(key).commit()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr_policy)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val goToPolicyButton = findViewById<Button>(R.id.gdpr_policy_go_to_button)
        val intent = getIntent()
        // Must be read before the region check below, because the onBackPressed call there
        // consults this flag.
        launchedFromOverflowMenu = intent.getBooleanExtra(MainActivity.LAUNCHED_FROM_OVERFLOW_MENU, false)
        if (!launchedFromOverflowMenu)
        {
            goToPolicyButton.setOnClickListener {
                val launchIntent = Intent(this, GdprConsentsActivity::class.java)
                startActivity(launchIntent)
            }
        }
        else
        {
            goToPolicyButton.visibility = View.GONE
        }

        // Check if user skipped region selection still (e.g. none selected)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val key = getString(R.string.pref_key_region)
        val region = prefs.getString(key, null)
        // A missing region means selection was skipped. In that case onBackPressed closes the
        // screen without loading the notice.
        if (region == null)
        {
            onBackPressed()
        }
        else
        {
            val webView = findViewById<WebView>(R.id.content)
            Util.loadHtml(webView,"gdpr_data_protection_notice", resources, applicationContext)
        }
    }
}
