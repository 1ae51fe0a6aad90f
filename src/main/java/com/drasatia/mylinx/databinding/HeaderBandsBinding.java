/*
 * Binds the band header layout, a RelativeLayout holding a GraphBulletView and an info image, to a
 * typed holder. inflate builds the tree and hands the root to bind. bind finds both views by id
 * and returns the holder, or throws with the resource name of the first missing one. The holder's
 * fields are final and tied to that one inflated tree.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.GraphBulletView;

public final class HeaderBandsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GraphBulletView graph;

  @NonNull
  public final ImageView graphInfo;

  /**
   * Private, so instances only come from bind once both views were found.
   */
  private HeaderBandsBinding(@NonNull RelativeLayout rootView, @NonNull GraphBulletView graph,
      @NonNull ImageView graphInfo) {
    this.rootView = rootView;
    this.graph = graph;
    this.graphInfo = graphInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBandsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderBandsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the RelativeLayout root rather than parent.
    View root = inflater.inflate(R.layout.header_bands, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderBandsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported.
    int id;
    // graph is checked before graph_info; if both are missing, only graph is reported because id
    // still holds it.
    missingId: {
      id = R.id.graph;
      // The result is cast to GraphBulletView on assignment, so a view of another type under this
      // id throws ClassCastException instead of returning null.
      GraphBulletView graph = ViewBindings.findChildViewById(rootView, id);
      if (graph == null) {
        break missingId;
      }

      id = R.id.graph_info;
      ImageView graphInfo = ViewBindings.findChildViewById(rootView, id);
      if (graphInfo == null) {
        break missingId;
      }

      // The root must be a RelativeLayout here or the cast throws ClassCastException.
      return new HeaderBandsBinding((RelativeLayout) rootView, graph, graphInfo);
    }
    // Turns the failed id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
