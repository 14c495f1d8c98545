/*
 * Holds the state that one chain run shares across nodes and threads: the current value, flags
 * that steer ChainNode, the ids of scheduled Busy jobs, child flows and extras. release ends the
 * run once, cancelling tracked jobs and releasing child flows. notifyFinished sets completed
 * before calling back, so later calls return early.
 */
package sharex

import android.util.SparseArray

class FlowData {
    val id = ChainNode.idCounter.incrementAndGet()
    /**
     * Keys pending nodes for the chain's end, used when there is no next node.
     */
    private val defaultId = ChainNode.idCounter.incrementAndGet()
    private val pendingNodes = SparseArray<ArrayList<ChainNode<*, *>>>()
    private val pendingIds = ArrayList<Int>()
    private val childFlows = SparseArray<FlowData>()
    private var completed = false

    var job: Job? = null
    var idSupplier: (() -> Int?)? = null
    internal var resultHolder: FlagTracker? = null
    internal var value: Any? = null

    // 值为 true 时，后续节点直接在当前线程执行，不再调度为任务
    internal var skipped = false
    internal var cancelled = false
    internal var done = false

    private var callback: ((Boolean) -> Unit)? = null

    internal fun resolveNext(node: ChainNode<*, *>?): ChainNode<*, *>? {
        val id = if (node != null) node.index else defaultId
        var n = node
        // Pending nodes for this key are linked in front of node and removed, so they run once;
        // for example, [p, q] before node gives p → q → node.
        pendingNodes.get(id)?.takeIf { it.size > 0 }?.let {
            it.foldRight(node) { child, prev -> child.next = prev; child }
            pendingNodes.remove(id)
            n = it[0]
        }

        return n
    }

    fun release() {
        if (done) return
        var ids: ArrayList<Int>? = null
        // done is rechecked under the lock so that only one caller snapshots and cancels the jobs.
        synchronized(pendingIds) {
            if (done) return
            done = true
            if (pendingIds.isNotEmpty()) ids = ArrayList(pendingIds)
            pendingIds.clear()
        }
        ids?.forEach {
            Busy.cancel(it)
        }

        synchronized(childFlows) {
            repeat(childFlows.size()) {
                childFlows.valueAt(it).release()
            }
            childFlows.clear()
        }
        notifyFinished()
    }

    internal fun track(id: Int) {
        val released = synchronized(pendingIds) {
            if (!done && !pendingIds.contains(id)) pendingIds.add(id)
            done
        }
        // If the flow was already released, the new job is cancelled right away rather than kept.
        if (released) Busy.cancel(id)
    }

    private var extras: HashMap<Int, Any?>? = null
    @Suppress("UNCHECKED_CAST")
    internal fun <V> getExtra(key: Int) = extras?.let { synchronized(it) { it[key] } as? V }
    internal val extrasMap get() = extras ?: synchronized(this) { extras ?: HashMap<Int, Any?>().also { extras = it } }

    fun notifyFinished() {
        if (completed) return
        completed = true
        // done is true only when release ran, so the callback learns whether the flow ended
        // through release.
        callback?.invoke(done)
    }

    internal fun untrack(id: Int) {
        synchronized(pendingIds) {
            pendingIds.remove(id)
        }
    }
}
