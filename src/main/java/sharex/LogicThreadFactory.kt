package sharex

import android.os.HandlerThread
import android.os.Handler
import android.os.Process

internal class LogicThreadFactory constructor(private val owner: BusyExecutor) : () -> Handler {
    override fun invoke(): Handler {
        // Each call starts a new thread that is never quit. BusyExecutor calls this once through a
        // lazy property, so logic tasks run one at a time.
        // HandlerThread takes a Process (nice) priority; URGENT_DISPLAY is what the runtime gives
        // Thread.MAX_PRIORITY.
        val handlerThread = HandlerThread("Busy-Logic", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        handlerThread.start()
        return LogicHandler(owner, handlerThread, handlerThread.looper)
    }
}
