/*
 * Callback through which states report that the current command has finished.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

interface BLECommandEnder {
    fun runnableCommandEnd()
}
