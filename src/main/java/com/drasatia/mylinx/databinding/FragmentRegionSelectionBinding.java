/*
 * Binds the region-selection layout, a LinearLayout containing one list view with id
 * region_listView, to a typed holder. inflate creates the view tree and passes its root to bind.
 * bind looks up the list view and either returns the holder or throws naming the missing id.
 * Callers then fill and read the list through regionListView.
 */
package com.drasatia.mylinx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasatia.mylinx.R;

public final class FragmentRegionSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView regionListView;

  /**
   * Private, so every holder comes from bind with a list view already found.
   */
  private FragmentRegionSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull ListView regionListView) {
    this.rootView = rootView;
    this.regionListView = regionListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegionSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegionSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root rather than parent; the explicit addView below does
    // any attaching.
    View root = inflater.inflate(R.layout.fragment_region_selection, parent, false);
    // attachToParent true with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegionSelectionBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // The id is assigned before the lookup, so breaking out leaves region_listView in id for the
    // message.
    missingId: {
      id = R.id.region_listView;
      ListView regionListView = ViewBindings.findChildViewById(rootView, id);
      if (regionListView == null) {
        break missingId;
      }

      // Cast requires the root to be a LinearLayout; otherwise ClassCastException.
      return new FragmentRegionSelectionBinding((LinearLayout) rootView, regionListView);
    }
    // Turns the numeric id into its package:type/entry name so the error identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
