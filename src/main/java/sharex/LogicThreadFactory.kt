package sharex

import android.os.HandlerThread
import android.os.Handler

internal class LogicThreadFactory constructor(private val owner: BusyExecutor) : () -> Handler {
    override fun invoke(): Handler {
        // Each call starts a new thread that is never quit. BusyExecutor calls this once through a
        // lazy property, so logic tasks run one at a time.
        val handlerThread = HandlerThread("Busy-Logic", Thread.MAX_PRIORITY)
        handlerThread.start()
        return LogicHandler(owner, handlerThread, handlerThread.looper)
    }
}
