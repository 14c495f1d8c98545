package sharex

/**
 * Callback for job state transitions.
 *
 * Return true in [accepts] if the implementation wants to handle the transition to [state].
 */
interface StateCallback {
    fun accepts(state: Int): Boolean

    fun onStateChanged(state: Int)
}
