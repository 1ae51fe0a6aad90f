/*
 * Shows the app version and hosts the diagnostic mail and photo option fragments, answering their
 * requests. It supplies the dealer email and phone number from the default shared preferences,
 * giving null when either is unset. It passes a photo from the photo fragment on to the mail
 * fragment, which it finds by tag.
 */
package com.drasatia.mylinx.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.fragments.DiagnosticMailFragment;
import com.drasatia.mylinx.fragments.PhotoOptionsFragment;

public class SupportAndServiceActivity extends AppCompatActivity implements DiagnosticMailFragment.DiagnosticMailListener, PhotoOptionsFragment.PhotoOptionListener {
    private static final String TAG = "SupportAndServiceAct";

    // The mail fragment of this activity.
    private static final String FRAGMENT_MAIL_TAG = "com.drasatia.mylinx.activities.SupportAndServiceActivity.DiagnosticMailFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_and_service);

        setSupportActionBar(findViewById(R.id.toolbar));
        // Relies on the toolbar set on the line above to give a non-null action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the app version info
        TextView appVersion = findViewById(R.id.app_version);

        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        String versionString;
        try {
            // Flags 0 asks for basic package info; if the lookup fails, onCreate returns early and
            // the version label keeps its layout text.
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // For example, versionName "2.1" with versionCode 15 gives " 2.1 (15)", which is appended
        // to the title string.
        versionString = " " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        appVersion.setText(getString(R.string.app_version_title) + versionString);


    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                // home is the only case, so the missing break has no effect; super's result is
                // returned either way.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /// Interface methods that the DiagnosticMailFragment's container activity must implement /////////////

    @Override
    public String getDistributorEmail(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String key = this.getString(R.string.pref_key_dealer_email);
        // Null when no dealer email has been stored under this key.
        return sp.getString(key, null);
    }

    @Override
    public String getDistributorPhoneNumber(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String key = this.getString(R.string.pref_key_dealer_phone);
        // Null when no dealer phone number has been stored under this key.
        return sp.getString(key, null);
    }

    // PhotoOptionsFragment.PhotoOptionListener interface method.

    @Override
    public void onPhotoReady(Uri imagePath){
        // Forward call on to the mailer fragment.
        DiagnosticMailFragment mailFragment = (DiagnosticMailFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MAIL_TAG);
        // If no mail fragment is attached under that tag, the photo is dropped.
        if(mailFragment != null){
            mailFragment.onPhotoReady(imagePath);
        }
    }
}
