/*
 * Holds the objects that every command state shares through mData: the wrapper, command ender,
 * command queue, a same-thread handler, connected device info and discovered services. Callback
 * handlers are kept as weak references and pruned when read. A node info lock id is reset to NONE
 * by a 15 second timer when that timer finishes.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGattService
import android.os.CountDownTimer
import android.os.Handler
import com.drasatia.libs.bluetooth.background.BLEWrapper
import com.drasatia.libs.bluetooth.background.BleCommandUsher
import com.drasatia.libs.bluetooth.background.ConnectedDeviceInfo
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Queue

/**
 * A container class for the data that various command states need access to.
 */
class BLECommandStateData(bleWrapper: BLEWrapper, commandEnder: BLECommandEnder, commandQueue: Queue<BLECommand>, sameThreadHandler: Handler) {
    internal var bleWrapper: BLEWrapper = bleWrapper
    internal var commandEnder: BLECommandEnder = commandEnder
    internal var commandQueue: Queue<BLECommand> = commandQueue
    var sameThreadHandler: Handler = sameThreadHandler
    internal var connectedDevice = ConnectedDeviceInfo(null, null)
    /**
     * Weak references keep this list from holding handlers alive, and cleared entries are pruned
     * in getValidCallbackHandlers.
     */
    private val mCallbackHandlers = ArrayList<WeakReference<Handler>>()
    internal var nodeInfoLock = BleCommandUsher.NODE_INFO_LOCK_ID_NONE
    var services: MutableList<BluetoothGattService> = ArrayList()
    /**
     * Tick interval equals the total time, so onFinish does the work and it runs 15000 ms after
     * the timer is started.
     */
    internal var nodeInfoLockTimeoutTimer: CountDownTimer = object : CountDownTimer(NODE_INFO_LOCK_TIMEOUT_MS, NODE_INFO_LOCK_TIMEOUT_MS) {
        override fun onTick(millisUntilFinished: Long) {
            // do nothing
        }

        override fun onFinish() {
            Timber.e("onFinish: Node info lock timed out, was $nodeInfoLock")
            nodeInfoLock = BleCommandUsher.NODE_INFO_LOCK_ID_NONE
        }
    }

    /**
     * There is no duplicate check, so adding the same handler twice makes it appear twice in
     * getValidCallbackHandlers.
     */
    fun addCallbackHandler(callbackHandler: Handler){
        mCallbackHandlers.add(WeakReference(callbackHandler))
    }

    /**
     * Cleared references are collected first and removed after the loop, because removing while
     * iterating would throw ConcurrentModificationException.
     */
    fun getValidCallbackHandlers(): List<Handler>{
        val result = ArrayList<Handler>()
        val invalidRefs = ArrayList<WeakReference<Handler>>()
        for(callbackRef in mCallbackHandlers){
            val callback = callbackRef.get()
            if(callback != null){
                result.add(callback)
            } else {
                invalidRefs.add(callbackRef)
            }
        }
        for(invalidRef in invalidRefs){
            mCallbackHandlers.remove(invalidRef)
        }
        return result
    }

    /**
     * Handlers are matched by identity, and only the first match is removed, so a handler added
     * twice remains once.
     */
    fun removeCallbackHandler(callbackHandler: Handler) {
        Timber.d("removeCallbackHandler: ")
        var found: WeakReference<Handler>? = null
        for(callbackRef in mCallbackHandlers){
            val callback = callbackRef.get()
            if(callback === callbackHandler){
                found = callbackRef
                break
            }
        }
        if(found != null){
            mCallbackHandlers.remove(found)
            Timber.d("removeCallbackHandler: Removed.")
        } else {
            Timber.d("removeCallbackHandler: None to remove.")
        }
    }

    interface RunnableCommand {
        fun run(): BLECommandState
    }

    companion object {
        private const val TAG = "BLECommandStateData"
        private const val NODE_INFO_LOCK_TIMEOUT_MS: Long = 15000
    }
}
