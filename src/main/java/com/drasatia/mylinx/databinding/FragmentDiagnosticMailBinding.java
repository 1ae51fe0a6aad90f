/*
 * Gives typed access to the fragment_diagnostic_mail layout: a LinearLayout root containing
 * buttons with ids email_button, phone_button and photo_button. inflate builds the views and
 * forwards the root to bind. bind finds each button by id in that order, then either returns a
 * binding with all references or throws a NullPointerException naming the first missing id.
 * diagnosticMail and the value returned by getRoot are the same LinearLayout.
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

public final class FragmentDiagnosticMailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout diagnosticMail;

  @NonNull
  public final Button emailButton;

  @NonNull
  public final Button phoneButton;

  @NonNull
  public final Button photoButton;

  private FragmentDiagnosticMailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout diagnosticMail, @NonNull Button emailButton,
      @NonNull Button phoneButton, @NonNull Button photoButton) {
    this.rootView = rootView;
    this.diagnosticMail = diagnosticMail;
    this.emailButton = emailButton;
    this.phoneButton = phoneButton;
    this.photoButton = photoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticMailBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the views with no parent and does not attach them, leaving the root's layout_*
    // attributes unapplied until the caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticMailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach so it returns the layout root, not parent. Attaching
    // afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_diagnostic_mail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticMailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Taken directly from the root because findChildViewById searches only descendants; a root
      // that is not a LinearLayout throws ClassCastException.
      LinearLayout diagnosticMail = (LinearLayout) rootView;

      id = R.id.email_button;
      Button emailButton = ViewBindings.findChildViewById(rootView, id);
      if (emailButton == null) {
        break missingId;
      }

      id = R.id.phone_button;
      Button phoneButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneButton == null) {
        break missingId;
      }

      id = R.id.photo_button;
      Button photoButton = ViewBindings.findChildViewById(rootView, id);
      if (photoButton == null) {
        break missingId;
      }

      // rootView is passed for both the root and diagnosticMail, so the two fields share one view.
      return new FragmentDiagnosticMailBinding((LinearLayout) rootView, diagnosticMail, emailButton,
          phoneButton, photoButton);
    }
    // The saved id is turned into a package:type/entry name; for example, a layout lacking
    // phone_button yields a message ending in id/phone_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
