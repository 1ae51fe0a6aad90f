/*
 * Gives typed access to the fragment_dashboard layout, whose RelativeLayout root contains thirteen
 * required descendants. These are layout containers, a connected-device row with icon and name, a
 * last-updated label, two GraphView instances, one GraphBulletView and their text labels. inflate
 * creates the views and passes the root to bind. bind finds each descendant by id in a fixed order
 * and either builds the binding with all thirteen references or throws a NullPointerException that
 * names the first id not found. Unlike the other bindings, the root here is reachable only through
 * getRoot; no public field holds it.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.GraphBulletView;
import com.drasatia.mylinx.display.GraphView;

/**
 * All thirteen public fields are final and are set only by the private constructor, which bind
 * calls only when every lookup succeeded.
 */
public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each field below is a descendant located by id; the root is kept separately in rootView.
   */
  @NonNull
  public final LinearLayout batteryChargeArea;

  @NonNull
  public final LinearLayout batteryUsageArea;

  @NonNull
  public final RelativeLayout dashboardConnectedDevice;

  @NonNull
  public final ImageView dashboardConnectedDeviceIcon;

  @NonNull
  public final TextView dashboardConnectedDeviceName;

  @NonNull
  public final TextView dashboardLastUpdated;

  @NonNull
  public final LinearLayout driveArea;

  /**
   * GraphView is used for both graph_battery_charge and graph_drive, while graph_battery_usage is
   * a GraphBulletView. The lookup infers the type from the assignment, so an id whose view has a
   * different class fails with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final GraphView graphBatteryCharge;

  @NonNull
  public final TextView graphBatteryChargeText;

  @NonNull
  public final GraphBulletView graphBatteryUsage;

  @NonNull
  public final GraphView graphDrive;

  @NonNull
  public final TextView graphDriveText;

  @NonNull
  public final TextView graphDriveTitle;

  private FragmentDashboardBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout batteryChargeArea, @NonNull LinearLayout batteryUsageArea,
      @NonNull RelativeLayout dashboardConnectedDevice,
      @NonNull ImageView dashboardConnectedDeviceIcon,
      @NonNull TextView dashboardConnectedDeviceName, @NonNull TextView dashboardLastUpdated,
      @NonNull LinearLayout driveArea, @NonNull GraphView graphBatteryCharge,
      @NonNull TextView graphBatteryChargeText, @NonNull GraphBulletView graphBatteryUsage,
      @NonNull GraphView graphDrive, @NonNull TextView graphDriveText,
      @NonNull TextView graphDriveTitle) {
    this.rootView = rootView;
    this.batteryChargeArea = batteryChargeArea;
    this.batteryUsageArea = batteryUsageArea;
    this.dashboardConnectedDevice = dashboardConnectedDevice;
    this.dashboardConnectedDeviceIcon = dashboardConnectedDeviceIcon;
    this.dashboardConnectedDeviceName = dashboardConnectedDeviceName;
    this.dashboardLastUpdated = dashboardLastUpdated;
    this.driveArea = driveArea;
    this.graphBatteryCharge = graphBatteryCharge;
    this.graphBatteryChargeText = graphBatteryChargeText;
    this.graphBatteryUsage = graphBatteryUsage;
    this.graphDrive = graphDrive;
    this.graphDriveText = graphDriveText;
    this.graphDriveTitle = graphDriveTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_* attributes go unapplied until the caller attaches the
    // view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate's return value as the layout root rather than parent, which is
    // the view bind expects. parent still shapes the layout params, and must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups follow declaration order, from battery_charge_area through graph_drive_title. If
    // both graph_drive and graph_drive_text are missing, only graph_drive is reported, because the
    // block is left at the first null and later ids are never tried.
    missingId: {
      id = R.id.battery_charge_area;
      LinearLayout batteryChargeArea = ViewBindings.findChildViewById(rootView, id);
      if (batteryChargeArea == null) {
        break missingId;
      }

      id = R.id.battery_usage_area;
      LinearLayout batteryUsageArea = ViewBindings.findChildViewById(rootView, id);
      if (batteryUsageArea == null) {
        break missingId;
      }

      id = R.id.dashboard_connected_device;
      RelativeLayout dashboardConnectedDevice = ViewBindings.findChildViewById(rootView, id);
      if (dashboardConnectedDevice == null) {
        break missingId;
      }

      id = R.id.dashboard_connected_device_icon;
      ImageView dashboardConnectedDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (dashboardConnectedDeviceIcon == null) {
        break missingId;
      }

      id = R.id.dashboard_connected_device_name;
      TextView dashboardConnectedDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (dashboardConnectedDeviceName == null) {
        break missingId;
      }

      id = R.id.dashboard_last_updated;
      TextView dashboardLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (dashboardLastUpdated == null) {
        break missingId;
      }

      id = R.id.drive_area;
      LinearLayout driveArea = ViewBindings.findChildViewById(rootView, id);
      if (driveArea == null) {
        break missingId;
      }

      id = R.id.graph_battery_charge;
      GraphView graphBatteryCharge = ViewBindings.findChildViewById(rootView, id);
      if (graphBatteryCharge == null) {
        break missingId;
      }

      id = R.id.graph_battery_charge_text;
      TextView graphBatteryChargeText = ViewBindings.findChildViewById(rootView, id);
      if (graphBatteryChargeText == null) {
        break missingId;
      }

      id = R.id.graph_battery_usage;
      GraphBulletView graphBatteryUsage = ViewBindings.findChildViewById(rootView, id);
      if (graphBatteryUsage == null) {
        break missingId;
      }

      id = R.id.graph_drive;
      GraphView graphDrive = ViewBindings.findChildViewById(rootView, id);
      if (graphDrive == null) {
        break missingId;
      }

      id = R.id.graph_drive_text;
      TextView graphDriveText = ViewBindings.findChildViewById(rootView, id);
      if (graphDriveText == null) {
        break missingId;
      }

      id = R.id.graph_drive_title;
      TextView graphDriveTitle = ViewBindings.findChildViewById(rootView, id);
      if (graphDriveTitle == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, after every lookup has passed, so a root of
      // another type throws ClassCastException instead of the missing-view error.
      return new FragmentDashboardBinding((RelativeLayout) rootView, batteryChargeArea,
          batteryUsageArea, dashboardConnectedDevice, dashboardConnectedDeviceIcon,
          dashboardConnectedDeviceName, dashboardLastUpdated, driveArea, graphBatteryCharge,
          graphBatteryChargeText, graphBatteryUsage, graphDrive, graphDriveText, graphDriveTitle);
    }
    // id still holds the resource id whose lookup failed. getResourceName expands it to a
    // package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
