package sharex

import java.util.Arrays
import okhttp3.Headers
import sharex.BoxRequest.LoadSource

/**
 * Request type for delivering raw byte arrays.
 *
 * @see BytesRequest.BytesResult for the success result.
 */
class BytesRequest(block: BytesResult.() -> Unit) : Request() {
    /** Typed callback invoked when data is loaded. */
    private val callback: BytesResult.() -> Unit = block

    /**
     * Only a single BytesResult argument reaches the callback. Other counts or types are ignored.
     */
    override fun execute(vararg args: Any?) {
        if (args.size == 1) {
            (args[0] as? BytesResult)?.apply(callback)
        }
    }

    /**
     * Result of a successful byte data load.
     *
     * @property url The resource URL.
     * @property headers The [Headers] of the resource.
     * @property from The source of the data.
     * @property bytes The raw loaded data.
     */
    data class BytesResult(
        private val url: String?,
        override val headers: Headers?,
        override val from: LoadSource?,
        private val bytes: ByteArray?): ResultBase() {
        /**
         * Prints every byte, so large payloads give very long strings. Generated equality still
         * compares bytes by reference.
         */
        override fun toString(): String {
            return "Result(url=" + url + ", headers=" + headers + ", from=" + from +
                    ", bytes=" + Arrays.toString(bytes) + ")"
        }
    }
}
