package sharex

import android.os.Binder
import android.os.Process
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 在后台线程执行计算的任务，完成后通过 [Busy] 回调 [onPostExecute]。
 */
@Suppress("LeakingThis")
abstract class BusyTask<Params, Progress, Result>(vararg params: Params) {

    object Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        const val PENDING = 1
        /**
         * Indicates that the task is running.
         */
        const val RUNNING = 2
        /**
         * Indicates that [BusyTask.onPostExecute] has finished.
         */
        const val FINISHED = 3
    }
    companion object {
        private var tag = "BusyAsync"
    }


    @Volatile
    internal var state: Int = Status.PENDING

    private val taskInvoked = AtomicBoolean()

    internal val cancelled = AtomicBoolean()

    /**
     * Sets taskInvoked first so that done() does not deliver the result a second time.
     */
    private val worker = object : Worker<Params, Result>() {
        override fun call(): Result {

            taskInvoked.set(true)

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

            params.copyOf()
            val result = doInBackground()

            // Flushes binder commands this thread has queued before the result is posted.
            Binder.flushPendingCommands()
            return finish(result)
        }
    }

    internal val future: PriorityTask<Result> = object : PriorityTask<Result>(
            worker
    ) {
        override fun done() {

            try {
                // Finishes only if the worker never ran, so onPostExecute happens at most once.
                deliverResult(get())

            } catch (e: InterruptedException) {
                Log.w(tag,e)
            } catch (e: ExecutionException) {
                // Failures in doInBackground are rethrown with their original cause.
                throw RuntimeException("An error occurred while executing doInBackground()",
                        e.cause)
            } catch (e: CancellationException) {
                cancelTask()
            }

        }
    }

    private fun finish(result: Result): Result {
        // A cancelled task is skipped here and never reaches FINISHED. state changes only after
        // onPostExecute returns.
        Busy.scheduleDelayed(0L, null) {
            if (!cancelled.get()) {
                onPostExecute(result)
                state = Status.FINISHED
            }
        }

        return result
    }

    private fun deliverResult(result: Result) {
        if (!taskInvoked.get()) {
            finish(result)
        }
    }

    /**
     * Override this method to perform a computation on a background thread.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see .onPostExecute
     */
    protected abstract fun doInBackground(): Result

    /**
     * <p>Runs after [.doInBackground] with the value it returned.</p>
     *
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param result The result of the operation computed by [.doInBackground].
     */
    protected open fun onPostExecute(result: Result) {}

    private fun cancelTask() {
        if (!taskInvoked.get()) {
            // Posts a no-op holding the task, and only when the worker never started.
            Busy.scheduleDelayed(0L, null, BusyTaskNoop(this))
        }
    }

    private abstract class Worker<Params, Result> : Callable<Result>
}
