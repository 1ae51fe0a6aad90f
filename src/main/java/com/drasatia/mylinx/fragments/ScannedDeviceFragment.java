package com.drasatia.mylinx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.fragments.content.DeviceInfoContent;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Scanned Devices to choose from.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ScannedDeviceFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private List<DeviceInfoContent> mDevices = new ArrayList<DeviceInfoContent>();

    /**
     * Returns a new instance of this fragment for the given column count.
     * <p/>
     * @param columnCount the column count for the list of items.
     * @return the newly created instance.
     */
    public static ScannedDeviceFragment newInstance(int columnCount) {
        ScannedDeviceFragment fragment = new ScannedDeviceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default constructor.
     */
    public ScannedDeviceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    private MyScannedDeviceAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanneddevice_list, container, false);

        // Set the adapter
        Context context = (Context) mListener;
        // The layout's root must be a ListView or this cast fails.
        ListView listView = (ListView) view;
        mAdapter = new MyScannedDeviceAdapter(context, R.layout.fragment_list_item, mDevices);
        listView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Add a device to the list of devices found when scanning.
     *
     * @param name the device name.
     * @param address  the device address.
     */
    public void addDevice(String name, String address) {
        // Devices are unique by address; a repeat address is ignored even if the name differs.
        for (DeviceInfoContent info : mDevices) {
            if (info.address.equals(address)) {
                return;
            }
        }
        DeviceInfoContent info = new DeviceInfoContent();
        info.name = name;
        info.address = address;
        mDevices.add(info);

        // Requires onCreateView to have run first, since mAdapter is created there.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(String name, String address);

    }

    class MyScannedDeviceAdapter extends ArrayAdapter<DeviceInfoContent> {

        public MyScannedDeviceAdapter(Context context, int resource, List<DeviceInfoContent> objects) {
            super(context, resource, objects);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // The device is stored on the row so the click handler reads the current item for a
            // reused view.
            v.setTag(mAdapter.getItem(position));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceInfoContent device = (DeviceInfoContent)view.getTag();
                    // Passes the device address as the data argument.
                    mListener.onListFragmentInteraction(device.name, device.address);
                }
            });

            return v;
        }
    }
}
