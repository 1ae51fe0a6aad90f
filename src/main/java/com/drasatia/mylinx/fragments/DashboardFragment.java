package com.drasatia.mylinx.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drasatia.mylinx.databinding.FragmentDashboardBinding;

/**
 * The dashboard's views (the connected device box and the three graphs) as a fragment.
 * Activities containing this fragment implement {@link OnFragmentInteractionListener}.
 */
public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager. Only the root is returned, so
        // the binding object is not kept once this returns.
        return FragmentDashboardBinding.inflate(inflater, container, false).getRoot();
    }

    /**
     * Lets the fragment report an interaction to its activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
