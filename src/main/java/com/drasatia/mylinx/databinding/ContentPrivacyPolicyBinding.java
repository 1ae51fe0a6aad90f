/*
 * Gives typed access to the content_privacy_policy layout: a LinearLayout root containing a
 * WebView and two buttons with ids privacy_policy_agree_button and privacy_policy_disagree_button.
 * inflate builds the hierarchy and hands its root to bind. bind resolves each required child in a
 * fixed order and either returns a binding holding every reference or throws a
 * NullPointerException naming the first id it could not find. The binding only stores references
 * and holds no other state.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class ContentPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView content;

  @NonNull
  public final LinearLayout contentPrivacyPolicy;

  @NonNull
  public final Button privacyPolicyAgreeButton;

  @NonNull
  public final Button privacyPolicyDisagreeButton;

  private ContentPrivacyPolicyBinding(@NonNull LinearLayout rootView, @NonNull WebView content,
      @NonNull LinearLayout contentPrivacyPolicy, @NonNull Button privacyPolicyAgreeButton,
      @NonNull Button privacyPolicyDisagreeButton) {
    this.rootView = rootView;
    this.content = content;
    this.contentPrivacyPolicy = contentPrivacyPolicy;
    this.privacyPolicyAgreeButton = privacyPolicyAgreeButton;
    this.privacyPolicyDisagreeButton = privacyPolicyDisagreeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root, not parent; parent still supplies
    // layout params, and attaching is done separately below only when asked, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.content_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPrivacyPolicyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run content, agree button, then disagree button, and the block is left at the first
    // null. For example, if both the WebView and the disagree button are absent, only content is
    // reported.
    missingId: {
      id = R.id.content;
      WebView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The root is this field and is cast rather than found, since findChildViewById searches
      // only descendants; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout contentPrivacyPolicy = (LinearLayout) rootView;

      id = R.id.privacy_policy_agree_button;
      Button privacyPolicyAgreeButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyAgreeButton == null) {
        break missingId;
      }

      id = R.id.privacy_policy_disagree_button;
      Button privacyPolicyDisagreeButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyDisagreeButton == null) {
        break missingId;
      }

      return new ContentPrivacyPolicyBinding((LinearLayout) rootView, content,
          contentPrivacyPolicy, privacyPolicyAgreeButton, privacyPolicyDisagreeButton);
    }
    // id still holds the resource id of the failed lookup, which getResourceName turns into a
    // package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
