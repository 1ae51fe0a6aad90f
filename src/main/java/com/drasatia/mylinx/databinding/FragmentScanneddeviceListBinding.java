/*
 * Binds a layout whose root is a ListView, exposing that one view both as list and through
 * getRoot. inflate builds it and optionally attaches it, and bind wraps it without any child
 * lookup.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.drasatia.mylinx.R;

public final class FragmentScanneddeviceListBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView list;

  private FragmentScanneddeviceListBinding(@NonNull ListView rootView, @NonNull ListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScanneddeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScanneddeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the ListView itself rather than the parent; attaching only
    // happens via addView.
    View root = inflater.inflate(R.layout.fragment_scanneddevice_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScanneddeviceListBinding bind(@NonNull View rootView) {
    // Explicit check so a null root fails with the message "rootView" rather than later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // list is the root itself; a root that is not a ListView throws ClassCastException.
    ListView list = (ListView) rootView;

    return new FragmentScanneddeviceListBinding((ListView) rootView, list);
  }
}
