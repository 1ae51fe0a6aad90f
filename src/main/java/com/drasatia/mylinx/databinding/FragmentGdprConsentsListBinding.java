/*
 * Binds the consent-list layout, a LinearLayout holding a header and a footer web view, three
 * consent blocks, three consent web views, three agree radio buttons and a continue button, to
 * typed public fields. Either inflate overload builds the view tree and hands its root to bind.
 * bind looks up every child by id and builds one holder whose fields never change afterwards.
 * Callers then reach the views through those fields and getRoot. A layout lacking any required id
 * makes bind throw rather than return a partly filled holder.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class FragmentGdprConsentsListBinding implements ViewBinding {
  /**
   * The layout's top-level LinearLayout, returned by getRoot; bind also stores this same object in
   * dataProtectionConsentsList.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton agreeButton1;

  @NonNull
  public final RadioButton agreeButton2;

  @NonNull
  public final RadioButton agreeButton3;

  @NonNull
  public final LinearLayout consentBlock1;

  @NonNull
  public final LinearLayout consentBlock2;

  @NonNull
  public final LinearLayout consentBlock3;

  @NonNull
  public final WebView consentFooter;

  @NonNull
  public final WebView consentHeader;

  @NonNull
  public final WebView consentHtml1;

  @NonNull
  public final WebView consentHtml2;

  @NonNull
  public final WebView consentHtml3;

  /**
   * Filled from the root view itself rather than from a child lookup, so it and getRoot always
   * refer to one view.
   */
  @NonNull
  public final LinearLayout dataProtectionConsentsList;

  @NonNull
  public final Button gdprContinueToAppButton;

  /**
   * Private, so every instance comes from bind, which has already checked that no looked-up view
   * is null.
   */
  private FragmentGdprConsentsListBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton agreeButton1, @NonNull RadioButton agreeButton2,
      @NonNull RadioButton agreeButton3, @NonNull LinearLayout consentBlock1,
      @NonNull LinearLayout consentBlock2, @NonNull LinearLayout consentBlock3,
      @NonNull WebView consentFooter, @NonNull WebView consentHeader,
      @NonNull WebView consentHtml1, @NonNull WebView consentHtml2,
      @NonNull WebView consentHtml3, @NonNull LinearLayout dataProtectionConsentsList,
      @NonNull Button gdprContinueToAppButton) {
    this.rootView = rootView;
    this.agreeButton1 = agreeButton1;
    this.agreeButton2 = agreeButton2;
    this.agreeButton3 = agreeButton3;
    this.consentBlock1 = consentBlock1;
    this.consentBlock2 = consentBlock2;
    this.consentBlock3 = consentBlock3;
    this.consentFooter = consentFooter;
    this.consentHeader = consentHeader;
    this.consentHtml1 = consentHtml1;
    this.consentHtml2 = consentHtml2;
    this.consentHtml3 = consentHtml3;
    this.dataProtectionConsentsList = dataProtectionConsentsList;
    this.gdprContinueToAppButton = gdprContinueToAppButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGdprConsentsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGdprConsentsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the layout's own root rather than parent, while parent,
    // if given, still supplies the root's layout params; attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_gdpr_consents_list, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGdprConsentsListBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported.
    int id;
    // Each lookup assigns id before searching, so on a break id holds exactly the id that failed.
    // Checks run in field order and stop at the first miss: with agree_button_3 absent, the error
    // names agree_button_3, and the consent blocks and web views are never searched.
    missingId: {
      id = R.id.agree_button_1;
      RadioButton agreeButton1 = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton1 == null) {
        break missingId;
      }

      id = R.id.agree_button_2;
      RadioButton agreeButton2 = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton2 == null) {
        break missingId;
      }

      id = R.id.agree_button_3;
      RadioButton agreeButton3 = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton3 == null) {
        break missingId;
      }

      id = R.id.consent_block_1;
      LinearLayout consentBlock1 = ViewBindings.findChildViewById(rootView, id);
      if (consentBlock1 == null) {
        break missingId;
      }

      id = R.id.consent_block_2;
      LinearLayout consentBlock2 = ViewBindings.findChildViewById(rootView, id);
      if (consentBlock2 == null) {
        break missingId;
      }

      id = R.id.consent_block_3;
      LinearLayout consentBlock3 = ViewBindings.findChildViewById(rootView, id);
      if (consentBlock3 == null) {
        break missingId;
      }

      id = R.id.consent_footer;
      WebView consentFooter = ViewBindings.findChildViewById(rootView, id);
      if (consentFooter == null) {
        break missingId;
      }

      id = R.id.consent_header;
      WebView consentHeader = ViewBindings.findChildViewById(rootView, id);
      if (consentHeader == null) {
        break missingId;
      }

      id = R.id.consent_html_1;
      WebView consentHtml1 = ViewBindings.findChildViewById(rootView, id);
      if (consentHtml1 == null) {
        break missingId;
      }

      id = R.id.consent_html_2;
      WebView consentHtml2 = ViewBindings.findChildViewById(rootView, id);
      if (consentHtml2 == null) {
        break missingId;
      }

      id = R.id.consent_html_3;
      WebView consentHtml3 = ViewBindings.findChildViewById(rootView, id);
      if (consentHtml3 == null) {
        break missingId;
      }

      // Assumes the inflated root is a LinearLayout; any other root type throws ClassCastException
      // here, before the continue button is looked up.
      LinearLayout dataProtectionConsentsList = (LinearLayout) rootView;

      id = R.id.gdpr_continue_to_app_button;
      Button gdprContinueToAppButton = ViewBindings.findChildViewById(rootView, id);
      if (gdprContinueToAppButton == null) {
        break missingId;
      }

      // Reached only when all twelve lookups found a view; the root is cast to LinearLayout again
      // for the private rootView field.
      return new FragmentGdprConsentsListBinding((LinearLayout) rootView, agreeButton1,
          agreeButton2, agreeButton3, consentBlock1, consentBlock2, consentBlock3, consentFooter,
          consentHeader, consentHtml1, consentHtml2, consentHtml3, dataProtectionConsentsList,
          gdprContinueToAppButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, and
    // throws Resources.NotFoundException if rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
