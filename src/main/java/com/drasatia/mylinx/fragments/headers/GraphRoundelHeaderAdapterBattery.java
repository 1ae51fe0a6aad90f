package com.drasatia.mylinx.fragments.headers;

import com.drasatia.mylinx.display.DisplayValue;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Roundel adapter that places a date into the caption, using the caption as a format string with a
 * single string slot.
 */
public class GraphRoundelHeaderAdapterBattery extends GraphRoundelHeaderAdapter {

    private DisplayDateRetriever mDateRetriever;

    public GraphRoundelHeaderAdapterBattery(String caption, boolean clickable, boolean monoTone, GraphRoundelHeaderAdapter.DisplayPercentRetriever valueRetriever, DisplayDateRetriever dateRetriever) {
        super(caption, clickable, monoTone, valueRetriever);
        mDateRetriever = dateRetriever;
    }

    @Override
    public void onBindViewHolder(GraphViewHolder holder) {
        // Get the base class to handle the percentage and coloring.
        super.onBindViewHolder(holder);

        // Now handle inserting the date into the caption. Assumes
        // the caption contains a slot for the date in a format string
        // stored in mCaption.

        // Get the raw display date.
        DisplayValue<Date> date = mDateRetriever.getDate();

        // Format it up.
        String dateString = "-";
        if (date.isValid) {
            dateString = SimpleDateFormat.getDateTimeInstance().format(date.value);
        }
        // If mCaption has no slot the date is silently dropped. A slot that needs an argument
        // other than a string throws an exception.
        String formattedDateString = String.format(mCaption, dateString);

        // Stick it on the caption.
        GraphRoundelViewHolder roundelViewHolder = (GraphRoundelViewHolder) holder;
        roundelViewHolder.graphCaption.setText(formattedDateString);
    }

    public interface DisplayDateRetriever extends DisplayRetriever {
        DisplayValue<Date> getDate();
    }
}
