/*
 * Shows a fixed set of region codes in a ListView and reports the tapped code to the hosting
 * activity after a short delay. onAttach runs first: it stores the context the adapter needs and
 * casts the host to Listener, which receives the result. onCreateView builds and sorts the Region
 * array. The adapter and the click handler share that array, so a clicked position maps back to
 * the Region its row displayed. Taps are debounced through a Handler, so only the last tap within
 * half a second is delivered.
 */
package com.drasatia.mylinx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drasatia.mylinx.R;

import java.util.Arrays;

public class RegionSelectionFragment extends Fragment {

    private ListView mListView;
    /**
     * Sorted by code in onCreateView; the adapter reads this same array, so list positions index
     * it directly.
     */
    private Region[] mRegions;
    /**
     * Written on each tap and read only when the delayed runnable fires, so the delivered code is
     * always the latest tap.
     */
    private String mSelectedCode;
    /**
     * Created without a Looper argument, so posted runnables run on the thread that called
     * onCreateView.
     */
    private Handler mDelayHandler;

    public interface Listener {
        void onRegionSelected(String region);
    }

    private Listener mCallback;

    private class Region implements Comparable<Region> {
        final String code;
        public Region(final String code) {
            this.code = code;
        }

        /**
         * Looks up a localized label through the enclosing fragment's getString, so the fragment
         * must be attached; a code with no case gets an empty label.
         */
        public String getName() {
            switch (code) {
                case "US":
                    return getString(R.string.region_usa);
                case "AU":
                    return getString(R.string.region_australia);
                case "CA":
                    return getString(R.string.region_canada);
                case "DE":
                    return getString(R.string.region_germany);
                case "FR":
                    return getString(R.string.region_france);
                case "IT":
                    return getString(R.string.region_italy);
                case "NE":
                    return getString(R.string.region_netherlands);
                case "PT":
                    return getString(R.string.region_portugal);
                case "ES":
                    return getString(R.string.region_spain);
                case "UK":
                    return getString(R.string.region_united_kingdom);
                case "IE":
                    return getString(R.string.region_ireland);
                case "IL":
                    return getString(R.string.region_israel);
                case "NZ":
                    return getString(R.string.region_new_zealand);
                case "SE":
                    return getString(R.string.region_sweden);
                case "EU":
                    return getString(R.string.region_europe);
                default:
                    return "";
            }
        }

        @Override
        public int compareTo(Region region) {
            return code.compareTo(region.code);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_region_selection, null);
        mDelayHandler = new Handler();

        mRegions = new Region[] {
                new Region("US"), new Region("AU"), new Region("CA"), new Region("IL"),
                new Region("NZ"), new Region("EU")};

        // Sorting happens before the adapter and click handler use the array, so both see the same
        // order.
        Arrays.sort(mRegions);

        mListView = rootView.findViewById(R.id.region_listView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mSelectedCode = mRegions[position].code;

                // Clearing pending posts first means two taps 200 ms apart deliver only the second
                // code, 500 ms after that second tap.
                mDelayHandler.removeCallbacksAndMessages(null);
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onRegionSelected(mSelectedCode);
                    }
                }, 500);
            }
        });

        // create custom adapter
        RegionsAdapter adapter = new RegionsAdapter(mContext, mRegions);
        // mContext was set by onAttach, which the fragment lifecycle calls before onCreateView.
        mListView.setAdapter(adapter);

        // Asks the framework to keep this fragment instance when the host activity is recreated.
        setRetainInstance(true);

        return rootView;
    }

    private Context mContext;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            mContext = context;
            // Throws if the host does not implement Listener; the catch rethrows with the host's
            // description in the message.
            mCallback = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RegionSelectionFragment.Listener");
        }
    }

    /**
     * The adapter to display the regions
     */
    private  class RegionsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        private Region[] mDataSource;

        public RegionsAdapter(Context context, Region[] items) {
            mContext = context;
            mDataSource = items;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDataSource.length;
        }

        @Override
        public Object getItem(int position) {
            return mDataSource[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, the same index the click handler uses to read mRegions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = mInflater.inflate(android.R.layout.simple_selectable_list_item, parent, false);

            TextView textView = rowView.findViewById(android.R.id.text1);
            textView.setText(mDataSource[position].getName());

            return rowView;
        }
    }
}
