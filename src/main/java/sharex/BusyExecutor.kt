/*
 * Sends each task to one of three runners. Logic tasks go to a priority queue drained on a handler
 * thread, main tasks to a queue drained by a handler on the main looper, and all other tasks to
 * BusyThreadPool, whose PriorityTaskQueue policy maps LIGHT, MEDIUM and HEAVY to slots and limits.
 * Each handler message runs at most one queued task. The matching onXxxTaskDone then posts another
 * message while that queue still holds tasks, which keeps the queue draining. The listener is
 * notified when a task finishes and is also asked whether a task is blocked. Each handler is
 * created lazily under the lock that guards its queue.
 */
package sharex

import java.util.concurrent.BlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class BusyExecutor(
        cores: Int,
        private val lightPoolSize: Int,
        unit: TimeUnit,
        threadFactory: ThreadFactory
) {
    /**
     * Example: lightPoolSize 8 gives 4, and lightPoolSize 1 gives 0.
     */
    private val mediumPoolSize = (lightPoolSize * 0.5).toInt()
    /**
     * Example: 8 cores give 6. Any count of 4 or fewer gives 2.
     */
    private val heavyPoolSize = max(2, cores - 2)

    /**
     * 线程池的等待队列，按 LIGHT、MEDIUM、HEAVY 任务类型区分
     * */
    private val taskQueue = PriorityTaskQueue<PriorityTask<*>>(object : PriorityTaskQueue.QueuePolicy() {
        // LIGHT and any other priority share slot 0.
        override fun indexOf(priority: Job.Priority): Int {
            return when (priority) {
                Job.Priority.HEAVY -> 2
                Job.Priority.MEDIUM -> 1
                else -> 0
            }
        }

        /**
         * 各类型任务对应的上限
         */
        override fun limitOf(priority: Job.Priority): Int {
            return when (priority) {
                Job.Priority.LIGHT -> lightPoolSize
                Job.Priority.MEDIUM -> mediumPoolSize
                Job.Priority.HEAVY -> heavyPoolSize
                else -> lightPoolSize
            }
        }
    })

    /**
     * The pool gets cores as maxSize and max(2, cores/4) as its core size; for example, 8 cores
     * give 2. The cast holds only while the queue receives PriorityTask objects.
     */
    @Suppress("UNCHECKED_CAST")
    private val pool: BusyThreadPool = BusyThreadPool(this, cores, unit, threadFactory,
            max(2, cores / 4), unit, taskQueue as BlockingQueue<Runnable>, threadFactory)

    private val mainLock = Any()
    private val logicLock = Any()


    internal val logicRunning = AtomicBoolean(false)

    internal val mainRunning = AtomicBoolean(false)

    internal val logicQueue: BlockingQueue<Runnable> = PriorityBlockingQueue()

    internal val mainQueue: BlockingQueue<Runnable> = PriorityBlockingQueue()

    /**
     * 任务状态回调，同时决定任务是否被拦截
     */
    internal var listener: StateCallback? = null

    /**
     * Lazy initialization synchronizes on mainLock, the same lock enqueue holds, so the handler is
     * built once.
     */
    private val mMainHandler by lazy(mainLock) {
        MainHandlerFactory(this).invoke()
    }
    private val mLogicHandler by lazy(logicLock) {
        LogicThreadFactory(this).invoke()
    }

    /**
     * 通知状态回调
     */
    internal fun notifyListener(taskId: Int) {
        listener?.onStateChanged(taskId)
    }

    /**
     * 由状态回调判断该任务是否被拦截
     */
    private fun isPriorityBlocked(taskId: Int): Boolean {
        // A true from accepts means the task is blocked. With no listener, nothing is blocked.
        return listener?.accepts(taskId) ?: false
    }

    fun execute(task: BusyTask<*, *, *>) {
        // On any other thread, the call is handed to Busy.scheduleDelayed with no delay, which
        // calls execute again. The state becomes RUNNING before enqueue, and the result of enqueue
        // is not used.
        if (Busy.isMainThread) {

            task.state = BusyTask.Status.RUNNING

            enqueue(task.future)

        } else {
            Busy.scheduleDelayed(0L, null) {
                execute(task)
            }
        }
    }

    /** Add a new runnable to the thread pool.  */
    fun enqueue(priorityJob: PriorityTask<*>): Boolean {
        // Logic and main tasks are always accepted here. Their blocking check runs later, when a
        // handler polls them. Pool tasks are checked at this point and rejected with false.
        if (priorityJob.isLogic()) {
            synchronized(logicLock) {
                logicQueue.add(priorityJob)
                mLogicHandler.sendMessage(mLogicHandler.obtainMessage(0, null))
            }
            return true
        } else if (priorityJob.isMain()) {
            synchronized(mainLock) {
                mainQueue.add(priorityJob)
                mMainHandler.sendMessage(mMainHandler.obtainMessage(0, null))
            }
            return true
        } else {
            return if (!isPriorityBlocked(priorityJob.taskId)) {
                pool.execute(priorityJob)
                true
            } else {
                false
            }
        }
    }

    fun removeTask(job: Runnable): Boolean {
        // The cast throws for any Runnable that is not a PriorityTask. A logic or main task that
        // is not found in its own queue falls through to pool.remove.
        val priorityJob = job as PriorityTask<*>
        if (priorityJob.isLogic()) {
            if (logicQueue.remove(job)) {
                return true
            }
        } else if (priorityJob.isMain() && mainQueue.remove(job)) {
            return true
        }
        return pool.remove(job)
    }

    /**
     * mainQueue中已经由PriorityQueue保证过优先级顺序
     */
    internal fun isMainBlocked(task: Runnable): Boolean {
        return isPriorityBlocked((task as PriorityTask<*>).taskId)
    }

    internal fun isLogicBlocked(task: Runnable): Boolean {
        return isPriorityBlocked((task as PriorityTask<*>).taskId)
    }

    internal fun onMainTaskDone(task: Runnable) {
        notifyListener((task as PriorityTask<*>).taskId)
        // 队列为空时移除待处理消息，否则确保有一条消息驱动下一个任务
        synchronized(mainLock) {
            when {
                mainQueue.isEmpty() -> {
                    mMainHandler.removeMessages(0)
                }
                !mMainHandler.hasMessages(0) -> mMainHandler.sendMessage(mMainHandler.obtainMessage(0, null))
            }
        }
    }

    /**
     * Mirrors onMainTaskDone for the logic queue and its handler.
     */
    internal fun onLogicTaskDone(task: Runnable) {
        notifyListener((task as PriorityTask<*>).taskId)

        synchronized(logicLock) {
            when {
                logicQueue.isEmpty() -> {
                    mLogicHandler.removeMessages(0)
                }
                !mLogicHandler.hasMessages(0) -> mLogicHandler.sendMessage(mLogicHandler.obtainMessage(0, null))
            }
        }
    }
}
