package sharex

import java.lang.ref.WeakReference

/** A lightweight holder that keeps only a [WeakReference] to the value it wraps. */
class WeakHolder<T> {
    private val ref: WeakReference<T?>?

    /** Creates an empty holder. */
    constructor() {
        this.ref = null
    }

    /** Creates a holder wrapping the value returned by [block]. */
    constructor(block: () -> T?) {
        // block runs once, here. If nothing else holds its result strongly, it may be collected at
        // once and get returns null.
        this.ref = WeakReference(block())
    }

    /** Returns the wrapped value, or null if it has been garbage-collected. */
    fun get(): T? {
        return ref?.get()
    }
}
