/*
 * Shows the privacy policy for the stored region, either as a required agreement step or as a
 * read-only page. In agreement mode, accepting stores agreed version 1 in the default shared
 * preferences and restarts the main activity in a fresh task. Declining or going back removes the
 * stored region, so region selection comes up again. In overflow-menu mode both buttons are hidden
 * and back only navigates. The region read from those same preferences chooses which HTML file
 * load passes to the utility loader.
 */
package com.drasatia.mylinx.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.utilities.Util;

import timber.log.Timber;

public class PrivacyPolicyActivity extends AppCompatActivity {

    Button mCancelButton = null;
    Button mAcceptButton = null;
    WebView mPolicy = null;
    /**
     * Set in onCreate from the intent extra before any back navigation can happen; onBackPressed
     * reads it to decide whether to clear the region.
     */
    private Boolean launchedFromOverflowMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes toolbar navigation through onBackPressed, so the same region-clearing
                // rule applies as for the system back key.
                onBackPressed();
            }
        });

        // Check if the policy was requested from the overflow menu (display-only mode) or as the initial agreement screen.
        launchedFromOverflowMenu = getIntent().getBooleanExtra(MainActivity.LAUNCHED_FROM_OVERFLOW_MENU, false);

        mAcceptButton = findViewById(R.id.privacy_policy_agree_button);
        mCancelButton = findViewById(R.id.privacy_policy_disagree_button);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final String regionKey = getString(R.string.pref_key_region);

        if(!launchedFromOverflowMenu) {
            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    String key = getString(R.string.pref_key_privacy_policy_agreed_version);
                    editor.putInt(getString(R.string.pref_key_privacy_policy_agreed_version), 1);
                    // commit writes synchronously, so the agreed version is stored before the main
                    // activity is launched.
                    editor.commit();
                    Timber.d("onClick: Agree, key: " + key + ", version: 1");

                    // Launch main activity
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK discards this activity and anything under it, so
                    // back from the main activity cannot return to the agreement screen.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
            });

            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The policy was declined. Remove the region so we'll ask again next time.
                    Timber.d("onClick: Disagree.");

                    sharedPref.edit().remove(regionKey).commit();

                    // Closes this activity and every activity below it in the same task after the
                    // region has been removed.
                    finishAffinity();
                }
            });
        }
        else{
            // In display-only mode the buttons are hidden and never get listeners.
            mAcceptButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }

        mPolicy = findViewById(R.id.content);

        String region = sharedPref.getString(regionKey, null);
        // With no region there is no way to choose a policy file, so the screen backs out at once;
        // in agreement mode onBackPressed clears the region again, which is already absent.
        if(region == null){
            // No region has been set. Return to region selection.
            onBackPressed();
        }
        else{
            load(region);
        }
    }

    @Override
    public void onBackPressed(){
        if(!launchedFromOverflowMenu) {
            // If the policy is shown before agreement, clear the region so it is asked for again.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String regionKey = getString(R.string.pref_key_region);

            // Passing null to putString is equivalent to removing the key; apply writes it
            // asynchronously.
            sharedPref.edit().putString(regionKey, null).apply();
        }

        super.onBackPressed();
    }


    private void load(String region){
        String fileName = "privacy_policy";

        // Regions requiring custom privacy policy contents
        switch (region){
            case "AU":
            case "CA":
            case "NZ":
            case "US":
                // For example, region "CA" gives "privacy_policy_ca", while any other region, such
                // as "GB", keeps the default "privacy_policy".
                fileName += "_" + region.toLowerCase();
                break;
        }
        Util.loadHtml(mPolicy, fileName, getResources(), getApplicationContext());
    }
}
