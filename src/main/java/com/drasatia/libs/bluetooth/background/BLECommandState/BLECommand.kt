/*
 * Gives a runnable command a name and forwards run to it, returning whatever state the wrapped
 * command produces.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

class BLECommand(cmdName: String, runnable: BLECommandStateData.RunnableCommand) :  BLECommandStateData.RunnableCommand {
    var name: String
        internal set
    internal var runnable: BLECommandStateData.RunnableCommand

    init{
        name = cmdName
        this.runnable = runnable
    }

    override fun run(): BLECommandState {
        return runnable.run()
    }
}
