/*
 * Gives typed access to the content_main layout, whose RelativeLayout root contains a TextView
 * with id sample_text. Both inflate overloads end in bind. bind looks the child up once and
 * returns an object holding the references, or throws an error that names the missing id.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout contentMain;

  @NonNull
  public final TextView sampleText;

  private ContentMainBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout contentMain,
      @NonNull TextView sampleText) {
    this.rootView = rootView;
    this.contentMain = contentMain;
    this.sampleText = sampleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout root's own layout_* attributes have nothing to apply to, and the
   * view is left unattached.
   */
  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than parent, so bind gets the
    // right view while parent still supplies layout params. attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The root is cast rather than searched for, because findChildViewById only looks below the
      // given view; a non-RelativeLayout root throws ClassCastException.
      RelativeLayout contentMain = (RelativeLayout) rootView;

      id = R.id.sample_text;
      TextView sampleText = ViewBindings.findChildViewById(rootView, id);
      if (sampleText == null) {
        break missingId;
      }

      return new ContentMainBinding((RelativeLayout) rootView, contentMain, sampleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
