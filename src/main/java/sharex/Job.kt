package sharex

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Describes a single unit of work to be scheduled by [Busy].
 *
 * Use [Builder] to construct a Job.
 *
 * @property group Group ID of the job.
 * @property runnable The work to execute. Can also be set via [Builder.block].
 * @property action Alternative work type that extends [BusyTask].
 *   Mutually exclusive with [runnable]; setting one clears the other.
 * @property delayMillis Delay before execution in milliseconds.
 * @property exclusive Exclusive scheduling flag, used together with [tag].
 * @property cancelable Cancelable flag, used together with [tag].
 * @property urgent Urgent flag.
 * @property priority Target execution thread.
 * @property defaultPriority True until the priority is set explicitly on the [Builder].
 * @property retries Retry count. 0 disables retries.
 * @property kind Scheduling kind. See [Mode] constants.
 * @property maxCount Maximum count, [Int.MAX_VALUE] by default.
 * @property pipeline Flag pipeline for tracking lifecycle state. Optional.
 * @property tag Identifier used with [exclusive] and [cancelable].
 * @property onStateChange Called when the job transitions to a new state.
 * @property serial Identifier taken from a global counter unless set on the [Builder].
 */
class Job private constructor(builder: Builder) {
    /**
     * Scheduling kind values for [Job.kind].
     *
     * @see [Builder.kind]
     */
    object Mode {
        const val LEVEL_1 = 1

        const val LEVEL_2 = 2

        const val LEVEL_3 = 3

        const val LEVEL_4 = 4

        const val LEVEL_5 = 5

        private val LEVELS = intArrayOf(LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5)

        /** Returns a copy of all kind values. */
        @JvmStatic
        fun values(): IntArray {
            // A copy is returned so callers cannot alter LEVELS through the result.
            return LEVELS.clone()
        }
    }

    /**
     * Execution priority. Controls which thread executes the job.
     */
    enum class Priority {
        LIGHT,
        MEDIUM,
        HEAVY,
        /** Busy logic thread work. */
        LOGIC,
        /** UI thread work. */
        MAIN
    }

    /** Backing value of [state]; starts at 1. */
    private var currentState = 1

    /**
     * The current lifecycle state of this job.
     *
     * The state only ever increases; see [transitionTo].
     */
    fun getState(): Int =
        synchronized(this) {
            // Read under the same lock that transitionTo writes with, so a reader sees the latest
            // advance committed under that lock.
            currentState
        }
    
    /**
     * Attempts to advance the job to [newState].
     *
     * @return true if the state was actually advanced (newState > current state),
     *   false if the new state is not an advancement.
     *
     * If the job has a [pipeline]:
     * - When transitioning to state 2, its state-change callback is wrapped so that the job's
     *   [serial] is passed to [Busy] first, and the pipeline is tracked by [LifecycleTracker].
     * - When transitioning to state 7, the pipeline is untracked.
     *
     * If [newState] equals the current state afterwards, the [onStateChange] callback
     * is invoked.
     */
    fun transitionTo(newState: Int): Boolean {
        synchronized(this) {
            // States must strictly increase. A repeated or lower state is rejected, so each
            // state's side effects below run at most once per job.
            if (newState <= currentState) return false
            currentState = newState
        }
        pipeline?.let { flag ->
            if (newState == 2) {
                // The previous callback is kept and chained after Busy.dispatchById(serial), so earlier
                // listeners still fire. State 2 is entered at most once, so the wrap is applied
                // once per job.
                val old = flag.onStateChanged
                flag.onStateChanged = { c, n, o ->
                    Busy.dispatchById(serial)
                    old?.invoke(c, n, o)
                }
                LifecycleTracker.track(flag)
            } else if (newState == 7) {
                // State 7 does not have to follow state 2. A jump from 1 straight to 7 untracks a
                // pipeline that was never tracked.
                LifecycleTracker.untrack(flag)
            }
        }
        // currentState is read again outside the lock. If another thread advanced past newState
        // meanwhile, the callback is skipped and false is returned, even though this call did
        // advance the state.
        if (newState == currentState) {
            onStateChange?.invoke(newState)
            return true
        }
        return false
    }

    /** Group ID of the job. */
    val group: Int = builder.group

    /** The work to execute. Mutually exclusive with [action]. */
    var runnable: Runnable? = builder.runnable

    /**
     * An alternative work type that extends [BusyTask]. Mutually exclusive with [runnable].
     */
    val action: BusyTask<*, *, *>? = builder.action

    @Suppress("unused")
    private val callables: Collection<Callable<*>>? = builder.callables

    /** Scheduling delay in milliseconds. */
    val delayMillis: Long = builder.delayMillis

    val exclusive: Boolean = builder.exclusive

    val cancelable: Boolean = builder.cancelable

    val urgent: Boolean = builder.urgent

    /** Target execution thread. */
    val priority: Priority = builder.priority

    /* Tracks whether [priority] still has its default value. */
    val defaultPriority: Boolean = builder.defaultPriority

    /** Retry count. 0 disables retries. */
    val retries: Int = builder.retries

    /** Scheduling kind. See [Mode] constants. */
    val kind: Int = builder.kind

    val maxCount: Int = builder.maxCount

    /** Optional flag pipeline for lifecycle tracking via [LifecycleTracker]. */
    val pipeline: FlagTracker? = builder.pipeline

