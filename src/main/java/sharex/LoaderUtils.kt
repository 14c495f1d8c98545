/*
 * Image-loading helpers for finding an image's format, reading its EXIF orientation, choosing the
 * output size and decoding or resizing bitmaps. A decode usually goes in three steps that share
 * one BitmapFactory.Options. readImageBounds fills in the size and MIME type.
 * computeTargetSizeWithExif sets inSampleSize and returns the target size. decodeImage then
 * scales, crops, mirrors and rotates the image in a single createBitmap call. Animated sources use
 * decodeAnimated, which renders one frame and then resizes it.
 */
package sharex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.webkit.MimeTypeMap
import com.sysatro.frame.FrameSequence
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import okio.ByteString

internal object LoaderUtils {

    /**
     * Built on first use from the system http.agent property, or from a fixed fallback when that
     * property is unset, and passed through escapeUnicode.
     */
    val userAgent by lazy {
        escapeUnicode(System.getProperty("http.agent") ?: "sysatro")
    }

    /**
     * Returns image/gif or image/webp by checking the magic bytes at the start of the buffer, or
     * null for any other header or a null buffer.
     */
    private fun sniffMimeType(buffer: ByteArray?) = when {
        isGif(buffer) -> "image/gif"
        isWebp(buffer) -> "image/webp"
        else -> null
    }

    fun detectMimeType(inputStream: InputStream?): String? {
        inputStream ?: return null
        // Thirty bytes is enough for the fourteen bytes the WebP check needs. The read moves the
        // stream forward by however many bytes it consumed.
        val buffer = ByteArray(30)
        inputStream.read(buffer)
        return sniffMimeType(buffer)
    }

    fun computeTargetSize(options: BitmapFactory.Options,
                          reqWidth: Int, reqHeight: Int, requestMaker: BoxRequest): IntArray {
        return computeTargetSizeWithExif(options, null, reqWidth, reqHeight, requestMaker)
    }

    /**
     * Works from the bounds already stored in options by a bounds-only decode. It clears
     * inJustDecodeBounds so the same options can decode the pixels next.
     */
    fun computeTargetSizeWithExif(options: BitmapFactory.Options, exifInfo: ExifInfo?,
                                  reqWidth: Int, reqHeight: Int, requestMaker: BoxRequest): IntArray {
        // A rotation of 90 or 270 swaps width and height. Sizes are therefore worked out in the
        // displayed orientation and swapped back on return.
        val rotated = exifInfo != null && (exifInfo.rotation % 180 != 0)
        val width = if (rotated) options.outHeight else options.outWidth
        val height = if (rotated) options.outWidth else options.outHeight
        options.inJustDecodeBounds = false
        // With center crop, a positive requested edge is used as given. Otherwise fitSize keeps
        // the source aspect ratio.
        val targetW = if (requestMaker.getCenterCrop() && reqWidth > 0) reqWidth else {
            fitSize(reqWidth, reqHeight, width, height)
        }
        val targetH = if (requestMaker.getCenterCrop() && reqHeight > 0) reqHeight else {
            fitSize(reqHeight, reqWidth, height, width)
        }
        // The sample size is the largest power of two that does not exceed the smaller
        // source-to-target ratio. For example, 4000x3000 to 1000x750 gives a ratio of 4, so the
        // sample size is 4. A ratio of 3.9 gives 2.
        val sizeMulti = min(width.toDouble() / targetW, height.toDouble() / targetH)
        var sampleSize = 1F
        while (sampleSize * 2 <= sizeMulti) {
            sampleSize *= 2
        }
        options.inSampleSize = sampleSize.toInt()
        // The size is swapped back into the undecoded orientation, which is the orientation
        // decodeImage measures against before its matrix rotates the image.
        return if (rotated) {
            intArrayOf(targetH, targetW)
        } else{
            intArrayOf(targetW, targetH)
        }
    }

    fun escapeUnicode(input: String): String {
        val b = StringBuilder()
        for (c in input) {
            if (c <= '\u001F' && c != '\t' || c >= '\u007F') {
                b.append(String.format("\\u%04x", c.toInt()))
            } else {
                b.append(c)
            }
        }
        return b.toString()
    }

