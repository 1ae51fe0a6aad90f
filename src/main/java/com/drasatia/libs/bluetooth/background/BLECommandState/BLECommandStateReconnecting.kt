/*
 * Handles the connection attempt started by an unconnected connect request and reports
 * RECONNECTING. When the link comes up, it asks the wrapper for an MTU change and moves to the
 * MTU-request state if the request is accepted; otherwise it disconnects.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState

internal class BLECommandStateReconnecting(data: BLECommandStateData) : BLECommandStateConnectingBase(data) {
    override val connectionState: ConnectionState get() = ConnectionState.RECONNECTING
    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(connectionState)
    }

    override fun onDeviceConnected(name: String?, address: String): BLECommandState {
        var nextState: BLECommandState

        // CONNECTING is sent only after requestMTU returns true. On false, the link is dropped and
        // DISCONNECTING is reported instead.
        if (mData.bleWrapper.requestMTU(MTU_SIZE)) {
            sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.CONNECTING)
            nextState = BLECommandStateConnecting2RequestingMtu(mData)
        } else {
            mData.bleWrapper.disconnect()
            sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.DISCONNECTING)
            nextState = BLECommandStateDisconnecting(mData)
        }
        return nextState
    }
}
