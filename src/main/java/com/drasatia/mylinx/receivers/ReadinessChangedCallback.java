package com.drasatia.mylinx.receivers;

/**
 * Interface for use by receivers. Any receiver's client that wants to know about when the readiness of
 * the receiver changed can register one of these callbacks to receive notifications.
 * The client must implement this interface and add a callback to the receiver's callback list.
 */
public interface ReadinessChangedCallback
{

    /**
     * Every callback that is added to the notification needs to implement this callback function.
     * The ready flag parameter indicates true if the receiver is ready. The receiver will call all callbacks
     * in its list.
     *
     * @param isReady True if the receiver is ready.
     */
    void onReadinessChanged(boolean isReady);
}
