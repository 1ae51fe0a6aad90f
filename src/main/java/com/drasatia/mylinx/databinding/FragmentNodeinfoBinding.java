/*
 * Binds the node-info layout, a LinearLayout holding four text views, to typed fields. inflate
 * creates the view tree and passes its root to bind. bind looks up each text view by id and
 * returns a holder only when all four are present; otherwise it throws with the resource name of
 * the first one it could not find. The holder's fields are final, so a new binding is needed for
 * each inflated tree.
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

public final class FragmentNodeinfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView firmwareVersionTitle;

  @NonNull
  public final TextView moduleDescription;

  @NonNull
  public final TextView serialNumber;

  @NonNull
  public final TextView softwareVersion;

  /**
   * Private, so instances only come out of bind after every view has been found.
   */
  private FragmentNodeinfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView firmwareVersionTitle, @NonNull TextView moduleDescription,
      @NonNull TextView serialNumber, @NonNull TextView softwareVersion) {
    this.rootView = rootView;
    this.firmwareVersionTitle = firmwareVersionTitle;
    this.moduleDescription = moduleDescription;
    this.serialNumber = serialNumber;
    this.softwareVersion = softwareVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNodeinfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNodeinfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root itself; parent only shapes its
    // layout params.
    View root = inflater.inflate(R.layout.fragment_nodeinfo, parent, false);
    // attachToParent true requires a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNodeinfoBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported.
    int id;
    // Lookups run in the order firmware_version_title, module_description, serial_number,
    // software_version and stop at the first null. If both serial_number and software_version are
    // absent, only serial_number is reported, because id was last set to it.
    missingId: {
      id = R.id.firmware_version_title;
      TextView firmwareVersionTitle = ViewBindings.findChildViewById(rootView, id);
      if (firmwareVersionTitle == null) {
        break missingId;
      }

      id = R.id.module_description;
      TextView moduleDescription = ViewBindings.findChildViewById(rootView, id);
      if (moduleDescription == null) {
        break missingId;
      }

      id = R.id.serial_number;
      TextView serialNumber = ViewBindings.findChildViewById(rootView, id);
      if (serialNumber == null) {
        break missingId;
      }

      id = R.id.software_version;
      TextView softwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (softwareVersion == null) {
        break missingId;
      }

      // All four views exist at this point; the root must be a LinearLayout or the cast throws
      // ClassCastException.
      return new FragmentNodeinfoBinding((LinearLayout) rootView, firmwareVersionTitle,
          moduleDescription, serialNumber, softwareVersion);
    }
    // Converts the failed id into its package:type/entry name so the message says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
