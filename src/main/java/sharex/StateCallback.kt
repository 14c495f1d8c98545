package sharex

/**
 * Callback for job state transitions.
 *
 * Return true in [accepts] if the implementation wants to handle the task with [taskId].
 */
interface StateCallback {
    fun accepts(taskId: Int): Boolean

    fun onStateChanged(taskId: Int)
}
