package com.drasatia.mylinx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayNodeInfo;
import com.drasatia.mylinx.fragments.content.NodeInfoContent;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class NodeInfoFragment extends Fragment {

    /**
     * A column count of 1 or less gives a linear list, and anything larger gives a grid.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Created with the fragment, so node data added before or after the view exists goes into the
     * same list the adapter shows.
     */
    private NodeInfoContent mNodeInfo = new NodeInfoContent();
    private MyNodeInfoRecyclerViewAdapter mAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NodeInfoFragment() {
    }

    @SuppressWarnings("unused")
    public static NodeInfoFragment newInstance(int columnCount) {
        NodeInfoFragment fragment = new NodeInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter is only created when the layout root is a RecyclerView.
        View view = inflater.inflate(R.layout.fragment_nodeinfo_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            mAdapter = new MyNodeInfoRecyclerViewAdapter(mNodeInfo.items, mListener);
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    /**
     * Must only be called after onCreateView has created mAdapter, otherwise this throws a
     * NullPointerException.
     */
    public void addNodeInfo(int address, DisplayNodeInfo nodeInfo) {
        mNodeInfo.addNodeInfo(address, nodeInfo);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Like addNodeInfo, must only be called after onCreateView has created mAdapter.
     */
    public void clear() {
        mNodeInfo.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails immediately rather
        // than at the first click.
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
        void onListFragmentInteraction(NodeInfoContent.NodeInfoItem item);
    }
}
