/*
 * Shows the name of the remembered remote module in a settings dialog whose single button forgets
 * it. onSetInitialValue loads the persisted name into mName. onBindView shows that name, or a none
 * string, in the summary and the dialog message. On the positive button, onDialogClosed clears the
 * name, its persisted copy, the saved connection preferences and the Bluetooth singleton's state.
 * Two helpers list the views under a given view.
 */
package com.drasatia.mylinx.persistence;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BluetoothDevicePreference extends DialogPreference {
    private static final String TAG = "LiNX BTDevicePref";

    /**
     * Kept for the connection preferences and the Bluetooth singleton used when the module is
     * forgotten.
     */
    private Context mContext = null;
    /**
     * Empty string when no module is stored; forgetting sets it to null, and TextUtils.isEmpty
     * treats both the same.
     */
    private String mName = null;

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        Timber.d("BluetoothDevicePreference()");

        mContext = context;

        // No icon
        setDialogIcon(null);

        // Positive (only) button
        setPositiveButtonText(R.string.settings_remote_module_dialog_button_forget);
    }

    private ArrayList<View> getAllChildren(View v) {
        // A view that is not a group yields a list holding just itself.
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            ArrayList<View> subChildren = new ArrayList<View>();
            subChildren.add(v);
            subChildren.addAll(getAllChildren(child));

            result.addAll(subChildren);
        }
        return result;
    }

    /**
     * Breadth-first walk that returns the root, then each level in turn; e.g. a root with children
     * A (holding C) and B gives root, A, B, C.
     */
    private List<View> getAllChildrenBFS(View v) {
        List<View> visited = new ArrayList<View>();
        List<View> unvisited = new ArrayList<View>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            // Taking from the front of the list keeps the order first in, first out.
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) unvisited.add(group.getChildAt(i));

        }
        return visited;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Timber.d("onBindView()");

        // Check to see if we have a name.
        if (TextUtils.isEmpty(mName)) {
            // Update the dialog message and summary with the none string.
            setSummary(R.string.settings_remote_module_none);
            setDialogMessage(R.string.settings_remote_module_none);
        } else {
            // Put the name in the dialog message and the summary.
            setDialogMessage(mName);
            setSummary(mName);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        Timber.d("onClick:");
    }

    @Override
    protected void onDialogClosed(boolean okToClear) {
        Timber.d("onDialogClosed with positive result: " + okToClear);

        // True only for the positive, forget button.
        if (okToClear) {
            // Clear the stored name.
            mName = null;

            // Clear the persisted name.
            persistString(mName);
            // And the saved address, so that neither the disconnect below nor the next start
            // reconnects.
            ConnectedDevicePrefs.INSTANCE.clear(mContext);

            // Update the display.
            setSummary(R.string.settings_remote_module_none);

            // Disconnect and clear any saved data.
            ForegroundBluetoothSingleton bluetooth = ForegroundBluetoothSingleton.getInstance(mContext);
            bluetooth.mBleController.disconnectOrCancelConnecting();
            bluetooth.clearSavedData(mContext);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Timber.d("onSetInitialValue: ");
        if (restoreValue) {
            String name = getPersistedString(null);
            // A stored empty name is treated like no name, and the stored value is reset to null.
            if (name == null || name.length() <= 0) {
                mName = "";
                persistString(null);
            } else {
                mName = name;
            }
        } else {
            // defaultValue is not used; when not restoring, the stored name is cleared.
            mName = "";
            persistString(null);
        }
    }
}
