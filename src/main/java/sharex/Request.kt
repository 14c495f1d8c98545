package sharex

import android.util.Log

/**
 * Base class for a request whose result is delivered to a callback.
 *
 * Subclasses implement [execute] to hand the result to their callback.
 * [executeSync] either runs [execute] directly or schedules it as a [Job].
 */
abstract class Request {
    /** When true, the work is always wrapped in a [Job]. */
    private var pausing = false

    /**
     * Created lazily by getBuilder. While null, executeSync always runs execute directly on the
     * calling thread.
     */
    @JvmField
    protected var builder: Job.Builder? = null

    /**
     * Delivers the result passed in [args] to the callback.
     *
     * @param args Input arguments for this request.
     */
    abstract fun execute(vararg args: Any?)

    /**
     * Sets [builder] to run [execute] with [args] and decides whether a [Job] is needed.
     *
     * No job is built when the pipeline is idle, the request is not pausing, no delay is set,
     * the caller is already on the target thread, and either no retries apply or the current
     * job of the [FlowData] in the first argument has matching retry settings.
     * Otherwise the built job is stored as the current job of that [FlowData].
     *
     * @param args The first argument may be a [FlowData].
     * @return The built [Job], or null if no job was built.
     */
    fun start(builder: Job.Builder?, vararg args: Any?): Job? {
        if (builder != null) {
            // The builder's work is replaced on every call, so a builder reused across calls holds
            // the last args.
            builder.block { execute(*args) }
            var schedule = true
            // Any other first argument, or none, leaves flowData null and skips the retry
            // comparison and bookkeeping.
            val flowData: FlowData? = if (args.isNotEmpty()) args[0] as? FlowData else null
            // With no pipeline the request counts as idle. A non-idle pipeline after refresh
            // forces a Job.
            val pipelineBusy: Boolean = builder.pipeline?.let { flag ->
                flag.refresh(false)
                flag.current != FlagTracker.State.Idle
            } ?: false
            if (!pipelineBusy && !pausing && builder.delayMillis <= 0L) {
                // True when the caller is off the target thread. LIGHT, MEDIUM and HEAVY work is
                // forced onto a Job when started from the main thread.
                val offTargetThread = when (builder.priority) {
                    Job.Priority.MAIN  -> !Busy.isMainThread
                    Job.Priority.LOGIC -> !Busy.isLogicThread
                    else               -> Busy.isMainThread
                }
                if (!offTargetThread) {
                    // Reaching here means the caller is on the target thread, so this is always
                    // false for MAIN and LOGIC. Only other priorities, off the main thread, can
                    // retry.
                    var retry = builder.retries != 0 &&
                            !(builder.priority == Job.Priority.MAIN && Busy.isMainThread) &&
                            !(builder.priority == Job.Priority.LOGIC && Busy.isLogicThread)
                    val previous = flowData?.job
                    if (previous != null && retry) {
                        // A retry is dropped when the previous job matches: same retries and kind,
                        // and maxCount no larger. For example, previous 3 retries/max 5 and
                        // builder 3/max 10 runs directly.
                        retry = !(builder.retries == previous.retries &&
                                previous.maxCount <= builder.maxCount &&
                                previous.kind == builder.kind)
                    }
                    if (!retry) {
                        schedule = false
                    }
                }
            }
            if (schedule) {
                val job = builder.build()
                if (flowData != null) {
                    // Stored so the next start on this FlowData compares against this job's retry
                    // settings.
                    flowData.job = job
                    if (ImageEngine.isInit) {
                        // Records where the request was started from.
                        val source = Log.getStackTraceString(Throwable())
                        @Suppress("UNCHECKED_CAST")
                        val list = flowData.getExtra(flowData.id) as ArrayList<String>?
                            ?: ArrayList<String>().let { created ->
                                val key = flowData.id
                                val map = flowData.extrasMap
                                // A list another thread put in meanwhile is kept and used.
                                synchronized(map) {
                                    map.getOrPut(key) { created } as ArrayList<String>
                                }
                            }
                        synchronized(list) { list.add(source) }
                    }
                }
                return job
            }
        }
        return null
    }

    /**
     * Starts the request and hands the resulting job to [Busy], or executes it directly
     * when no job is built. Only the first argument is passed on.
     *
     * @param args Arguments passed to [start]/[execute].
     * @return The value returned by [Busy.schedule], or 0 if executed directly.
     */
    fun executeSync(vararg args: Any?): Int {
        // copyOf(1) keeps only the first argument and pads with null when args is empty. execute
        // then sees one null, and the callback is not invoked.
        val job = start(builder, *args.copyOf(1))
        if (job != null) {
            return Busy.schedule(job)
        }
        execute(*args.copyOf(1))
        return 0
    }

    /** Returns true if no builder has been created yet. */
    fun hasNoBuilder(): Boolean {
        return builder === null
    }

    fun getBuilder(): Job.Builder {
        // Created on the first call and reused afterwards, so configuration accumulates on one
        // builder.
        return builder ?: Job.Builder().also { builder = it }
    }
}
