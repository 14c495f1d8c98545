/*
 * Hands a Result carrying the raw OkHttp response to the callback when execute receives exactly
 * one non-null Result; other arguments are ignored.
 */
package sharex

import okhttp3.Headers

class NetworkCall(block: (Result) -> Unit) : Request() {
    private val callback: (Result) -> Unit = block

    override fun execute(vararg args: Any?) {
        args.singleOrNull()?.let {
            (it as? Result)?.run(callback)
        }
    }

    data class Result(
        val url: String?,
        override val headers: Headers?,
        override val from: BoxRequest.LoadSource?,
        val response: okhttp3.Response?
    ) : ResultBase()
}
