/*
 * Keeps statistic rows in a display-order list plus a map keyed by uuid; setStatistic appends rows
 * for new uuids and updates existing rows in place, so their list position is kept.
 */
package com.drasatia.mylinx.fragments.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsContent {
    private static final String TAG = "StatisticsContent";

    public final List<StatisticsItem> items = new ArrayList<>();
    public final Map<String, StatisticsItem> map = new HashMap<>();

    public void setStatistic(String uuid, String name, String value, boolean isOld, boolean isValid) {
        StatisticsItem newItem = new StatisticsItem(uuid, name, value, isOld, isValid);
        Boolean found = false;
        // For a known uuid, every list entry with that uuid gets the new value and flags, while
        // its name stays as first given.
        if (map.containsKey(uuid)) {
            // This item is in the map, update it.
            for (StatisticsItem itemInList : items) {
                if (itemInList.uuid.equals(uuid)) {
                    itemInList.value = value;
                    itemInList.isOld = isOld;
                    itemInList.isValid = isValid;
                    found = true;
                }
            }
        }

        if (!found)
            items.add(newItem);

        // The map always ends up holding the newly built item, which after an update is a
        // different object from the one in the list.
        map.put(uuid, newItem);
    }


    public class StatisticsItem {
        public final String uuid;
        public final String name;
        public String value;
        public boolean isOld = false;
        public boolean isValid = false;

        public StatisticsItem(String uuid, String name, String value, boolean isOld, boolean isValid) {
            this.uuid = uuid;
            this.name = name;
            this.value = value;
            this.isOld = isOld;
            this.isValid = isValid;
        }
    }
}