    /**
     * Returns the edge for a source of edge by otherEdge. Both requests zero keeps the source
     * size, and reqOtherEdge zero returns reqEdge as given. When both are set, the result fits
     * inside both requests: 4000x3000 into 1000x1000 gives width 1000, and with the arguments
     * swapped, height 750.
     */
    private fun fitSize(reqEdge: Int,reqOtherEdge: Int,edge: Int,otherEdge: Int): Int {
        return when{
            reqEdge == 0 && reqOtherEdge == 0 -> {
                edge
            }
            reqEdge == 0 -> { //根据另一边直接换算
                (edge * (reqOtherEdge.toDouble() / otherEdge)).toInt()
            }
            reqOtherEdge == 0 -> {
                reqEdge
            }
            else -> {
                // The source ratio decides which request limits the size first. For example, a
                // 3000x4000 source into 1000x1000 gives a width ratio of 1.333. Since 1000 times
                // 1.333 is more than 1000, the width becomes 1000 divided by 1.333, which is 750.
                val ratio = otherEdge.toDouble() / edge
                if ((reqEdge * ratio) > reqOtherEdge) {
                    (reqOtherEdge.toDouble() / ratio).toInt()
                } else {
                    reqEdge
                }
            }
        }
    }

    /**
     * Resizes a bitmap that is already decoded, using the same target rules as
     * computeTargetSizeWithExif. Returns the input itself when no new bitmap is made.
     */
    fun resizeBitmap(bitmap: Bitmap, reqWidth: Int, reqHeight: Int, requestMaker: BoxRequest): Bitmap {
        val targetW = if (requestMaker.getCenterCrop() && reqWidth > 0) reqWidth else {
            fitSize(reqWidth, reqHeight, bitmap.width, bitmap.height)
        }
        val targetH = if (requestMaker.getCenterCrop() && reqHeight > 0) reqHeight else {
            fitSize(reqHeight, reqWidth, bitmap.height, bitmap.width)
        }
        val newBitmap = if (requestMaker.getCenterCrop()) {
            val matrix = Matrix()
            var deltaX = 0f
            var deltaY = 0f
            val cWidth = bitmap.width
            val cHeight = bitmap.height
            val viewW = targetW
            val viewH = targetH
            // Center crop scales by the larger of the two ratios so the target is fully covered,
            // then trims the overflow equally from both sides. The matrix never scales above 1.
            // For example, 400x300 to 100x100 gives a scale of 1/3, deltaX 100 and deltaY 0, so a
            // 300x300 region starting at x 50 becomes 100x100.
            if (cWidth != viewW || cHeight != viewH) {
                val sx = viewW / cWidth.toFloat()
                val sy = viewH / cHeight.toFloat()
                val scale: Float = max(sx, sy)
                matrix.setScale(minOf(1F,scale), minOf(1F,scale))
                deltaX = cWidth - viewW / scale
                deltaY = cHeight - viewH / scale
            }
            Bitmap.createBitmap(bitmap, (deltaX / 2.0f).toInt(), (deltaY / 2.0f).toInt(),
                (bitmap.width - deltaX).roundToInt(), (bitmap.height - deltaY).roundToInt(), matrix, true)
        } else {
            // Without center crop the bitmap is only ever shrunk. A bitmap that fits the target on
            // both edges gives null here, and the original is returned.
            if (bitmap.width > targetW || bitmap.height > targetH) {
                Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
            } else {
                null
            }
        }
        return newBitmap ?: bitmap
    }

    /**
     * Allocates an ARGB_8888 bitmap the size of the sequence, hands it to
     * FrameBitmaps.setFrameBitmap, and returns that same bitmap.
     */
    fun renderFrame(sequence: FrameSequence): Bitmap {
        val bitmap = Bitmap.createBitmap(sequence.width, sequence.height,
            Bitmap.Config.ARGB_8888)
        FrameBitmaps.setFrameBitmap(sequence, bitmap)
        return bitmap
    }

    fun decodeAnimated(inputStream: InputStream, reqWidth: Int, reqHeight: Int,
                       requestMaker: BoxRequest): Bitmap {
        val sequence = FrameSequence.decodeStream(inputStream)
        var newBitmap = renderFrame(sequence)
        val oldBitmap = newBitmap
        newBitmap = resizeBitmap(newBitmap, reqWidth, reqHeight, requestMaker)
        // resizeBitmap may return its input, so the rendered frame is recycled only when a
        // different bitmap comes back.
        if (oldBitmap != newBitmap) {
            oldBitmap.recycle()
        }
        return newBitmap
    }

