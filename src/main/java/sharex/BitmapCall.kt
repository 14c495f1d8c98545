/*
 * Delivers a bitmap load result to a callback: execute forwards its argument only when it gets
 * exactly one non-null Result, and otherwise does nothing.
 */
package sharex

import okhttp3.Headers
import android.graphics.Bitmap

class BitmapCall(block: (Result) -> Unit) : Request() {
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var transformer: (String, HashMap<String, Bitmap>) -> HashMap<String, Bitmap>

    private val callback: (Result) -> Unit = block

    override fun execute(vararg args: Any?) {
        args.singleOrNull()?.let {
            (it as? Result)?.run(callback)
        }
    }

    data class Result(
        var url: String?,
        override var headers: Headers?,
        override var from: BoxRequest.LoadSource?,
        var bitmaps: List<Bitmap>?,
        var names: List<String>?
    ) : ResultBase()
}
