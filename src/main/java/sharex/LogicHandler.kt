/*
 * Runs one queued logic task per message on its looper's thread. It clears the interrupt flag
 * before and after the run and then reports completion, so the executor can post the next message.
 */
package sharex

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

internal class LogicHandler(private val owner: BusyExecutor, private val thread: HandlerThread, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        owner.logicRunning.set(true)
        val r = owner.logicQueue.poll()
        // A blocked task has already been polled, so it is dropped. This path posts no follow-up
        // message itself.
        if (r == null || owner.isLogicBlocked(r)) {
            owner.logicRunning.set(false)
            return
        }

        try {
            Thread.interrupted()
            r.run()
        } finally {
            Thread.interrupted()
            owner.onLogicTaskDone(r)
            owner.logicRunning.set(false)
        }
    }
}
