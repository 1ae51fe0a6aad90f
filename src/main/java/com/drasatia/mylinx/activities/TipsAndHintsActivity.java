/*
 * Shows a list of tips, each of which opens the explanation web screen with a title and an HTML
 * file name. onCreate binds five views through setUpTip, which captures the title resource and
 * file name in a click listener. The title string is resolved only when the tip is clicked.
 */
package com.drasatia.mylinx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.drasatia.mylinx.R;

public class TipsAndHintsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tips_and_hints);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up tips.
        setUpTip(R.id.tips_and_hints_battery_charge_cycle, R.string.tips_and_hints_battery_charge_cycle, "tip_what_is_a_battery_charge_cycle");
        setUpTip(R.id.tips_and_hints_perfecting_battery_charging, R.string.tips_and_hints_perfecting_battery_charging, "tip_perfecting_battery_charging");
        setUpTip(R.id.tips_and_hints_battery_warnings, R.string.tips_and_hints_battery_warnings, "tip_what_are_battery_warnings");
        setUpTip(R.id.tips_and_hints_regenerative_braking, R.string.tips_and_hints_regenerative_braking, "tip_what_is_regenerative_braking");
        setUpTip(R.id.tips_and_hints_connection_troubleshooting, R.string.tips_and_hints_connection_troubleshooting, "tip_connection_troubleshooting");
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                // home is the only case, so the missing break has no effect; super's result is
                // returned.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each id must exist in activity_tips_and_hints, since the listener is set on the found view
     * without a null check.
     */
    private void setUpTip(int resID, final int titleResID, final String htmlContentFilename){
        View view = findViewById(resID);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same EXTRA_TITLE and EXTRA_CONTENT_NAME keys as the statistics screens,
                // so both open the explanation screen in the same way.
                Intent intent = new Intent(TipsAndHintsActivity.this, ExplanationWebActivity.class);
                intent.putExtra("EXTRA_TITLE", getString(titleResID));
                intent.putExtra("EXTRA_CONTENT_NAME", htmlContentFilename);
                TipsAndHintsActivity.this.startActivity(intent);
            }
        });
    }
}
