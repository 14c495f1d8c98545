package sharex

import okhttp3.Headers
import sharex.BoxRequest.LoadSource

/**
 * The primary constructor is private, so the deprecated two-argument form is the only way to
 * create one here.
 */
class FailedRequest private constructor(private val callback: FailedResult.() -> Unit) : Request() {
    @Deprecated(
        "Deprecated",
        ReplaceWith("FailedCall(val block: (result: Result) -> Unit)", "com.sysatro.call.FailedCall.Result")
    )
    /**
     * Adapts the old callback: only url and message are passed on, while headers and from are
     * dropped.
     */
    constructor(oldBlock: (String?, String?) -> Unit) : this(fun FailedResult.() {
        oldBlock(url, message)
    })

    /**
     * Delivers [result] to the callback.
     */
    fun deliver(result: FailedResult) {
        // Goes through executeSync, so with a builder set it may be scheduled as a Job. Without
        // one, the callback runs on the calling thread.
        executeSync(result)
    }

    override fun execute(vararg args: Any?) {
        if (args.size == 1) {
            (args[0] as? FailedResult)?.apply(callback)
        }
    }

    /**
     * Result of a failed operation.
     *
     * @property url The resource URL that failed to load.
     * @property headers The [Headers] associated with the failed request.
     * @property from The source of the request.
     * @property message Error or debug message.
     */
    data class FailedResult(
        val url: String?,
        override val headers: Headers?,
        override val from: LoadSource?,
        val message: String?) : ResultBase() {
        override fun toString(): String {
            return "Result(url=" + url + ", headers=" + headers + ", from=" + from + ", msg=" + message + ")"
        }
    }
}
