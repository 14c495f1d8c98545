package sharex

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Fixed-size pool whose workers take their tasks from the given queue. The maximum equals the
 * core size, so the keep-alive of 40 never ends a worker.
 */
open class PriorityPool(
        corePoolSize: Int,
        unit: TimeUnit,
        queue: BlockingQueue<Runnable>,
        factory: ThreadFactory
) : ThreadPoolExecutor(corePoolSize, corePoolSize, 40L, unit, queue, factory)
