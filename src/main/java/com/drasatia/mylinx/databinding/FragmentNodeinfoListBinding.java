/*
 * Binds a layout whose root is a RecyclerView, exposing that same view both as list and through
 * getRoot. inflate creates it, optionally attaches it to a parent, and bind wraps it without any
 * child lookup.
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

public final class FragmentNodeinfoListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView list;

  private FragmentNodeinfoListBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNodeinfoListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNodeinfoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the RecyclerView itself rather than the parent; attaching is
    // done by hand.
    View root = inflater.inflate(R.layout.fragment_nodeinfo_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNodeinfoListBinding bind(@NonNull View rootView) {
    // Checked explicitly so a null root fails with the message "rootView" instead of at the cast
    // below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // list is the root, not a child; a root of any other type throws ClassCastException.
    RecyclerView list = (RecyclerView) rootView;

    return new FragmentNodeinfoListBinding((RecyclerView) rootView, list);
  }
}
