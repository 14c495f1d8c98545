/*
 * Wraps a network response body so that reading it can also fill a disk cache entry. The content
 * type and length come from the wrapped body.
 */
package sharex

import android.graphics.BitmapFactory
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.Okio

/**
 * 缓存响应体
 */
class CachedResponseBody(
    internal val responseBody: ResponseBody, // 响应体
    private val snapshot: DiskLruCache.Editor? // 缓存写入器
) : ResponseBody() {

    // 缓存数据源
    private var cachedSource: BufferedSource? = null

    /**
     * sourceMeta and options are carried alongside the body and are not read by any code in this
     * class.
     */
    internal var sourceMeta: ExifInfo? = null

    // 选项
    internal var options: BitmapFactory.Options? = null

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    /**
     * 返回数据源
     */
    override fun source(): BufferedSource {
        // With an editor, the upstream source is wrapped once in a buffered CacheWritingSource and
        // that same instance is returned on later calls, so the body is consumed once and cached
        // while it is read. Without an editor, the wrapped body's own source is returned directly.
        if (snapshot != null) {
            if (cachedSource == null) {
                val responseBodySource = responseBody.source()
                cachedSource = Okio.buffer(CacheWritingSource(responseBodySource, snapshot))
            }
            if (cachedSource != null) {
                return cachedSource!!
            } else {
                throw NullPointerException()
            }

        } else {
            return responseBody.source()
        }
    }
}
