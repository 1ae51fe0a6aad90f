/*
 * Binds a list of node info items to rows showing module description, serial number and software
 * version. Each of these views is dimmed or hidden through DisplayHelper according to whether its
 * value is old or valid. Tapping a row passes its item to the listener supplied by the fragment,
 * when there is one.
 */
package com.drasatia.mylinx.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayHelper;
import com.drasatia.mylinx.fragments.content.NodeInfoContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link NodeInfoContent.NodeInfoItem} and makes a call to the
 * specified {@link NodeInfoFragment.OnListFragmentInteractionListener}.
 */
public class MyNodeInfoRecyclerViewAdapter extends RecyclerView.Adapter<MyNodeInfoRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept as the caller's list reference, so the owner's changes show once it calls
     * notifyDataSetChanged.
     */
    private final List<NodeInfoContent.NodeInfoItem> mValues;
    /**
     * May be null; row taps are then ignored.
     */
    private final NodeInfoFragment.OnListFragmentInteractionListener mListener;

    public MyNodeInfoRecyclerViewAdapter(List<NodeInfoContent.NodeInfoItem> items, NodeInfoFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_nodeinfo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored on the holder so the click listener reports the item currently bound,
        // since holders are reused while scrolling.
        holder.mItem = mValues.get(position);
        // Text is set even for invalid values; DisplayHelper decides from isOld and isValid how
        // the view is shown.
        holder.mModuleDescriptionView.setText(holder.mItem.displayInfo.moduleDescription.value);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(holder.mModuleDescriptionView,
                holder.mItem.displayInfo.moduleDescription.isOld,
                holder.mItem.displayInfo.moduleDescription.isValid);
        holder.mSerialNumberView.setText(holder.mItem.displayInfo.serialNumber.value);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(holder.mSerialNumberView,
                holder.mItem.displayInfo.serialNumber.isOld,
                holder.mItem.displayInfo.serialNumber.isValid);
        holder.mSoftwareVersionView.setText(holder.mItem.displayInfo.softwareVersion.value);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(holder.mSoftwareVersionView,
                holder.mItem.displayInfo.softwareVersion.isOld,
                holder.mItem.displayInfo.softwareVersion.isValid);

        // Each bind of a reused holder replaces its previous click listener with a fresh one.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mModuleDescriptionView;
        public final TextView mSerialNumberView;
        public final TextView mSoftwareVersionView;
        /**
         * Only used in the constructor to adjust its label text.
         */
        TextView mFirmwareVersionView;
        public NodeInfoContent.NodeInfoItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mModuleDescriptionView = view.findViewById(R.id.module_description);
            mSerialNumberView = view.findViewById(R.id.serial_number);
            mSoftwareVersionView = view.findViewById(R.id.software_version);
            mFirmwareVersionView = view.findViewById(R.id.firmware_version_title);
            // Strips every colon from the firmware version title, so a label such as "Version:"
            // reads "Version".
            CharSequence fixName = mFirmwareVersionView.getText();
            mFirmwareVersionView.setText(fixName.toString().replace(":", ""));
        }

        @Override
        public String toString() {
            // Appends the serial number text for debugging output.
            return super.toString() + " '" + mSerialNumberView.getText() + "'";
        }
    }
}
