/*
 * A PriorityPool that notifies the owning executor's listener by task id after each task runs.
 * maxSize, unit and threadFactory are kept on this class, while corePoolSize, keepAliveUnit, queue
 * and factory go to the superclass.
 */
package sharex

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * 执行普通任务的线程池，任务结束后通知 [BusyExecutor] 的状态回调
 */
class BusyThreadPool  constructor(
        internal val owner: BusyExecutor, val maxSize: Int,
        unit: TimeUnit,
        threadFactory: ThreadFactory,
        corePoolSize: Int,
        keepAliveUnit: TimeUnit,
        queue: BlockingQueue<Runnable>,
        factory: ThreadFactory
) : PriorityPool(corePoolSize, keepAliveUnit, queue, factory) {

    private val threadFactory: ThreadFactory = threadFactory
    private val timeUnit: TimeUnit = unit

    private val keepAlive = 40L

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        // The cast throws if a non-PriorityTask ever runs here.
        owner.notifyListener((r as PriorityTask<*>).taskId)
    }
}
