/*
 * Holds the bullet graph and info button found by id in an inflated band header layout; the bands
 * adapter reads both when binding, and a field stays null if the layout lacks its id.
 */
package com.drasatia.mylinx.fragments.headers;

import android.view.View;
import android.widget.ImageView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.GraphBulletView;

public class GraphBandsViewHolder extends GraphViewHolder {
    private static final String TAG = "GraphBandsVHolder";

    public GraphBulletView bulletGraph;
    public ImageView infoButton;

    public GraphBandsViewHolder(View itemView) {
        super(itemView);
        // Initialize to null
        bulletGraph = null;
        infoButton = null;

        // kick off the lookups
        bulletGraph = itemView.findViewById(R.id.graph);
        infoButton = itemView.findViewById(R.id.graph_info);
    }
}
