/*
 * Wraps a header item view in a RecyclerView holder that does no view lookups of its own.
 */
package com.drasatia.mylinx.fragments.headers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View itemView) {

        super(itemView);
    }
}