    /** Identifier used with [exclusive] and [cancelable]. */
    val tag: String? = builder.tag

    /** Callback invoked when the job transitions to a new state. */
    val onStateChange: ((state: Int) -> Unit)? = builder.onStateChange

    /** Identifier of the job, taken from a global counter when the builder leaves it at 0. */
    var serial: Int

    init {
        serial = builder.serial
        // A builder serial of 0 means none was set. Any other value, including a negative one, is
        // kept as given.
        if (serial == 0) {
            serial = globalSerial.incrementAndGet()
        }
        // The counter wraps past Int.MAX_VALUE and can reach 0. A second increment keeps 0 from
        // ever being assigned as a serial.
        if (serial == 0) {
            serial = globalSerial.incrementAndGet()
        }
    }

    /** Whether this job has retries configured. */
    fun hasRetries(): Boolean =
        retries != 0

    /** Creates a new [Builder] pre-populated with this job's current configuration. Use for cloning. */
    fun toBuilder(): Builder {
        // The clone gets a new serial on build and carries no work, so a runnable or action must
        // be set again.
        return Builder(this)
    }

    /**
     * Fluent builder for constructing a [Job].
     */
    class Builder() {
        /**
         * 0 is the unset marker, and Job's init then draws from the global counter.
         */
        var serial: Int = 0

        var runnable: Runnable? = null
            private set

        var action: BusyTask<*, *, *>? = null
            private set

        var callables: Collection<Callable<*>>? = null
            private set

        /** @see Job.delayMillis */
        var delayMillis: Long = 0L

        /** @see Job.exclusive */
        var exclusive: Boolean = false
            private set

        /** @see Job.cancelable */
        var cancelable: Boolean = false
            private set

        /** @see Job.urgent */
        var urgent: Boolean = false
            private set

        /** @see Job.priority */
        var priority: Priority = Priority.LIGHT

        /**
         * Cleared only by priority(). Assigning the priority property directly leaves this true.
         */
        var defaultPriority: Boolean = true

        /** @see Job.retries */
        var retries: Int = 0

        /** @see Job.kind */
        var kind: Int = Mode.LEVEL_1

        /** @see Job.maxCount */
        var maxCount: Int = Int.MAX_VALUE

        /** @see Job.group */
        var group: Int = 0
            private set

        /** @see Job.pipeline */
        var pipeline: FlagTracker? = null

        /** @see Job.tag */
        var tag: String? = null

        /** Sets the lifecycle pipeline. */
        fun pipeline(pipeline: FlagTracker?): Builder {
            this.pipeline = pipeline
            return this
        }

        /** @see Job.onStateChange */
        var onStateChange: ((Int) -> Unit)? = null

        /**
         * Clones the configuration from [job]. The [pipeline] is copied via [FlagTracker.copy] if present.
         * Work-related fields ([runnable], [action], [callables]) and the serial are NOT cloned.
         */
        constructor(job: Job) : this() {
            this.group = job.group
            this.delayMillis = job.delayMillis
            this.exclusive = job.exclusive
            this.cancelable = job.cancelable
            this.urgent = job.urgent
            this.priority = job.priority
            this.defaultPriority = job.defaultPriority
            this.retries = job.retries
            this.kind = job.kind
            this.maxCount = job.maxCount
            this.tag = job.tag
            // The same callback reference is shared with the source job.
            this.onStateChange = job.onStateChange
            // Unlike onStateChange, the pipeline is not assigned by reference. The clone receives
            // whatever copy() returns.
            job.pipeline?.let { flag ->
                this.pipeline = flag.copy()
            }
        }

        /** Sets a Runnable work body inline. Clears [action] and [callables]. */
        fun block(block: () -> Unit): Builder {
            // Wrapping as a Runnable routes through runnable(), so action and callables are
            // cleared here too.
            return runnable({ block() })
        }

        /** Sets a [Runnable] as the work. Clears [action] and [callables]. */
        fun runnable(runnable: Runnable): Builder {
            this.runnable = runnable
            this.action = null
            this.callables = null
            return this
        }

        /** Sets a [BusyTask] as the work. Clears [runnable] and [callables]. */
        fun action(busyTask: BusyTask<*, *, *>): Builder {
            this.action = busyTask
            this.runnable = null
            this.callables = null
            return this
        }

        /** Sets execution priority. */
        fun priority(p: Priority): Builder {
            this.defaultPriority = false
            this.priority = p
            return this
        }

        /** Sets a scheduling delay. A zero [time] leaves the current delay unchanged. */
        fun delay(time: Long, unit: TimeUnit): Builder {
            // Negative times are rejected. Zero means "keep the current delay", so a 500 ms delay
            // survives delay(0, SECONDS).
            if (time < 0L) {
                throw IllegalArgumentException("time < 0: $time")
            }
            if (time > 0L) {
                // toMillis truncates and saturates at Long.MAX_VALUE. 1500 µs gives 1 ms, and 999
                // µs gives 0, which clears an earlier delay even though time > 0.
                this.delayMillis = unit.toMillis(time)
            }

            return this
        }
        
        /** Creates a [Job] from this builder's configuration. */
        fun build(): Job {
            return Job(this)
        }
    }

    companion object {
        /**
         * Shared by every Job in the process. incrementAndGet keeps serials distinct across
         * threads until the counter wraps.
         */
        private val globalSerial = AtomicInteger(0)

        private val pendingCounter = AtomicInteger(0)
    }
}
