/*
 * Holds one cached image, either as a decoded Bitmap or as raw bytes, with an optional tag byte
 * array, and reports how much memory it takes. Each factory function sets exactly one of bitmap
 * and bytes, and the init block rejects an image with neither. getSize adds up the parts once and
 * keeps the total.
 */
package sharex

import android.graphics.Bitmap

class CachedImage private constructor(
    val bitmap: Bitmap?,
    val bytes: ByteArray?,
    val tag: ByteArray?
) {

    companion object Factory {
        fun of(bitmap: Bitmap): CachedImage {
            return CachedImage(bitmap, null, null)
        }

        fun of(bitmap: Bitmap, exifInfo: ByteArray): CachedImage {
            return CachedImage(bitmap, null, exifInfo)
        }

        fun of(bytes: ByteArray): CachedImage {
            return CachedImage(null, bytes, null)
        }

        fun of(bytes: ByteArray, exifInfo: ByteArray): CachedImage {
            return CachedImage(null, bytes, exifInfo)
        }
    }

    init {
        if (bitmap == null && bytes == null) {
            throw NullPointerException("bitmap == null && bytes == null")
        }
    }

    /**
     * Zero means the total has not been computed yet, so an image whose parts add up to zero bytes
     * is summed again on every call.
     */
    private var cachedSize: Int = 0

    fun isBitmapRecycled(): Boolean {
        return bitmap?.isRecycled?:false
    }

    @Synchronized
    fun getSize(): Int {
        if (cachedSize == 0) {
            if (bitmap != null) {
                cachedSize += bitmap.byteCount
            }
            if (bytes != null) {
                cachedSize += bytes.size
            }
            if (tag != null) {
                cachedSize += tag.size
            }
        }
        return cachedSize
    }


}
