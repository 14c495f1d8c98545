package sharex

import java.lang.reflect.Type
import okhttp3.Headers
import sharex.BoxRequest.LoadSource

/**
 * Request type for delivering deserialized JSON data.
 *
 * @see JsonRequest.JsonResult for the success result.
 */
class JsonRequest<T>(block: JsonResult<T>.() -> Unit) : Request() {
    /** The target Type for JSON deserialization. */
    @JvmField var responseType: Type? = null
    @JvmField var converter: Converter? = null

    /** Typed callback invoked with the JSON result. */
    private val callback: JsonResult<T>.() -> Unit = block

    override fun execute(vararg args: Any?) {
        if (args.size == 1) {
            // T is erased, so any JsonResult passes this cast. A json of the wrong type fails only
            // where the callback uses it as T.
            @Suppress("UNCHECKED_CAST")
            (args[0] as? JsonResult<T>)?.apply(callback)
        }
    }

    /**
     * Result of a successful JSON load.
     *
     * @property url The resource URL.
     * @property headers The [Headers] of the resource.
     * @property from The source of the data.
     * @property json The deserialized JSON object of type [T].
     */
    data class JsonResult<T>(
        private val url: String?,
        override val headers: Headers?,
        override val from: LoadSource?,
        private val json: T) : ResultBase() {
        /**
         * json is printed through its own toString.
         */
        override fun toString(): String {
            return "Result(url=" + url + ", headers=" + headers + ", from=" + from + ", json=" + json + ")"
        }
    }
}
