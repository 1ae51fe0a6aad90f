package com.drasatia.mylinx.bluetooth.values;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a format flag, true by default, and a node list that starts empty.
 */
public class NodesInfo {

    //region Fields

    // True = Old Format, False = New Format
    private boolean mOld = true;

    // The info of the configured nodes
    private List<NodeInfo> mNodeInfo = new ArrayList<>();

    //endregion

    public boolean getOld() {
        return mOld;
    }

    /**
     * This setter currently changes nothing.
     */
    public void setOld() {

    }

}
