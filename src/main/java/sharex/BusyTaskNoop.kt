/*
 * Does nothing when invoked and only holds a task reference.
 */
package sharex

internal class BusyTaskNoop(val task: BusyTask<*, *, *>) : () -> Unit {

    override fun invoke() {

    }
}
