/*
 * Shared mutable context for the state machine. One instance is handed from state to state and
 * carries the reader, controller and other helpers plus the pending-read flag.
 */
package com.drasatia.mylinx.background.sm;

import android.content.Context;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.readers.BackgroundReader;
import com.drasatia.mylinx.bluetooth.readers.EventLogReader;
import com.drasatia.mylinx.bluetooth.readers.NodeInfoReader;
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader;

/**
 *
 * State data object for the background tracker state machine.
 *
 *******************************************************************************
 */
public class BackgroundStateData {

    // State Machine Data and Objects.

    public BackgroundReader backgroundReader = null;
    public EventLogReader eventLogReader = null;
    public BleController bleController = null;
    public NodeInfoReader nodeInfoReader = null;
    public StatisticsReader statisticsReader = null;
    public Context context = null;

    /**
     * Set by readAll requests that cannot run yet; among these states only Reading clears it.
     */
    public boolean readAtNextOpportunity = false;

}
