package com.drasatia.mylinx.fragments.headers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.GraphView;

/**
 * Base holder that keeps a reference to the child with id graph only when that child is a
 * GraphView. Otherwise graphView stays null, and any adapter that uses it must check for that.
 */
public class GraphViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "GraphViewHolder";

    public GraphView graphView;

    public GraphViewHolder
            (View itemView) {
        super(itemView);
        // Initialize to null
        graphView = null;

        // Try to kick off the lookup.
        View child = itemView.findViewById(R.id.graph);

        // If the child view is a graph view, track it.
        if (child instanceof GraphView) {
            graphView = (GraphView) child;
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
