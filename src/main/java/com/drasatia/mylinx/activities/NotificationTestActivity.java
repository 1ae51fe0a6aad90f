/*
 * Inflates the notification test layout when created and adds nothing beyond the standard activity
 * lifecycle.
 */
package com.drasatia.mylinx.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drasatia.mylinx.R;

public class NotificationTestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_test);
    }
}
