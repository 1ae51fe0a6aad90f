/*
 * Gives typed access to the content_support_and_service layout: a RelativeLayout root containing a
 * LinearLayout with id app_support and three TextViews with ids app_version, copy_right and intro.
 * inflate creates the views and passes the root to bind. bind checks the children in declaration
 * order and builds the binding only when all four exist; otherwise it throws an error naming the
 * first absent id. Callers reach the views through the public final fields, and the root through
 * getRoot.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class ContentSupportAndServiceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout appSupport;

  @NonNull
  public final TextView appVersion;

  /**
   * Refers to the same object as rootView, because bind assigns the root to both.
   */
  @NonNull
  public final RelativeLayout contentSupportAndService;

  @NonNull
  public final TextView copyRight;

  @NonNull
  public final TextView intro;

  private ContentSupportAndServiceBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout appSupport, @NonNull TextView appVersion,
      @NonNull RelativeLayout contentSupportAndService, @NonNull TextView copyRight,
      @NonNull TextView intro) {
    this.rootView = rootView;
    this.appSupport = appSupport;
    this.appVersion = appVersion;
    this.contentSupportAndService = contentSupportAndService;
    this.copyRight = copyRight;
    this.intro = intro;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentSupportAndServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentSupportAndServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes inflate return this layout's root rather than parent,
    // which bind needs. parent must be non-null when attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.content_support_and_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentSupportAndServiceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The order is app_support, app_version, copy_right, intro. If app_version and intro are both
    // missing, the message names app_version, because bind stops at the first null.
    missingId: {
      id = R.id.app_support;
      LinearLayout appSupport = ViewBindings.findChildViewById(rootView, id);
      if (appSupport == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      // Not looked up, since findChildViewById does not match the root itself; the cast throws
      // ClassCastException if the root is not a RelativeLayout.
      RelativeLayout contentSupportAndService = (RelativeLayout) rootView;

      id = R.id.copy_right;
      TextView copyRight = ViewBindings.findChildViewById(rootView, id);
      if (copyRight == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      return new ContentSupportAndServiceBinding((RelativeLayout) rootView, appSupport, appVersion,
          contentSupportAndService, copyRight, intro);
    }
    // getResourceName expands the saved id into a package:type/entry name, so the exception states
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
