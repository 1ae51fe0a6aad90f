/*
 * Keeps node info entries twice, in insertion order in a list and keyed by gid in a map, and clear
 * empties both together so they stay in step.
 */
package com.drasatia.mylinx.fragments.content;

import com.drasatia.mylinx.display.DisplayNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeInfoContent {
    private static final String TAG = "NodeInfoContent";

    public final List<NodeInfoItem> items = new ArrayList<NodeInfoItem>();
    public final Map<Integer, NodeInfoItem> map = new HashMap<Integer, NodeInfoItem>();

    public void clear()
    {
        items.clear();
        map.clear();
    }
    /**
     * A repeated gid adds a second list entry, while the map keeps only the newest one for that
     * gid.
     */
    public void addNodeInfo(int gid, DisplayNodeInfo displayInfo)
    {
        NodeInfoItem newItem = new NodeInfoItem(displayInfo);
        items.add(newItem);
        map.put(gid, newItem);
    }


    public class NodeInfoItem {
        public final DisplayNodeInfo displayInfo;

        public NodeInfoItem(DisplayNodeInfo displayInfo)
        {
            this.displayInfo = displayInfo;
        }
    }
}
