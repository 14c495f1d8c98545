/*
 * A blocking queue of PriorityTasks spread over three PriorityBlockingQueue lanes, picked by
 * policy.indexOf for each task's lane. A task is handed out only if its lane's running count is
 * under policy.limitOf. Among eligible lane heads, the best by comparePriority wins. A worker
 * thread that takes or polls first releases the count held by its previous task, then claims the
 * count of the new one. Blocked workers park on their own Condition in waiters, and offering a
 * task signals one of them when the task's lane has room. One ReentrantLock guards lane selection,
 * the counters and both waiter collections.
 */
package sharex

import android.util.SparseArray
import java.util.AbstractQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class PriorityTaskQueue<E : PriorityTask<*>> : AbstractQueue<E>, BlockingQueue<E> {



    private val lock = ReentrantLock()

    /**
     * Waiters are ordered by priority, which is the worker's taskId, so the lowest taskId is
     * signalled first.
     */
    private val waiters = PriorityBlockingQueue<Waiter>()

    /**
     * Holds waiters that offerTask has signalled but that have not yet woken and removed
     * themselves.
     */
    private val waiterByPriority = SparseArray<Waiter>()

    abstract class QueuePolicy {
        // offerTask requires indexOf to return 0..2, and limitOf caps how many tasks of a lane are
        // held at once.
        abstract fun indexOf(priority: Job.Priority): Int
        abstract fun limitOf(priority: Job.Priority): Int
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun <E : PriorityTask<*>> PriorityTaskQueue<E>.removeUnchecked(element: Any?) {
            remove(element as E)
        }
    }


    class Waiter(val priority: Int, val condition: Condition) : Comparable<Waiter> {
        override fun compareTo(other: Waiter): Int {
            // Lower priority sorts first; 2 against 5 gives -3.
            return priority - other.priority
        }
    }

    constructor(policy: QueuePolicy) {
        this.policy = policy
        this.queues = (0 until 3).map { PriorityBlockingQueue<E>() }
    }

    /**
     * Walks an array captured when iteration starts, so later queue changes are not seen. remove
     * deletes the last returned element from the live lanes and is allowed once per next.
     */
    inner class SnapshotIterator : MutableIterator<E> {
        private val snapshot: Array<Any?>
        private var cursor: Int = 0
        private var lastReturned: Int = -1

        constructor(snapshot: Array<Any?>) {
            this.snapshot = snapshot
        }

        override fun hasNext(): Boolean {
            return cursor < snapshot.size
        }

        override fun next(): E {
            if (cursor >= snapshot.size) throw NoSuchElementException()
            lastReturned = cursor
            @Suppress("UNCHECKED_CAST")
            return snapshot[cursor++] as E
        }

        override fun remove() {
            if (lastReturned < 0) throw IllegalStateException()
            removeUnchecked(snapshot[lastReturned])
            lastReturned = -1
        }

    }

    private fun counterFor(priority: Job.Priority): AtomicInteger {
        return when (priority) {
            Job.Priority.LIGHT -> lightCount
            Job.Priority.MEDIUM -> mediumCount
            Job.Priority.HEAVY -> heavyCount
            else -> lightCount
        }
    }
    private val policy: QueuePolicy
    private val queues: List<PriorityBlockingQueue<E>>

    /**
     * These counters count tasks handed to workers that have not yet come back. Each is raised on
     * hand-out and lowered when that worker next polls or takes.
     */
    private val lightCount = AtomicInteger(0)

    private val mediumCount = AtomicInteger(0)

    private val heavyCount = AtomicInteger(0)


    /**
     * Ignores lane capacity. When two heads tie, the earlier lane is kept.
     */
    private fun peekTask(): E? {
        var bestTask: E? = null
        lock.withLock {
            for (queue in queues) {
                val candidate = queue.peek() ?: continue
                bestTask = bestTask?.let { current ->
                    if (candidate.comparePriority(current) < 0) candidate else current
                } ?: candidate
            }
        }
        return bestTask
    }

    private fun pollTimed(timeout: Long, unit: TimeUnit): E? {
        // Callers that are not Busy.BusyWorker threads get null at once.
        val worker = Thread.currentThread() as? Busy.BusyWorker ?: return null
        var remaining = unit.toNanos(timeout)
        var result: E? = null

        lock.lockInterruptibly()
        try {
            // Releasing the previous task's lane first lets its slot count now. For example, with
            // a HEAVY limit of 2 and a count of 2, a returning HEAVY worker drops the count to 1,
            // so another HEAVY head becomes eligible.
            worker.taskPriority?.let {
                decrement(it)
                worker.taskPriority = null
            }

            // Each worker creates one waiter and reuses it across calls.
            val waiter = worker.waiter ?: Waiter(worker.taskId, lock.newCondition()).also {
                worker.waiter = it
            }

            while (true) {
                result = pollNext()

                // awaitNanos returns the time left, so after a timeout the loop polls once more
                // and then stops.
                if (result != null || remaining <= 0) break
                waiters.put(waiter)
                remaining = waiter.condition.awaitNanos(remaining)
                // A waiter woken by timeout or spuriously is still in waiters, and a signalled one
                // is in waiterByPriority, so it is cleared from both.
                waiters.remove(waiter)
                waiterByPriority.remove(waiter.priority)
            }

            result?.let {
                increment(it.lane)
                worker.taskPriority = it.lane
            }
        } finally {
            lock.unlock()
        }

        return result

    }

    private fun offerTask(element: E): Boolean {
        lock.withLock {
            val index = policy.indexOf(element.lane).also {
                // A bad index throws IllegalStateException before the task is queued.
                check(it in 0..2) { "index $it out of 0..2" }
            }
            queues[index].offer(element)
            // A task for a full lane stays queued without waking anyone, and a cancelled worker
            // that offers wakes no one.
            if (hasCapacity(element.lane)) {
                val worker = Thread.currentThread() as? Busy.BusyWorker
                if (worker == null || !worker.cancelled) {
                    waiters.poll()?.let {
                        // Recording the waiter as signalled before the signal lets shouldAddWorker
                        // see it as already served.
                        waiterByPriority.put(it.priority, it)
                        it.condition.signal()
                    }
                }
            }
        }
        return true
    }


    @Throws(InterruptedException::class)
    private fun takeTask(): E? {
        val worker = Thread.currentThread() as? Busy.BusyWorker ?: return null
        lock.lockInterruptibly()
        try {
            worker.taskPriority?.let {
                decrement(it)
                worker.taskPriority = null
            }
            val waiter = worker.waiter ?: Waiter(worker.taskId, lock.newCondition()).also {
                worker.waiter = it
            }
            // Waits with no timeout until some task is eligible; interruption ends the wait with
            // InterruptedException.
            while (true) {
                val task = pollNext()
                if (task != null) {
                    task.let {
                        increment(it.lane)
                        worker.taskPriority = it.lane
                    }
                    return task
                }

                waiters.put(waiter)
                waiter.condition.await()
                waiters.remove(waiter)
                waiterByPriority.remove(waiter.priority)
            }
        } finally {
            lock.unlock()
        }
    }

    private fun totalSize(): Int {
        lock.withLock {
            var count = 0
            for (queue in queues) count += queue.size
            return count
        }
    }

    private fun increment(priority: Job.Priority): Int {
        return counterFor(priority).incrementAndGet()
    }

    private fun removeFromQueues(element: E): Boolean {
        lock.withLock {
            for (queue in queues) {
                // Removes from the first lane holding the element; the lane counters are left
                // unchanged.
                if (queue.remove(element)) return true
            }
        }
        return false
    }

    private fun decrement(priority: Job.Priority): Int {
        return counterFor(priority).decrementAndGet()
    }

    // Takes the best head among the lanes that still have capacity.
    private fun pollNext(): E? {

        // Callers must hold the lock. For example, if lane 0's head is Default and lane 1's head
        // is Top, lane 1 wins only if its lane has capacity; otherwise lane 0's head is taken.
        var chosenIndex = -1
        var chosenTask: E? = null
        for ((index, queue) in queues.withIndex()) {
            val candidate = queue.peek() ?: continue
            if (!hasCapacity(candidate.lane)) continue
            chosenTask = when {
                chosenTask == null -> {
                    chosenIndex = index
                    candidate
                }
                candidate.comparePriority(chosenTask!!) < 0 -> {
                    chosenIndex = index
                    candidate
                }
                else -> chosenTask
            }
        }
        // An index of -1 means no lane had an eligible head, so the result is null.
        return chosenIndex.takeIf { it >= 0 }?.let { queues[it].poll() }
    }

    private fun containsInQueues(element: E): Boolean {
        lock.withLock {
            for (queue in queues) {
                if (queue.contains(element)) return true
            }
        }
        return false
    }

    private fun pollLocked(): E? {
        lock.withLock { return pollNext() }
    }

    private fun hasCapacity(priority: Job.Priority): Boolean {
        // With a limit of 3, a count of 2 gives true and a count of 3 gives false.
        return counterFor(priority).get() < policy.limitOf(priority)
    }

    // True when no worker is left waiting and another one may start for this priority.
    fun shouldAddWorker(workerCount: Int, priority: Job.Priority): Boolean {
        lock.withLock {
            // All three checks must hold. For example, with no waiters, workerCount 1, limitOf 2
            // and a lane count of 1, the result is true.
            return if (waiters.size - waiterByPriority.size() <= 0 && workerCount < policy.limitOf(priority)) hasCapacity(priority) else false
        }
    }


    override val size: Int get() = totalSize()


    override fun drainTo(collection: MutableCollection<in E>): Int {
        return drainTo(collection, Int.MAX_VALUE)
    }

    override fun drainTo(collection: MutableCollection<in E>, maxElements: Int): Int {
        // Draining into itself is rejected, as the BlockingQueue contract requires.
        if (collection === this) throw IllegalArgumentException()
        if (maxElements <= 0) return 0
        lock.withLock {
            // The count is fixed up front, and offers wait on the same lock, so it stays valid
            // through the loop.
            val count = minOf(size, maxElements)
            // peekTask ignores lane capacity, so a lane at its limit is drained too.
            repeat(count) {
                collection += peekTask()!!.also { removeFromQueues(it) }
            }
            return count
        }
    }

    /**
     * Works without the lock and yields tasks lane by lane, not in priority order.
     */
    override fun iterator(): MutableIterator<E> {
        val snapshot = mutableListOf<Any?>()
        for (queue in queues) {
            snapshot.addAll(queue.toArray())
        }
        return SnapshotIterator(snapshot.toTypedArray())
    }

    override fun offer(element: E): Boolean {
        return offerTask(element)
    }

    override fun offer(e: E, timeout: Long, unit: TimeUnit): Boolean {
        // Returns at once like the untimed offer, since the lanes never fill.
        return offerTask(e)
    }

    override fun peek(): E? {
        return peekTask()
    }

    override fun poll(): E? {
        return pollLocked()
    }

    override fun poll(timeout: Long, unit: TimeUnit): E? {
        return pollTimed(timeout, unit)
    }

    override fun put(e: E) {
        offerTask(e)
    }

    override fun remainingCapacity(): Int {
        return Int.MAX_VALUE
    }

    override fun remove(element: E): Boolean {
        return removeFromQueues(element)
    }

    override fun take(): E? {
        return takeTask()
    }

    /**
     * Elements come lane by lane, not in priority order.
     */
    override fun toArray(): Array<Any?> {
        val elements = mutableListOf<Any?>()
        for (queue in queues) {
            elements.addAll(queue.toArray())
        }
        return elements.toTypedArray()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        for (queue in queues) {
            buffer.append(queue.toString())
        }
        return buffer.toString()
    }

    override fun clear() {
        // Only the lanes are emptied; the counters and waiters are kept.
        lock.withLock {
            for (queue in queues) {
                queue.clear()
            }
        }
    }

    override fun contains(element: E): Boolean {
        return containsInQueues(element)
    }

}
