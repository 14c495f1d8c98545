package sharex

import android.graphics.Bitmap
import java.util.Arrays
import okhttp3.Headers
import sharex.BoxRequest.LoadSource

//<editor-fold desc="ImageRequest types">
/**
 * Request type for delivering loaded images (bitmaps).
 *
 * @see ImageRequest.ImageResult for the success result.
 */
class ImageRequest(block: ImageResult.() -> Unit) : Request() {
    /** Optional bitmap decoder. */
    var decoder: ((url: String, bmp: Bitmap?) -> Bitmap?)? = null

    /** Typed callback invoked when the image is loaded. */
    private val mCallback : ImageResult.() -> Unit = block

    /**
     * Anything other than exactly one ImageResult argument is silently ignored. The callback runs
     * with that result as receiver.
     */
    override fun execute(vararg args: Any?) {
        if (args.size == 1) {
            (args[0] as? ImageResult)?.apply(mCallback)
        }
    }

    /**
     * Result of a successful image load.
     *
     * @property url The resource URL.
     * @property headers The [Headers] of the resource.
     * @property from The source of the data.
     * @property bitmap The decoded bitmap.
     * @property data The loaded byte data.
     * @property tags The tag bytes of the resource.
     */
    data class ImageResult(
        val url: String?,
        override val headers: Headers?,
        override val from: LoadSource?,
        val bitmap: Bitmap?,
        val data: ByteArray?,
        val tags: ByteArray?) : ResultBase() {
        /**
         * Arrays.toString prints array contents. The generated equals and hashCode still compare
         * data and tags by reference.
         */
        override fun toString(): String {
            return "Result(url=" + url + ", headers=" + headers + ", from=" + from + ", bitmap=" + bitmap +
                    ", data=" + Arrays.toString(data) + ", tags=" + Arrays.toString(tags) + ")"
        }
    }
}
//</editor-fold>
