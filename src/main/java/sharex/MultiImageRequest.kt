/*
 * Holds a callback that runs with a MultiImageResult as its receiver when the request executes,
 * plus a decoder field that nothing here reads. The result is a mutable holder of one url,
 * headers, source, a url list and a bitmap list, with equality and hashing based on the values of
 * those five fields.
 */
package sharex

import android.graphics.Bitmap
import okhttp3.Headers
import sharex.BoxRequest.LoadSource

class MultiImageRequest(block: MultiImageResult.() -> Unit) : Request() {

    /** Optional bitmap decoder. */
    var decoder: ((url: String, bmp: Bitmap?) -> Bitmap?)? = null

    /** Typed callback invoked when the images are loaded. */
    private val mCallback : MultiImageResult.() -> Unit = block

    override fun execute(vararg args: Any?) {
        // Any other argument count or argument type is ignored, and the callback does not run.
        if (args.size == 1) {
            (args[0] as? MultiImageResult)?.apply(mCallback)
        }
    }

    class MultiImageResult: ResultBase() {
        var url: String? = null
        override var headers: Headers? = null
        override var from: LoadSource? = null
        var urls: List<String>? = null
        var bitmaps: List<Bitmap>? = null

        override fun equals(other: Any?): Boolean {
            if (this !== other) {
                if (other is MultiImageResult) {
                    if (url == other.url && headers == other.headers && from == other.from &&
                        urls == other.urls && bitmaps == other.bitmaps) {
                        return true
                    }
                }
                return false
            }
            return true
        }

        /**
         * A null field adds 0; for example, with only url set, the hash is url's hash times 31^4.
         * The fields are mutable, so changing one changes the hash.
         */
        override fun hashCode(): Int {
            var result = url?.hashCode() ?: 0
            result = result * 31 + (headers?.hashCode() ?: 0)
            result = result * 31 + (from?.hashCode() ?: 0)
            result = result * 31 + (urls?.hashCode() ?: 0)
            return result * 31 + (bitmaps?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return "Result(url=" + url + ", headers=" + headers + ", from=" + from + ", urls=" + urls +
                    ", bitmaps=" + bitmaps + ")"
        }
    }
}
