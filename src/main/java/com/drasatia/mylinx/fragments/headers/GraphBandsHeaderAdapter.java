/*
 * Binds a five-band bullet graph header. The retriever supplies the seconds spent in each of five
 * bands, and onBindViewHolder turns them into shares of the total, hands those to the graph view,
 * then fades the graph by the retriever's age and validity flags. createViewHolder inflates the
 * layout given to the base class and wraps it in a GraphBandsViewHolder. onBindViewHolder casts
 * its holder back to that type, so binding needs a holder made by this adapter.
 */
package com.drasatia.mylinx.fragments.headers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayHelper;

import timber.log.Timber;

public class GraphBandsHeaderAdapter extends GraphHeaderAdapter {
    private static final String TAG = "GraphBandsHAdapter";

    /**
     * Read afresh on every bind, so each rebind shows the retriever's current numbers.
     */
    private final DisplayBandsRetriever mDisplayValueRetriever;
    private boolean mClickable; // whether this graph can be touched

    public GraphBandsHeaderAdapter(DisplayBandsRetriever displayValueRetriever, boolean clickable) {
        super(R.layout.header_bands);
        mDisplayValueRetriever = displayValueRetriever;
        mClickable = clickable;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
        final View view = super.inflatedView(context, parent);
        return new GraphBandsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GraphViewHolder holder) {
        GraphBandsViewHolder bulletViewHolder = (GraphBandsViewHolder) holder;

        // Gather the numbers.
        long band1 = mDisplayValueRetriever.getBand1Seconds();
        long band2 = mDisplayValueRetriever.getBand2Seconds();
        long band3 = mDisplayValueRetriever.getBand3Seconds();
        long band4 = mDisplayValueRetriever.getBand4Seconds();
        long band5 = mDisplayValueRetriever.getBand5Seconds();

        // Work out the fractions; with no time in any band, every fraction is 0 rather than NaN.
        double total = Math.max(1, band1 + band2 + band3 + band4 + band5);
        double f1 = (double) band1 / total;
        double f2 = (double) band2 / total;
        double f3 = (double) band3 / total;
        double f4 = (double) band4 / total;
        double f5 = (double) band5 / total;

        // Check if we can be touched.
        if (!mClickable) {
            bulletViewHolder.bulletGraph.disableTouch();
        }

        // Apply the values.
        bulletViewHolder.bulletGraph.setBand1((float) f1);
        bulletViewHolder.bulletGraph.setBand2((float) f2);
        bulletViewHolder.bulletGraph.setBand3((float) f3);
        bulletViewHolder.bulletGraph.setBand4((float) f4);
        bulletViewHolder.bulletGraph.setBand5((float) f5);

        // Make the view paler if old or invalid.
        DisplayHelper.setAlphaFromAgeAndValidity(bulletViewHolder.bulletGraph, mDisplayValueRetriever.getIsOld(), mDisplayValueRetriever.getIsValid());

        // Exposes the holder's info button through the base class's public field, so code outside
        // the adapter can reach it after binding.
        infoButton = bulletViewHolder.infoButton;
        Timber.d("onBindViewHolder: infoButton: " + infoButton);
    }

    public interface DisplayBandsRetriever extends DisplayRetriever {
        long getBand1Seconds();

        long getBand2Seconds();

        long getBand3Seconds();

        long getBand4Seconds();

        long getBand5Seconds();
    }
}
