/*
 * Binds a roundel header. The percent retriever's fraction drives the graph's arc, its percent
 * fills the value text through a format string resource, and a fixed caption fills the caption
 * text. Age and validity flags fade the graph and the value text, and also set the value text's
 * visibility. mContext is set when createViewHolder inflates the view and must be present before
 * binding.
 */
package com.drasatia.mylinx.fragments.headers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayHelper;

import timber.log.Timber;

public class GraphRoundelHeaderAdapter extends GraphHeaderAdapter {
    private static final String TAG = "GraphRoundelHAdapter";

    private final DisplayPercentRetriever mDisplayPercentRetriever;
    private boolean mClickable;
    private boolean mMonotone;
    /**
     * Set once in the constructor; subclasses may read it, for example as a format string for
     * further caption text.
     */
    protected String mCaption;


    public GraphRoundelHeaderAdapter(String caption, boolean clickable, boolean monoTone, DisplayPercentRetriever displayPercentRetriever) {
        super(R.layout.header_roundel);
        mCaption = caption;
        mDisplayPercentRetriever = displayPercentRetriever;
        mMonotone = monoTone;
        mClickable = clickable;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
        Timber.d("createViewHolder: ");
        final View view = super.inflatedView(context, parent);
        return new GraphRoundelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GraphViewHolder holder) {
        GraphRoundelViewHolder roundelViewHolder = (GraphRoundelViewHolder) holder;

        // Make the view paler if old or invalid.
        DisplayHelper.setAlphaFromAgeAndValidity(roundelViewHolder.graphView, mDisplayPercentRetriever.getIsOld(), mDisplayPercentRetriever.getIsValid());

        // Check if we can be touched.
        if (!mClickable) {
            roundelViewHolder.graphView.disableTouch();
        }

        // Set the monotone and value.
        roundelViewHolder.graphView.setMonotone(mMonotone);
        // The arc takes the fraction while the text takes the percent, so the retriever has to
        // keep the two consistent, e.g. 0.42 and 42.
        roundelViewHolder.graphView.setValueArc((float) mDisplayPercentRetriever.getFraction());

        // Format and set the display value.
        double percentDouble = mDisplayPercentRetriever.getPercent();
        // Resolves the format through mContext, which is null until inflatedView has run.
        String valueString = String.format(mContext.getString(R.string.statistics_format_percent_value_android), percentDouble);
        roundelViewHolder.graphValue.setText(valueString);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(roundelViewHolder.graphValue, mDisplayPercentRetriever.getIsOld(), mDisplayPercentRetriever.getIsValid());

        // Set the caption.
        roundelViewHolder.graphCaption.setText(mCaption);
    }

    public interface DisplayPercentRetriever extends DisplayRetriever {
        double getFraction();

        double getPercent();
    }
}
