/*
 * Runs a linked chain of nodes over one FlowData. Each node's action maps flow.value to a new
 * value, process finds the next node, and runNode either schedules that node as a Busy job, which
 * ends the current loop, or returns it to be run inline. An exception jumps to the nearest
 * ChainEnd with the error as its value. Cancellation jumps to the nearest TerminalNode.
 */
package sharex

import java.util.concurrent.atomic.AtomicInteger

open class ChainNode<T, R> internal constructor() : Request() {
    @Suppress("UNCHECKED_CAST")
    private fun execute(flow: FlowData): ChainNode<*, *>? =
        createScope(flow).run scope@{
            try {
                flow.value = action(this, flow.value as T)
            } catch (e: Throwable) {
                flow.value = e
                // With no ChainEnd ahead, the flow finishes and the error is rethrown;
                // flow.skipped is cleared so the ChainEnd is scheduled rather than run inline.
                var n = next
                while (n != null && n !is ChainEnd<*>) n = n.advance(flow)
                flow.skipped = false
                if (n == null) flow.notifyFinished(); return@scope if (n == null) throw e else runNode(flow, n)
            }
            return@scope if (flow.done) null else process(this)
        }

    protected open fun process(scope: ChainScope<R>): ChainNode<*, *>? {
        var n: ChainNode<*, *>?
        if (scope.flow.cancelled) {
            val flow = scope.flow
            // A cancelled flow skips ordinary nodes up to the nearest TerminalNode and continues
            // from it with that node's stored value; running out of nodes just finishes the flow.
            var node = next
            while (node != null && node !is TerminalNode<*, *>)
                node = node.advance(flow)
            if (node !is TerminalNode<*, *>) {
                if (node == null) flow.notifyFinished()
                return null
            }
            scope.flow.value = node.value
            n = node
        } else {
            n = advance(scope.flow)
            if (scope.flow.done) return null
            // The node's own skipped flag ends the run by releasing the flow, which cancels its
            // tracked jobs.
            if (skipped) {
                scope.flow.release()
                return null
            }
            while (n is ChainEnd<*>) n = n.advance(scope.flow)
        }
        return runNode(scope.flow, n)
    }

    protected open fun createScope(flow: FlowData) =
        ChainScope<R>(flow)

    private fun runNode(flow: FlowData, node: ChainNode<*, *>?): ChainNode<*, *>? {
        if (node == null) {
            flow.notifyFinished()
            return null
        }
        if (flow.skipped) return node
        var jobId = 0
        var b = node.builder
        if (b != null) {
            // A tag on the node's builder is copied into the flow; otherwise the flow's holder is
            // copied onto the request, so the holder passes from node to node.
            b = b.build().toBuilder().also {
                val tag = it.pipeline
                if (tag != null) flow.resultHolder = tag.copy()
                else it.pipeline = flow.resultHolder?.copy()
                // Default priority follows the flow's job, else depends on the calling thread.
                if (it.defaultPriority) {
                    val p = flow.job?.priority
                    it.priority(p ?: defaultThread())
                }
                val listener = it.onStateChange
                // jobId is read when the listener fires, so it sees the id assigned after
                // scheduling; state 6 also releases the whole flow.
                it.onStateChange = { s ->
                    // 进行一些内部操作
                    when (s) {
                        6 -> {
                            flow.untrack(jobId)
                            flow.release()
                        }
                        7 -> flow.untrack(jobId)
                    }
                    // 再调用外部监听器
                    listener?.invoke(s)
                }
            }
        }

        val req = node.start(b, flow)
        if (req != null) {
            // 已调度为异步任务，当前循环到此结束
            jobId = Busy.schedule(req)
            flow.track(jobId)
            return null
        } else {
            // 未产生任务，由调用方在当前线程继续执行该节点
            return node
        }
    }

    override fun execute(vararg args: Any?) {
        // Skipped nodes do nothing; the first argument must be the FlowData.
        args.takeUnless { skipped }?.apply {
            val flow = this[0] as FlowData
            var n: ChainNode<*, *>? = this@ChainNode
            while (n != null) {
                val nextIndex = n.next?.index
                flow.idSupplier = { nextIndex }
                n = n.execute(flow)
            }
        }
    }

    private lateinit var action: (ChainScope<R>, T) -> R
    private var children: ArrayList<ChainNode<*, *>>? = null
    private var skipped = false

    internal var next: ChainNode<*, *>? = null
    internal var index = 0

    companion object {
        internal val idCounter = AtomicInteger()
        private fun defaultThread() = when {
            Busy.isMainThread -> Job.Priority.MAIN
            Busy.isLogicThread -> Job.Priority.LOGIC
            else -> Job.Priority.LIGHT
        }

        /**
         * Example: children [a, b] with next x give a.next = b and b.next = x, and return a,
         * before resolveNext splices in any pending nodes.
         */
        internal fun ChainNode<*, *>.advance(flow: FlowData): ChainNode<*, *>? {
            var n = next
            children?.takeIf { it.size > 0 }?.let {
                // 从后往前把子节点串到当前 next 之前
                it.foldRight(next) { child, prev -> child.next = prev; child }
                n = it[0]
            }
            return flow.resolveNext(n)
        }
    }
}
