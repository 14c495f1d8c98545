/*
 * Reports progress as a percent and a count of bytes read; execute passes a lone Result to the
 * listener.
 */
package sharex

class ProgressCall(block: (Result) -> Unit) : Request() {
    private val listener: (Result) -> Unit = block

    /**
     * Goes through Request.executeSync rather than calling the listener directly.
     */
    private fun deliverResult(result: Result) {
        super.executeSync(result)
    }

    @Suppress("unused")
    @Deprecated("Deprecated", ReplaceWith("callResult(result: Result)", "com.sysatro.call.ProgressCall.Result"))
    fun reportProgress(percent: Int, bytesRead: Long) {
        deliverResult(Result(percent, bytesRead))
    }

    override fun execute(vararg args: Any?) {
        args.singleOrNull()?.let {
            (it as? Result)?.run(listener)
        }
    }

    data class Result(val percent: Int, val bytesRead: Long)
}
