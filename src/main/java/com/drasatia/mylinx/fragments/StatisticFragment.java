/*
 * Shows a list of statistics in a RecyclerView, with an optional graph header above it chosen by
 * the headerGraph XML attribute. When the fragment is inflated from a layout, onInflate builds the
 * header adapter, whose retrievers read live values from the Bluetooth singleton's statistics
 * reader on each call. onCreateView then gives the StatisticsContent list to the list adapter and
 * attaches that header. Callers push rows through setStatistic, which updates the shared content
 * and can refresh the list. The host activity must implement OnListFragmentInteractionListener,
 * which onAttach checks, and its reference is passed into the list adapter.
 */
package com.drasatia.mylinx.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.display.DisplayValue;
import com.drasatia.mylinx.fragments.content.StatisticsContent;
import com.drasatia.mylinx.fragments.headers.GraphBandsHeaderAdapter;
import com.drasatia.mylinx.fragments.headers.GraphHeaderAdapter;
import com.drasatia.mylinx.fragments.headers.GraphRoundelHeaderAdapter;
import com.drasatia.mylinx.fragments.headers.GraphRoundelHeaderAdapterBattery;

import java.util.Date;

import timber.log.Timber;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class StatisticFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the column count for onCreate to read back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TAG = "StatisticFragment";

    /**
     * Integer values of the headerGraph attribute that onInflate switches on; any other value,
     * including the -1 used when the attribute is absent, leaves no header.
     */
    private static final int HEADER_GRAPH_BATTERY_CHARGE = 0;
    private static final int HEADER_GRAPH_BATTERY_USAGE = 1;
    private static final int HEADER_GRAPH_DRIVE_TIME = 2;

    /**
     * Number of list columns; 1 or less gives a single-column list, and more gives a grid with
     * that many spans.
     */
    private int mColumnCount = 1;

    /**
     * Built in the constructor so that setStatistic can store rows whether or not the view exists
     * yet; its items list is what the list adapter is given.
     */
    private StatisticsContent mStats;
    /**
     * Set only in onInflate, so it stays null when the fragment is not inflated from XML or the
     * attribute value is not recognised.
     */
    private GraphHeaderAdapter mGraphHeaderAdapter = null; // the graph to display at the top of this list
    /**
     * Assigned only in onCreateView, and only when the layout root is a RecyclerView.
     */
    private MyStatisticRecyclerViewAdapter mAdapter;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StatisticFragment() {
        mStats = new StatisticsContent();
    }

    /**
     * The column count goes into the arguments bundle rather than a field, so onCreate can read it
     * again when the system recreates the fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static StatisticFragment newInstance(int columnCount) {
        StatisticFragment fragment = new StatisticFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mColumnCount keeps its default of 1; a bundle lacking the key yields
        // 0, which still selects the linear layout.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, newInstance(3) arrives here with mColumnCount 3 and gets a three-span
            // grid, while 0 or 1 gives a vertical list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // mListener is set by onAttach, which runs before onCreateView, so the adapter
            // receives the host activity here.
            mAdapter = new MyStatisticRecyclerViewAdapter(mStats.items, mListener);
            // The header was created in onInflate; when it is null, the list is shown without a
            // header and only an error is logged.
            if (mGraphHeaderAdapter != null) {
                Timber.d("onCreateView: Setting GraphHeaderAdapter.");
                mAdapter.setHeaderAdapter(mGraphHeaderAdapter);
            }
            else
                Timber.e("onCreateView: mGraphHeaderAdapter was null.");
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejecting a host that cannot receive item interactions here happens before any view is
        // built.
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
        // Dropped so the fragment holds no reference to the activity once it is detached.
        mListener = null;
    }

    /**
     * Callback contract that the host activity fulfils; it receives a StatisticsItem from the
     * list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(StatisticsContent.StatisticsItem item);
    }

    /**
     * Runs when the fragment is declared in a layout file and reads the headerGraph attribute to
     * pick which header graph sits above the list; onCreateView attaches the result later.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs,
                          Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatisticFragment);
        // -1 is returned when the attribute is not set, which falls through to the default branch.
        int headerGraph = a.getInt(R.styleable.StatisticFragment_headerGraph, -1);
        Timber.d("onInflate: headerGraph: " + headerGraph);
        switch (headerGraph) {
            case HEADER_GRAPH_BATTERY_CHARGE:
                Timber.d("onInflate: HEADER_GRAPH_BATTERY_CHARGE");
                // Battery charge roundel: the caption joins two string resources, and the percent
                // and last-charge date are fetched from the singleton on every call rather than
                // copied now, so the header shows the latest reading.
                mGraphHeaderAdapter = new GraphRoundelHeaderAdapterBattery(getString(R.string.battery_charge_graph_caption) + getString(R.string.battery_charge_graph_caption_value), false, false, new GraphRoundelHeaderAdapter.DisplayPercentRetriever(){
                    @Override
                    public double getFraction() {
                        // Converts the percent to a 0 to 1 fraction; for example, 80 becomes 0.8.
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.stateOfChargePercent.value.doubleValue() * 0.01;
                    }

                    @Override
                    public boolean getIsOld() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.stateOfChargePercent.isOld;
                    }

                    @Override
                    public boolean getIsValid() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.stateOfChargePercent.isValid;
                    }

                    @Override
                    public double getPercent() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.stateOfChargePercent.value.doubleValue();
                    }
                }, new GraphRoundelHeaderAdapterBattery.DisplayDateRetriever() {
                    @Override
                    public DisplayValue<Date> getDate() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.lastChargeTimestamp;
                    }

                    @Override
                    public boolean getIsOld() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.lastChargeTimestamp.isOld;
                    }

                    @Override
                    public boolean getIsValid() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.lastChargeTimestamp.isValid;
                    }
                });
                break;
            case HEADER_GRAPH_BATTERY_USAGE:
                Timber.d("onInflate: HEADER_GRAPH_BATTERY_USAGE");
                // Usage bands header: each of the five band durations, in seconds, is read live
                // from the statistics reader.
                mGraphHeaderAdapter = new GraphBandsHeaderAdapter(new GraphBandsHeaderAdapter.DisplayBandsRetriever() {
                    @Override
                    public long getBand1Seconds() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band1IndicatorSeconds.value.longValue();
                    }

                    @Override
                    public long getBand2Seconds() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band2IndicatorSeconds.value.longValue();
                    }

                    @Override
                    public long getBand3Seconds() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band3IndicatorSeconds.value.longValue();
                    }

                    @Override
                    public long getBand4Seconds() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band4IndicatorSeconds.value.longValue();
                    }

                    @Override
                    public long getBand5Seconds() {
                            return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band5IndicatorSeconds.value.longValue();
                    }

                    @Override
                    public boolean getIsOld() {
                        // The header counts as old if any one of the five bands is old.
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band1IndicatorSeconds.isOld
                                || ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band2IndicatorSeconds.isOld
                                || ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band3IndicatorSeconds.isOld
                                || ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band4IndicatorSeconds.isOld
                                || ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band5IndicatorSeconds.isOld;
                    }

                    @Override
                    public boolean getIsValid() {
                        // The header counts as valid only when all five bands are valid, so one
                        // invalid band marks the whole graph invalid.
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band1IndicatorSeconds.isValid
                                && ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band2IndicatorSeconds.isValid
                                && ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band3IndicatorSeconds.isValid
                                && ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band4IndicatorSeconds.isValid
                                && ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.band5IndicatorSeconds.isValid;
                    }
                }, false);
                break;
            case HEADER_GRAPH_DRIVE_TIME:
                Timber.d("onInflate: HEADER_GRAPH_DRIVE_TIME");
                // Drive time roundel: the value is the drive-time share of powered-up time as a
                // percent, recomputed through the getter on each call.
                mGraphHeaderAdapter = new GraphRoundelHeaderAdapter(getString(R.string.drive_time_graph_caption), false, true, new GraphRoundelHeaderAdapter.DisplayPercentRetriever() {
                    @Override
                    public double getFraction() {
                        // For example, a 25 percent share gives a fraction of 0.25.
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.getDriveTimeOfPoweredUpTimePercent().value * 0.01;
                    }

                    @Override
                    public boolean getIsOld() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.getDriveTimeOfPoweredUpTimePercent().isOld;
                    }

                    @Override
                    public boolean getIsValid() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.getDriveTimeOfPoweredUpTimePercent().isValid;
                    }

                    @Override
                    public double getPercent() {
                        return ForegroundBluetoothSingleton.getInstance(context).statisticsReader.displayableValues.getDriveTimeOfPoweredUpTimePercent().value;
                    }
                });
                break;
            // An unknown or absent value leaves mGraphHeaderAdapter null.
            default:
                Timber.e("onInflate: Header graph style of " + headerGraph + " not recognised.");
                break;
        }
        Timber.d("onInflate: view: " + getView());
        // Returns the TypedArray to the system for reuse; it must not be read after this.
        a.recycle();
    }

    /**
     * Adds or updates the row keyed by uuid. A notify of true refreshes the whole list and needs
     * onCreateView to have assigned mAdapter first; passing false lets several calls be made
     * before a single refresh.
     */
    public void setStatistic(String uuid, String name, String value, boolean isOld, boolean isValid, boolean notify)
    {
        mStats.setStatistic(uuid, name, value, isOld, isValid);
        if (notify) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
