/*
 * Delivers an input stream result to a callback when execute receives exactly one non-null Result.
 */
package sharex

import java.io.InputStream
import okhttp3.Headers

class StreamCall private constructor(private val block: (Result) -> Unit) : Request() {
    override fun execute(vararg args: Any?) {
        args.singleOrNull()?.let {
            (it as? Result)?.run(block)
        }
    }

    /**
     * Adapts a legacy callback that takes a url and a stream, dropping the headers and the load
     * source.
     */
    @Suppress("unused")
    @Deprecated("Deprecated", ReplaceWith("StreamCall(val block: (result: Result) -> Unit)", "com.sysatro.call.StreamCall.Result"))
    constructor(oldBlock: (String?, InputStream?) -> Unit) : this(
        { oldBlock(it.url, it.stream) }
    )
    data class Result(
        val url: String?,
        override val headers: Headers?,
        override val from: BoxRequest.LoadSource?,
        val stream: InputStream?
    ) : ResultBase()
}
