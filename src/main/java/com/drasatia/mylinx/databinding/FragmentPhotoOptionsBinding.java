/*
 * Binds the photo-options layout, a LinearLayout with one choose_photo button, to a typed holder.
 * inflate builds the tree and passes the root to bind. bind finds the button by id, and if it is
 * missing throws with the button's resource name instead of returning a holder.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class FragmentPhotoOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button choosePhoto;

  /**
   * Private, so a holder exists only after bind has found the button.
   */
  private FragmentPhotoOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button choosePhoto) {
    this.rootView = rootView;
    this.choosePhoto = choosePhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the layout root; parent, when given, only
    // provides layout params.
    View root = inflater.inflate(R.layout.fragment_photo_options, parent, false);
    // Needs a non-null parent when true, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoOptionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // id is set before the search, so a break leaves it holding choose_photo for the error
    // message.
    missingId: {
      id = R.id.choose_photo;
      Button choosePhoto = ViewBindings.findChildViewById(rootView, id);
      if (choosePhoto == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type throws ClassCastException here.
      return new FragmentPhotoOptionsBinding((LinearLayout) rootView, choosePhoto);
    }
    // The numeric id becomes its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