    /**
     * Decodes from the stream when one is given, otherwise from bytes, using options whose bounds
     * were read earlier. Config, scale, crop, mirror and rotation are all applied before
     * returning. Returns null when decoding fails, and throws when both sources are null.
     */
    fun decodeImage(inputStream: InputStream? = null,
                                 bytes: ByteArray? = null,
                                 targetSize: IntArray,
                                 requestMaker: BoxRequest,
                                 options: BitmapFactory.Options,
                                 contentType: String? = null,
                                 exifInfo: ExifInfo? = null): Bitmap? {
        if (inputStream == null && bytes == null) {
            throw IllegalArgumentException("inputStream and bytes can not empty at the same time")
        }
        val oldBitmap: Bitmap?
        val pixConfig: Bitmap.Config?
        run {
            var mimeType = options.outMimeType
            val inPreferredConfig = options.inPreferredConfig
            if (contentType != null) {
                var override: String? = contentType
                // contentType replaces the decoded MIME type only when the decoder reported
                // image/png and contentType names a different type. In every other case the
                // decoded type is kept.
                if (!(mimeType == "image/png" && override != "image/png")){
                    override = null
                }
                if (override != null) {
                    mimeType = override
                }
            }

            // A config from the request takes priority. Otherwise PNG decodes as ARGB_8888, JPEG
            // as RGB_565, and any other type keeps the config already in options.
            pixConfig = requestMaker.getPreferredConfig() ?:
            if ("image/png" == mimeType) {
                Bitmap.Config.ARGB_8888
            } else{
                if ("image/jpeg" == mimeType || "image/jpg" == mimeType){
                    Bitmap.Config.RGB_565
                } else
                    inPreferredConfig
            }
        }
        options.inPreferredConfig = pixConfig
        options.inJustDecodeBounds = false
        oldBitmap = when {
            inputStream != null -> {
                BitmapFactory.decodeStream(inputStream, null, options)
            }
            bytes != null -> {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }
            else -> {
                null
            }
        }

        oldBitmap ?: return null

        val matrix = Matrix()
        val cw = oldBitmap.width
        val ch = oldBitmap.height
        var deltaX = 0f
        var deltaY = 0f

        val dw = targetSize[0]
        val dh = targetSize[1]
        // targetSize is in the decoded bitmap's orientation. Center crop trims the image the same
        // way resizeBitmap does. Without crop, each axis scales on its own, so the aspect ratio
        // can change. For example, 2000x1500 to 1000x1000 scales by 0.5 and 0.667. Neither axis is
        // ever scaled above 1.
        if (cw != dw || ch != dh) {
            val sx = dw / cw.toFloat()
            val sy = dh / ch.toFloat()
            val scale: Float
            if (requestMaker.getCenterCrop()) {
                scale = max(sx, sy)
                deltaX = cw - dw / scale
                deltaY = ch - dh / scale
                matrix.setScale(minOf(1F,scale), minOf(1F,scale))
            } else {
                matrix.setScale(minOf(1F,sx), minOf(1F, sy))
            }
        }
        // The mirror and rotation are post-concatenated, so they apply after the scale.
        if (exifInfo != null) {
            if (exifInfo.flipHorizontal) {
                matrix.postScale(-1F, 1F)
            }
            if (exifInfo.rotation != 0) {
                matrix.postRotate(exifInfo.rotation.toFloat())
            }
        }

        run {
            val newBitmap = Bitmap.createBitmap(oldBitmap, (deltaX / 2.0f).toInt(), (deltaY / 2.0f).toInt(),
                (cw - deltaX).roundToInt(), (ch - deltaY).roundToInt(), matrix, true)
            // createBitmap can return the source itself when nothing changes, so the decoded
            // bitmap is recycled only when a new one was made.
            if (oldBitmap != newBitmap) {
                oldBitmap.recycle()
            }
            return newBitmap
        }
    }

    private fun isGif(bytes: ByteArray?): Boolean {
        return bytes != null && bytes.size >= 3 && bytes[0] == 'G'.toByte() && bytes[1] == 'I'.toByte() && bytes[2] == 'F'.toByte()
    }

    /**
     * Needs at least 14 bytes. It compares the first three bytes with RIF and offsets 8 to 13 with
     * WEBPVP.
     */
    private fun isWebp(bytes: ByteArray?): Boolean {
        return bytes != null && bytes.size >= 14 && bytes[0] == 'R'.toByte() &&
                bytes[1] == 'I'.toByte() && bytes[2] == 'F'.toByte() &&
                bytes[2] == 'F'.toByte() && bytes[8] == 'W'.toByte() &&
                bytes[9] == 'E'.toByte() && bytes[10] == 'B'.toByte() &&
                bytes[11] == 'P'.toByte() && bytes[12] == 'V'.toByte() &&
                bytes[13] == 'P'.toByte()
    }

    fun isGifMimeType(mimeType: String?): Boolean {
        return "image/gif" == mimeType
    }

    fun isWebpMimeType(mimeType: String?): Boolean {
        return "image/webp" == mimeType
    }

