/*
 * Shows one explanation page, with the title and the content taken from the starting intent.
 */
package com.drasatia.mylinx.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.utilities.Util;

/**
 * Shows an explanation page: the title from the extra "EXTRA_TITLE" and the raw HTML resource
 * named by the extra "EXTRA_CONTENT_NAME".
 */
public class ExplanationWebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_explanation_web);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The action bar is not null here because the toolbar was set as it just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
        // A missing extra passes null on as the title or the content name.
        Util.loadHtml(findViewById(R.id.explanation_content), getIntent().getStringExtra("EXTRA_CONTENT_NAME"), getResources(), getApplicationContext());
    }

    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow acts as back, then control falls through to the superclass, whose result is
        // returned.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
