/*
 * Wraps the list-item layout, whose root is a single TextView, in a holder whose name field and
 * getRoot both point at that one view. inflate builds the view, optionally attaches it, and passes
 * it to bind, which does no id lookup at all.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.drasatia.mylinx.R;

public final class FragmentListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView name;

  private FragmentListItemBinding(@NonNull TextView rootView, @NonNull TextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps the returned view the item's own TextView instead of parent; attaching
    // happens only through the explicit addView.
    View root = inflater.inflate(R.layout.fragment_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListItemBinding bind(@NonNull View rootView) {
    // Explicit check despite @NonNull, so a null argument fails with the message "rootView" rather
    // than somewhere later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root itself serves as the name view; a root that is not a TextView throws
    // ClassCastException.
    TextView name = (TextView) rootView;

    return new FragmentListItemBinding((TextView) rootView, name);
  }
}
