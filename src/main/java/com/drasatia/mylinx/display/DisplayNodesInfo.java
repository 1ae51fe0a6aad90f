/*
 * Keeps the node list in memory, mirrored in the database. The constructor loads it, save rewrites
 * the stored nodes from the list, and clear empties both. Each database step gets the shared
 * helper's database and closes it afterwards.
 */
package com.drasatia.mylinx.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drasatia.mylinx.persistence.DbNodesHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;

import java.util.ArrayList;
import java.util.List;

public class DisplayNodesInfo {
    public List<DisplayNodeInfo> nodes = new ArrayList<>();

    public DisplayNodesInfo(Context context) {
        load(context);
    }

    public void clear(Context context) {
        nodes.clear();         // scrap in-memory collection

        // scrap from persistent storage.
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getWritableDatabase();
        DbNodesHelper.clearSavedNodes(db);
        PersistenceSingleton.getInstance(context).closeDatabase();
    }

    private void load(Context context) {
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getReadableDatabase();
        // Replaces the list object, so references taken to the previous list do not see the loaded
        // entries.
        nodes = DbNodesHelper.loadNodesInfo(db);
        PersistenceSingleton.getInstance(context).closeDatabase();
    }

    public void setOld() {
        for (DisplayNodeInfo node : nodes) {
            node.setOld();
        }
    }

    public void save(Context context) {
        SQLiteDatabase db = PersistenceSingleton.getInstance(context).getWritableDatabase();
        // Stored nodes are cleared first, then each node in the list is written in list order.
        DbNodesHelper.clearSavedNodes(db);
        for (DisplayNodeInfo node : nodes) {
            DbNodesHelper.saveNodeInfo(db, node);
        }
        PersistenceSingleton.getInstance(context).closeDatabase();
    }
}