    /**
     * Returns the first number of an HTTP Range header, so bytes=500-999 gives 500. A header that
     * is null, empty, does not start with bytes=, or has a non-numeric start gives 0. For example,
     * bytes=-500 gives 0.
     */
    fun parseRangeStart(range: String?): Long {
        if (range.isNullOrEmpty() || !range.startsWith("bytes=")) return 0

        val splitStr = range.substring(6).split("-")
        // Trailing empty parts are dropped, so bytes=500- keeps only 500. A bare bytes= leaves an
        // empty list and returns 0.
        val splitStrTrim = splitStr.take(splitStr.indexOfLast { it.isNotEmpty() } + 1)

        if (splitStrTrim.isNotEmpty()) {
            return try {
                splitStrTrim[0].toLong()
            } catch (e: Exception) {
                0
            }
        }
        return 0
    }

    private val unicodeEscapePattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))")

    /**
     * Closes the receiver if it is not null and swallows any Throwable that close throws,
     * including Errors.
     */
    fun Closeable?.closeQuietly() {
        if (this != null) {
            try {
                this.close()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the data's UTF-8 bytes. MD5 and UTF-8 are
     * required on Java platforms, so a failure of either is turned into an AssertionError.
     */
    fun md5Hex(data: String): String {
        try {
            val digest =
                MessageDigest.getInstance("MD5").digest(
                    data.toByteArray(Charset.forName("UTF-8")))
            return ByteString.of(*digest).hex()
        } catch (error: NoSuchAlgorithmException) {
            throw AssertionError(error)
        } catch (error: UnsupportedEncodingException) {
            throw AssertionError(error)
        }
    }

    fun openExif(path: String): ExifInterface? {
        return try {
            @Suppress("DEPRECATION")
            ExifInterface(path)
        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * The stream constructor of ExifInterface exists only from API 24 (N). Older versions, and any
     * failure, give null.
     */
    fun readExif(input: InputStream): ExifInterface? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ExifInterface(input)
            } catch (ignored: Throwable) {
                null
            }
        } else {
            null
        }
    }

    /**
     * Runs a bounds-only decode that fills outWidth, outHeight and outMimeType, then resets
     * inJustDecodeBounds. For bytes, a missing MIME type is filled in from the GIF or WebP magic
     * bytes. The stream path has no such fallback, and reading moves the stream forward.
     */
    fun readImageBounds(inputStream: InputStream? = null,
                        bytes: ByteArray? = null,
                        options: BitmapFactory.Options) {
        if (inputStream == null && bytes == null) {
            throw IllegalArgumentException("inputStream and bytes can not empty at the same time")
        }
        options.inJustDecodeBounds = true
        if (inputStream != null) {
            BitmapFactory.decodeStream(inputStream, null, options)
        } else if (bytes != null) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            val optionsType = options.outMimeType
            if (optionsType.isNullOrEmpty()) {
                val decodedType = sniffMimeType(bytes)
                if (!decodedType.isNullOrEmpty()) {
                    options.outMimeType = decodedType
                }
            }
        } else throw NullPointerException()
        options.inJustDecodeBounds = false
    }

    /**
     * Maps the EXIF orientation tag to a rotation and a mirror flag. A missing tag or any unlisted
     * value gives rotation 0 with no flip. Each flip is expressed as a horizontal mirror followed
     * by a rotation, which is the order decodeImage applies them. For example, TRANSVERSE becomes
     * a mirror and then a 90 degree rotation.
     */
    fun getExifInfo(exif: ExifInterface): ExifInfo {
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)
        var rotation = 0
        var flip = false

        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                rotation = 0
                flip = true
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                rotation = 180
                flip = true // rotate 180 and flip horizontal
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                rotation = 270
                flip = true // rotate 270 and flip horizontal
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotation = 90
                flip = false
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotation = 180
                flip = false
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotation = 270
                flip = false
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                rotation = 90
                flip = true
            }
        }
        return ExifInfo(rotation, flip)
    }

    fun mimeTypeFromPath(path: String?): String {
        var mimeType: String? = null
        val extension: String? = if (!path.isNullOrEmpty() && !path.endsWith(".")) {
            val index = path.lastIndexOf(".")
            if (index != -1) {
                path.substring(index + 1).lowercase(Locale.US)
            } else {
                null
            }
        } else {
            null
        }
        if (extension == null) {
            return "file/*"
        }
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (type == null) {
            if (extension.lowercase() == "webp") {
                mimeType = "image/webp"
            }
        } else {
            mimeType = type
        }
        return mimeType.takeUnless { it.isNullOrEmpty() } ?: "file/*"
    }

    fun getFileMimeType(file: File): String {
        return mimeTypeFromPath(if (file.exists() && !file.isDirectory) file.name else null)
    }

}
