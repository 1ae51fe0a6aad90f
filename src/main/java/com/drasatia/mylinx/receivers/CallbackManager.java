package com.drasatia.mylinx.receivers;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an ordered list of callbacks with no duplicates; equality is decided by the callback's
 * equals method. Not synchronized, so add, remove and iteration must happen on one thread.
 */
public class CallbackManager<T>
{
    // ***********************************************************************
    // Class variables
    // ***********************************************************************

    /**
     * Field that holds the collection of callbacks to notify
     */
    private List<T> mCallbacks = new ArrayList<T>();

    // ***********************************************************************
    // Public methods
    // ***********************************************************************

    /**
     * Adds a callback if not already in the list.
     *
     * @param callback Callback to be called when the event occurs.
     */
    public void add(T callback)
    {
        // Duplicate adds are ignored, so each callback is notified once per event however often it
        // registers.
        if (!mCallbacks.contains(callback))
        {
            mCallbacks.add(callback);
        }
    }

    /**
     * Clears all callbacks
     */
    public void clear()
    {
        mCallbacks.clear();
    }

    /**
     * Gets the list of callbacks.
     *
     * @return List of registered callbacks
     */
    public List<T> getCallbacks()
    {
        // Returns the live list, not a copy; removing a callback while iterating this list will
        // fail.
        return mCallbacks;
    }

    /**
     * Removes the specified callback.
     *
     * @param callback Callback to be removed
     */
    public void remove(T callback)
    {
        mCallbacks.remove(callback);
    }
}
