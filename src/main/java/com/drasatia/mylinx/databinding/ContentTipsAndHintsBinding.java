/*
 * Gives typed access to the content_tips_and_hints layout: a LinearLayout root containing five
 * TextViews. inflate creates the hierarchy and hands the root to bind. bind resolves each TextView
 * by id in a fixed order and either returns a binding holding all of them or throws a
 * NullPointerException naming the first id it could not find. Every field is final and non-null
 * once construction succeeds, so callers can use any of them without checks. getRoot returns the
 * same LinearLayout that contentTipsAndHints holds.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class ContentTipsAndHintsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The root view itself, also returned by getRoot; it is not looked up by id.
   */
  @NonNull
  public final LinearLayout contentTipsAndHints;

  @NonNull
  public final TextView tipsAndHintsBatteryChargeCycle;

  @NonNull
  public final TextView tipsAndHintsBatteryWarnings;

  @NonNull
  public final TextView tipsAndHintsConnectionTroubleshooting;

  @NonNull
  public final TextView tipsAndHintsPerfectingBatteryCharging;

  @NonNull
  public final TextView tipsAndHintsRegenerativeBraking;

  private ContentTipsAndHintsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentTipsAndHints, @NonNull TextView tipsAndHintsBatteryChargeCycle,
      @NonNull TextView tipsAndHintsBatteryWarnings,
      @NonNull TextView tipsAndHintsConnectionTroubleshooting,
      @NonNull TextView tipsAndHintsPerfectingBatteryCharging,
      @NonNull TextView tipsAndHintsRegenerativeBraking) {
    this.rootView = rootView;
    this.contentTipsAndHints = contentTipsAndHints;
    this.tipsAndHintsBatteryChargeCycle = tipsAndHintsBatteryChargeCycle;
    this.tipsAndHintsBatteryWarnings = tipsAndHintsBatteryWarnings;
    this.tipsAndHintsConnectionTroubleshooting = tipsAndHintsConnectionTroubleshooting;
    this.tipsAndHintsPerfectingBatteryCharging = tipsAndHintsPerfectingBatteryCharging;
    this.tipsAndHintsRegenerativeBraking = tipsAndHintsRegenerativeBraking;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentTipsAndHintsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout_* attributes are not applied
    // until the caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentTipsAndHintsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root instead of parent, which is what
    // bind must receive. When attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.content_tips_and_hints, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentTipsAndHintsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The five lookups run battery charge cycle, battery warnings, connection troubleshooting,
    // perfecting battery charging, then regenerative braking. For example, if the third and fifth
    // are missing, the exception names tips_and_hints_connection_troubleshooting, since bind stops
    // at the first null.
    missingId: {
      // Cast rather than found because findChildViewById only examines views below rootView; a
      // root of another type throws ClassCastException before any lookup runs.
      LinearLayout contentTipsAndHints = (LinearLayout) rootView;

      id = R.id.tips_and_hints_battery_charge_cycle;
      TextView tipsAndHintsBatteryChargeCycle = ViewBindings.findChildViewById(rootView, id);
      if (tipsAndHintsBatteryChargeCycle == null) {
        break missingId;
      }

      id = R.id.tips_and_hints_battery_warnings;
      TextView tipsAndHintsBatteryWarnings = ViewBindings.findChildViewById(rootView, id);
      if (tipsAndHintsBatteryWarnings == null) {
        break missingId;
      }

      id = R.id.tips_and_hints_connection_troubleshooting;
      TextView tipsAndHintsConnectionTroubleshooting = ViewBindings.findChildViewById(rootView, id);
      if (tipsAndHintsConnectionTroubleshooting == null) {
        break missingId;
      }

      id = R.id.tips_and_hints_perfecting_battery_charging;
      TextView tipsAndHintsPerfectingBatteryCharging = ViewBindings.findChildViewById(rootView, id);
      if (tipsAndHintsPerfectingBatteryCharging == null) {
        break missingId;
      }

      id = R.id.tips_and_hints_regenerative_braking;
      TextView tipsAndHintsRegenerativeBraking = ViewBindings.findChildViewById(rootView, id);
      if (tipsAndHintsRegenerativeBraking == null) {
        break missingId;
      }

      // rootView and contentTipsAndHints are the same object, so both fields refer to one view.
      return new ContentTipsAndHintsBinding((LinearLayout) rootView, contentTipsAndHints,
          tipsAndHintsBatteryChargeCycle, tipsAndHintsBatteryWarnings,
          tipsAndHintsConnectionTroubleshooting, tipsAndHintsPerfectingBatteryCharging,
          tipsAndHintsRegenerativeBraking);
    }
    // id holds the last id assigned, which is the one whose lookup returned null. getResourceName
    // turns it into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
