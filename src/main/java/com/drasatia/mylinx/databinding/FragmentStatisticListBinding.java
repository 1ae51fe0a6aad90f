/*
 * Binds a layout whose root is a RecyclerView, exposing that same view both as statsList and
 * through getRoot. inflate creates it and optionally attaches it, and bind wraps it with no child
 * lookup.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.drasatia.mylinx.R;

public final class FragmentStatisticListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView statsList;

  private FragmentStatisticListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView statsList) {
    this.rootView = rootView;
    this.statsList = statsList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStatisticListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStatisticListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the returned view the RecyclerView rather than parent; addView does any
    // attaching.
    View root = inflater.inflate(R.layout.fragment_statistic_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStatisticListBinding bind(@NonNull View rootView) {
    // Explicit null check so a null root fails with the message "rootView" rather than later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // statsList is the root, not a child; any other root type throws ClassCastException.
    RecyclerView statsList = (RecyclerView) rootView;

    return new FragmentStatisticListBinding((RecyclerView) rootView, statsList);
  }
}
