/*
 * Shows the device's current error and its list of modules. Both are read from the readers held by
 * ForegroundBluetoothSingleton, and nothing is cached here. The screen draws the held values in
 * onStart, then redraws on each read finished broadcast while it is started. The refresh menu item
 * starts both reads again when connected, and their results come back through the same broadcasts.
 */
package com.drasatia.mylinx.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.readers.LinxReader;
import com.drasatia.mylinx.bluetooth.readers.NodeInfoReader;
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader;
import com.drasatia.mylinx.display.DiagnosticStatistics;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.mylinx.display.DisplayHelper;
import com.drasatia.mylinx.display.DisplayNodesInfo;
import com.drasatia.mylinx.fragments.NodeInfoFragment;
import com.drasatia.mylinx.fragments.content.NodeInfoContent;
import com.drasatia.mylinx.utilities.Util;

import java.util.Locale;

import timber.log.Timber;

/**
 * Shows the device's current error (name, remedy and code) and the list of its modules. MainActivity
 * starts the diagnostic statistics and node info reads before opening it; the screen shows what
 * the readers hold and follows their read finished broadcasts.
 */
public class DiagnosticsActivity extends AppCompatActivity implements NodeInfoFragment.OnListFragmentInteractionListener {

    private TextView mErrorName;
    private TextView mErrorRemedy;
    private TextView mErrorCodeDetails;
    private NodeInfoFragment mNodeInfoFragment;

    /**
     * The node info broadcast is matched by action. A statistics broadcast is handled only when
     * its read kind is the diagnostic one, so other statistics reads are ignored. A missing
     * success extra counts as failure.
     */
    private BroadcastReceiver mReadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra(LinxReader.EXTRA_SUCCESS, false);
            Timber.d("onReceive: " + intent.getAction() + " success: " + success);

            if (NodeInfoReader.BROADCAST_READ_FINISHED.equals(intent.getAction())) {
                // On failure a snackbar is shown, but the list is still redrawn from whatever the
                // reader holds.
                if (!success) {
                    showSnackbar(R.string.diagnostics_snackbar_node_read_failed);
                }
                updateNodes();
            } else if (intent.getIntExtra(LinxReader.EXTRA_READ_KIND, LinxReader.READ_KIND_DEFAULT) == StatisticsReader.READ_KIND_DIAGNOSTIC) {
                if (!success) {
                    showSnackbar(R.string.diagnostics_snackbar_error_read_failed);
                }
                updateError();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mErrorName = findViewById(R.id.diagnostics_value_error_name);
        mErrorRemedy = findViewById(R.id.diagnostics_value_error_remedy);
        mErrorCodeDetails = findViewById(R.id.diagnostics_error_code_details);
        // The fragment comes from the layout under the tag "list"; without it, updateNodes throws
        // a NullPointerException.
        mNodeInfoFragment = (NodeInfoFragment) getSupportFragmentManager().findFragmentByTag("list");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The reads may have finished before this screen registered, so show what is held now.
        updateError();
        updateNodes();

        IntentFilter filter = new IntentFilter(StatisticsReader.BROADCAST_READ_FINISHED);
        filter.addAction(NodeInfoReader.BROADCAST_READ_FINISHED);
        // Registered only between onStart and onStop, so broadcasts sent while stopped are missed;
        // the redraw in onStart covers them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReadFinishedReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReadFinishedReceiver);
    }

    /**
     * An error is shown only when code and subcode are valid and the code is positive. An error
     * without texts still shows its code, with the unknown error name.
     */
    private void updateError() {
        DiagnosticStatistics values = ForegroundBluetoothSingleton.getInstance(this).statisticsReader.diagnosticValues;
        // These values are read even when invalid; hasError decides whether they are used.
        int code = values.errorCode.value;
        int subcode = values.errorSubcode.value;
        // For example, a valid code 12 with valid subcode 4 shows "12.4", while a code of 0 or an
        // invalid subcode hides all three views.
        boolean hasError = values.errorCode.isValid && values.errorSubcode.isValid && code > 0;

        if (hasError) {
            String name = DisplayErrors.nameFromCodes(code, subcode, this);
            // A null or empty name falls back to the unknown-error text.
            mErrorName.setText(TextUtils.isEmpty(name) ? getString(R.string.common_error_unknown) : name);
            mErrorRemedy.setText(DisplayErrors.remedyFromCodes(code, subcode, this));
            // Locale.ROOT keeps the digits and the dot in plain ASCII whatever the device
            // language.
            mErrorCodeDetails.setText(String.format(Locale.ROOT, "%d.%d", code, subcode));
        }

        // Without an error the views are hidden and keep their last texts. Their alpha follows the
        // age of the error code either way.
        for (TextView view : new TextView[]{mErrorName, mErrorRemedy, mErrorCodeDetails}) {
            view.setVisibility(hasError ? View.VISIBLE : View.GONE);
            DisplayHelper.setAlphaFromAgeAndValidity(view, values.errorCode.isOld, hasError);
        }
    }

    private void updateNodes() {
        DisplayNodesInfo nodesInfo = ForegroundBluetoothSingleton.getInstance(this).nodeInfoReader.displayNodesInfo;
        // The list is cleared and rebuilt, and each node's index is passed along with it.
        mNodeInfoFragment.clear();
        for (int i = 0; i < nodesInfo.nodes.size(); i++) {
            mNodeInfoFragment.addNodeInfo(i, nodesInfo.nodes.get(i));
        }
    }

    private void showSnackbar(int messageId) {
        // The snackbar attaches to the root coordinator of this screen's layout.
        Util.makeSnackbar(this, findViewById(R.id.root_coordinator), messageId).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_diagnostics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            ForegroundBluetoothSingleton bluetooth = ForegroundBluetoothSingleton.getInstance(this);
            // Refresh runs only while connected; the results arrive later through
            // mReadFinishedReceiver.
            if (bluetooth.mBleController.getConnectionState() == BleCommandUsher.ConnectionState.CONNECTED) {
                bluetooth.statisticsReader.readDiagnosticStatistics();
                bluetooth.nodeInfoReader.readNodeInfo();
            } else {
                showSnackbar(R.string.common_refresh_failed_no_connection);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListFragmentInteraction(NodeInfoContent.NodeInfoItem item) {
        // A module row has nothing more to show.
    }
}
