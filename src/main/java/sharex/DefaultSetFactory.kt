/*
 * Creates a new tracker set, stores it under key 0 in LifecycleTracker.targetsByKey, and returns
 * it.
 */
package sharex

internal object DefaultSetFactory : () -> MutableSet<FlagTracker> {
    override fun invoke(): MutableSet<FlagTracker> {
        val set = HashSet<FlagTracker>()
        LifecycleTracker.targetsByKey.put(0, set)
        return set
    }
}
