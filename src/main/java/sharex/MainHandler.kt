/*
 * Runs one queued main task per message on the looper it was given. Its steps match LogicHandler.
 */
package sharex

import android.os.Handler
import android.os.Looper
import android.os.Message

internal class MainHandler constructor(private val owner: BusyExecutor, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        owner.mainRunning.set(true)
        val r = owner.mainQueue.poll()
        // A blocked task has already been polled and is dropped, without calling onMainTaskDone.
        if (r == null || owner.isMainBlocked(r)) {
            owner.mainRunning.set(false)
            return
        }

        try {
            Thread.interrupted()
            r.run()
        } finally {
            Thread.interrupted()
            owner.onMainTaskDone(r)
            owner.mainRunning.set(false)
        }
    }
}
