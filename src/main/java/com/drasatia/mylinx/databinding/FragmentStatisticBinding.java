/*
 * Binds the statistic layout, a LinearLayout with two text views and an icon, to a typed holder.
 * inflate builds the tree and passes its root to bind. bind looks the three views up in a fixed
 * order and throws with the resource name of the first one missing. Callers reach the views
 * through the final fields.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class FragmentStatisticBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView icon;

  /**
   * A TextView found under R.id.id; it shares its name with the int id used in bind, which is why
   * bind's local for it is id_.
   */
  @NonNull
  public final TextView id;

  /**
   * Private, so every holder comes from bind after all three views were found.
   */
  private FragmentStatisticBinding(@NonNull LinearLayout rootView, @NonNull TextView content,
      @NonNull ImageView icon, @NonNull TextView id) {
    this.rootView = rootView;
    this.content = content;
    this.icon = icon;
    this.id = id;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStatisticBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStatisticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false returns the layout root; parent, when present, only sets its layout params.
    View root = inflater.inflate(R.layout.fragment_statistic, parent, false);
    // attachToParent true needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStatisticBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported.
    int id;
    // Checks run content, icon, id and stop at the first null; if icon is missing, the id view is
    // never searched and icon is reported.
    missingId: {
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.id;
      // Named id_ because id already holds the resource id being checked; both names are needed
      // until the holder is built.
      TextView id_ = ViewBindings.findChildViewById(rootView, id);
      if (id_ == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentStatisticBinding((LinearLayout) rootView, content, icon, id_);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
