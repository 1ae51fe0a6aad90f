/*
 * Holds the caption and value text views found by id in an inflated roundel layout, in addition to
 * the graph lookup done by GraphViewHolder; a missing id leaves its field null.
 */
package com.drasatia.mylinx.fragments.headers;

import android.view.View;
import android.widget.TextView;

import com.drasatia.mylinx.R;

public class GraphRoundelViewHolder extends GraphViewHolder {
    private static final String TAG = "GraphRoundelVHolder";

    public TextView graphCaption;
    public TextView graphValue;

    public GraphRoundelViewHolder(View itemView) {
        super(itemView);
        // Initialize to null
        graphCaption = null;
        graphValue = null;

        // kick off the lookups
        graphCaption = itemView.findViewById(R.id.graph_caption);
        graphValue = itemView.findViewById(R.id.graph_value);
    }
}
