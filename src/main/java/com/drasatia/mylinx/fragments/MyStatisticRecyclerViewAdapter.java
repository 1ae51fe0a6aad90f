/*
 * Shows statistics items as name/value rows, optionally preceded by one graph header row supplied
 * through GraphHeaderAdapter. When a header adapter is set, position 0 is the header and every
 * item position shifts down by one. getItemCount, getItemViewType and onBindViewHolder all account
 * for that shift. Row taps send the item to the listener, and the header's info button sends null
 * instead.
 */
package com.drasatia.mylinx.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayHelper;
import com.drasatia.mylinx.fragments.content.StatisticsContent;
import com.drasatia.mylinx.fragments.headers.GraphHeaderAdapter;
import com.drasatia.mylinx.fragments.headers.GraphViewHolder;

import java.util.List;

import timber.log.Timber;

/**
 * {@link RecyclerView.Adapter} that can display a {@link StatisticsContent.StatisticsItem} and makes a call to the
 * specified {@link StatisticFragment.OnListFragmentInteractionListener}.
 */
public class MyStatisticRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<StatisticsContent.StatisticsItem> mValues;
    private final StatisticFragment.OnListFragmentInteractionListener mListener;
    /**
     * Null means no header row; setHeaderAdapter does not notify, so the count and view types
     * change on the next layout or notify.
     */
    private GraphHeaderAdapter mHeaderAdapter = null;
    private static final String TAG = "StatsRecycler";
    /**
     * Returned only for position 0 while a header adapter is set.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    public MyStatisticRecyclerViewAdapter(List<StatisticsContent.StatisticsItem> items, StatisticFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The header type only arises while mHeaderAdapter is non-null, so the header adapter
        // creates its own holder here.
        if (viewType == VIEW_TYPE_HEADER) {
            return mHeaderAdapter.createViewHolder(parent.getContext(), parent);

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_statistic, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {
            // the header, if present, takes the first position
            final ViewHolder myHolder = (ViewHolder)holder;
            // With a header, position 1 maps to item 0; without one, position equals the item
            // index.
            final StatisticsContent.StatisticsItem item = mValues.get(position - (mHeaderAdapter == null ? 0 : 1));
            myHolder.mItem = item;
            myHolder.mIdView.setText(item.name);
            myHolder.mContentView.setText(item.value);
            // Only the value view is dimmed or hidden; the name view is left as is.
            DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(myHolder.mContentView, item.isOld, item.isValid);

            myHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(myHolder.mItem);
                    }
                }
            });
        } else {

            // Any holder that is not a row holder is the graph header created by mHeaderAdapter.
            GraphViewHolder graphHolder = (GraphViewHolder)holder;
            if ((mHeaderAdapter != null) && (graphHolder != null)) {

                mHeaderAdapter.onBindViewHolder(graphHolder);
                Timber.d("onBindViewHolder: graphHolder.graphView: " + graphHolder.graphView
                        + ", mHeaderAdapter.infoButton: " + mHeaderAdapter.infoButton);
                // The info button belongs to the header adapter and can be null; its click sends a
                // null item, so the listener has to accept null to tell it apart from a row tap.
                if (mHeaderAdapter.infoButton != null) {
                    mHeaderAdapter.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Timber.d("onClick: infoButton");
                            mListener.onListFragmentInteraction(null);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 items with a header give 6 rows, without a header 5.
        return mValues.size() + (mHeaderAdapter == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderAdapter != null && position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    /**
     * Passing null removes the header row and its position shift.
     */
    public void setHeaderAdapter(GraphHeaderAdapter headerAdapter) {
        mHeaderAdapter = headerAdapter;
        Timber.d("setHeaderAdapter: ");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public StatisticsContent.StatisticsItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            mContentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            // Appends the value text for debugging output.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
