package sharex

class NetworkCall : Request() {
    private lateinit var callback: (Result) -> Unit

    /**
     * Ignored unless exactly one argument is passed and it is a Result.
     */
    override fun dispatch(vararg args: Any?) {
        args.singleOrNull()?.let {
            (it as? Result)?.run(callback)
        }
    }

    data class Result(
        val url: String?,
        override val headers: Headers?,
        override val from: BoxRequest.Event?,
        val response: Response?
    ) : ResultBase()
}
