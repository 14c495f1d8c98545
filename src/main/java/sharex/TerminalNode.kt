/*
 * Marks where a cancelled flow resumes: ChainNode.process copies value into the flow and continues
 * here. If this node's own scope still has terminal set, a cancelled flow finishes at this node.
 */
package sharex

class TerminalNode<T, R> : ChainNode<T, R>() {
    internal var value: T? = null
    override fun process(scope: ChainScope<R>): ChainNode<*, *>? =
        if (scope.flow.cancelled && scope is TerminalScope && scope.terminal)
            scope.flow.notifyFinished().run { null }
        else
            super.process(scope)

    override fun createScope(flow: FlowData) =
        TerminalScope<R>(flow)

    class TerminalScope<R>(flow: FlowData) : ChainScope<R>(flow) {
        var terminal = true
    }

    companion object
}
