package sharex

import android.graphics.BitmapFactory

/**
 * 缓存响应体
 */
class CachedResponseBody(
    internal val responseBody: HttpBody, // 响应体
    private val snapshot: DiskCache.Editor? // 缓存写入器
) : HttpBody() {

    // 缓存数据源
    private var cachedSource: BufferedInput? = null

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
    override fun source(): BufferedInput {
        // Without an editor the body is read directly and nothing is cached.
        if (snapshot != null) {
            // The caching wrapper is created once, so repeated source() calls share one stream and
            // one cache write.
            if (cachedSource == null) {
                val responseBodySource = responseBody.source()
                // The body's source must be an InputSource, or the cast throws ClassCastException.
                cachedSource = IoStreams.bufferedSource(CacheWritingSource(responseBodySource as InputSource, snapshot))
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
