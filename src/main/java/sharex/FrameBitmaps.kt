/*
 * Puts a decoded bitmap into a frame sequence's bitmap holder for Java callers.
 */
package sharex

import android.graphics.Bitmap
import com.sysatro.frame.FrameSequence

object FrameBitmaps {
    @JvmStatic
    fun setFrameBitmap(sequence: FrameSequence, bitmap: Bitmap) {
        sequence.getBitmapHolder().setBitmap(bitmap)
    }
}
