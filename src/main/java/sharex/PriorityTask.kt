/*
 * A FutureTask that a priority queue can order. Tasks compare by rank first (Top, then Default,
 * then Bottom), then by a sequence number, then by a creation serial. promoteToTop and
 * demoteToBottom set the rank and draw the sequence from shared descending counters. restore puts
 * a task back at Default with a sequence the caller supplies. run can rename the worker thread
 * while the task executes.
 */
package sharex

import android.text.TextUtils
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicLong
import kotlin.properties.Delegates

open class PriorityTask<V> : FutureTask<V>, Comparable<Any?> {
    sealed class Rank(val value: Int) {
        object Bottom : Rank(-1)
        object Default : Rank(0)
        object Top : Rank(1)
    }

    /**
     * The serial comes from a counter shared by every instance. Equal rank and sequence therefore
     * fall back to creation order, oldest first.
     */
    private val serial: Long = idSequence.getAndIncrement()
    var threadName: String? = null

    var rethrowExceptions = false
    var lane: Job.Priority = Job.Priority.LIGHT
    /**
     * Reading taskId before it is assigned throws IllegalStateException.
     */
    var taskId by Delegates.notNull<Int>()

    private var rank: Rank = Rank.Default
    /**
     * A Default task keeps sequence 0 until restore gives it one, so plain tasks tie here and are
     * ordered by serial.
     */
    private var sequence = 0L

    constructor(runnable: Runnable?) : super(runnable, null)
    constructor(callable: Callable<V>?) : super(callable)

    // Orders by rank, then by sequence, then by creation order.
    fun comparePriority(other: PriorityTask<*>): Int = when {
        // A negative result means this task sorts first, so a higher rank value wins; Top (1)
        // against Default (0) gives -1.
        rank.value   > other.rank.value   -> -1
        rank.value   < other.rank.value   ->  1
        sequence     < other.sequence     -> -1
        sequence     > other.sequence     ->  1
        serial       < other.serial       -> -1
        serial       > other.serial       ->  1
        else                              ->  0
    }

    fun restore(newSequence: Long) {
        // A sequence of 0 is ignored, leaving both rank and sequence unchanged.
        if (newSequence != 0L) {
            rank = Rank.Default
            sequence = newSequence
        }
    }

    fun demoteToBottom() {
        rank = Rank.Bottom
        // Bottom sequences run -1, -2, and so on. Because lower sorts first, the task demoted most
        // recently leads among Bottom tasks.
        sequence = bottomSequence.getAndDecrement()
    }
    fun promoteToTop() {
        rank = Rank.Top
        // Top sequences run 1, 0, -1, and so on, so each new promotion sorts ahead of earlier Top
        // tasks.
        sequence = topSequence.getAndDecrement()
    }

    /**
     * Comparing with anything that is not a PriorityTask throws ClassCastException.
     */
    override fun compareTo(other: Any?): Int = comparePriority(other as PriorityTask<*>)

    fun isLogic(): Boolean = lane == Job.Priority.LOGIC
    fun isMain(): Boolean = lane == Job.Priority.MAIN

    override fun run() {
        var previous: String? = null
        if (!TextUtils.isEmpty(threadName)) {
            previous = Thread.currentThread().name
            Thread.currentThread().name = threadName
        }
        super.run()
        // The name is put back only if it was changed, because previous stays null when threadName
        // is empty.
        if (!TextUtils.isEmpty(previous)) {
            Thread.currentThread().name = previous
        }
    }

    override fun setException(t: Throwable?) {
        super.setException(t)
        // The throwable is always stored in the future. Only when rethrowExceptions is true is it
        // also thrown on out of run().
        if (rethrowExceptions) throw t!!
    }

    companion object {
        private val topSequence    = AtomicLong(1)
        private val bottomSequence = AtomicLong(-1)
        private val idSequence      = AtomicLong(0)
    }
}
