/*
 * Binds the roundel header layout, a LinearLayout holding a GraphView and two text views for
 * caption and value, to a typed holder. inflate builds the tree and passes its root to bind. bind
 * looks up graph, graph_caption and graph_value in that order and throws with the first missing
 * one's resource name. Only a complete lookup yields a holder, and its final fields are what
 * callers use.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.GraphView;

public final class HeaderRoundelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GraphView graph;

  @NonNull
  public final TextView graphCaption;

  @NonNull
  public final TextView graphValue;

  /**
   * Private, so each holder comes out of bind after all three lookups succeeded.
   */
  private HeaderRoundelBinding(@NonNull LinearLayout rootView, @NonNull GraphView graph,
      @NonNull TextView graphCaption, @NonNull TextView graphValue) {
    this.rootView = rootView;
    this.graph = graph;
    this.graphCaption = graphCaption;
    this.graphValue = graphValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderRoundelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderRoundelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false returns the layout root; parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.header_roundel, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderRoundelBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported.
    int id;
    // Each lookup sets id first, so a break leaves the failing id in place. For example, with
    // graph_caption absent the error names graph_caption and graph_value is never searched.
    missingId: {
      id = R.id.graph;
      // The found view is cast to GraphView on assignment; a view of another type under this id
      // throws ClassCastException rather than breaking out.
      GraphView graph = ViewBindings.findChildViewById(rootView, id);
      if (graph == null) {
        break missingId;
      }

      id = R.id.graph_caption;
      TextView graphCaption = ViewBindings.findChildViewById(rootView, id);
      if (graphCaption == null) {
        break missingId;
      }

      id = R.id.graph_value;
      TextView graphValue = ViewBindings.findChildViewById(rootView, id);
      if (graphValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout here, or the cast throws ClassCastException.
      return new HeaderRoundelBinding((LinearLayout) rootView, graph, graphCaption, graphValue);
    }
    // getResourceName converts the numeric id into package:type/entry form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
