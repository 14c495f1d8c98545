package sharex

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.internal.Util
import sharex.BoxRequest.LoadSource

/**
 * Runs built [BoxRequest]s: fetches with okhttp, keeps bodies in the disk cache and decoded
 * bitmaps in the memory cache of [cache], and hands the outcome to the request's call (or its
 * failure call) through [deliver]. The work runs as a [Job] at the request's own priority.
 */
object ImageEngine {
    /** True once the cache has been created. */
    @JvmStatic
    var isInit: Boolean = false

    /** Size used when a request asks for none: the screen size. */
    val defaultWidth: Int by lazy { Resources.getSystem().displayMetrics.widthPixels }
    val defaultHeight: Int by lazy { Resources.getSystem().displayMetrics.heightPixels }

    /** Created on first use, in the application's cache folder, with [CacheConfig]'s size. */
    val cache: ImageCache? by lazy {
        val config = CacheConfig(0)
        ImageCache(File(AppContextUtil.getApplication().cacheDir, "box" + config.cacheSubdir), config.diskCacheSize)
            .also { isInit = true }
    }

    fun requireCache(): ImageCache = cache!!

    private val client: OkHttpClient by lazy { OkHttpClient.Builder().cookieJar(MemoryCookieJar()).build() }

    /**
     * Keys of one image load: the raw body is kept on disk under [baseKey], the decoded bitmap in
     * memory under [memoryKey].
     */
    class CacheKey(val width: Int, val height: Int, val baseKey: String, val originalKey: String, val memoryKey: String)

    /** Outcome of a load: a [result] on success, otherwise a [message]. [flags] is kept as given. */
    class Response(val code: Int, val headers: Headers?, val message: String?, val flags: Int) {
        var loadedFrom: LoadSource? = null
        var result: ResultBase? = null
    }

    interface Listener {
        fun onResponse(request: BoxRequest, response: Response)
    }

    class DefaultListener : Listener {
        override fun onResponse(request: BoxRequest, response: Response) {
            deliver(request, response)
        }
    }

    /** Hands a result to the request's call, or a failure to its failure call. */
    fun deliver(request: BoxRequest, response: Response) {
        val result = response.result
        if (result != null) {
            request.request?.executeSync(result)
        } else {
            request.failure?.deliver(FailedRequest.FailedResult(request.url, response.headers, response.loadedFrom, response.message))
        }
    }

    /** Applies the request's transform; null means the request is dropped. */
    private fun transformed(request: BoxRequest): BoxRequest? = request.transform.let { if (it == null) request else it(request) }

    /** Schedules the image load of [request]; returns the job's serial, or 0 when it was dropped. */
    fun enqueue(request: BoxRequest, job: CacheLoadJob): Int {
        val req = transformed(request) ?: return 0
        return Busy.schedule(req.job.toBuilder().block { deliver(req, job.run(req as ImageBoxRequest)) }.build())
    }

    private fun execute(req: BoxRequest): okhttp3.Response {
        val builder = client.newBuilder()
        if (req.connectTimeout > 0) builder.connectTimeout(req.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
        if (req.readTimeout > 0) builder.readTimeout(req.readTimeout.toLong(), TimeUnit.MILLISECONDS)
        if (req.writeTimeout > 0) builder.writeTimeout(req.writeTimeout.toLong(), TimeUnit.MILLISECONDS)
        req.proxy?.let { builder.proxy(it) }
        req.sslSocketFactory?.let { factory -> req.trustManager?.let { builder.sslSocketFactory(factory, it) } }
        req.hostnameVerifier?.let { builder.hostnameVerifier(it) }
        val call = okhttp3.Request.Builder().url(req.url).headers(req.headers).method(req.method.methodName, req.body).build()
        return builder.build().newCall(call).execute()
    }

    /** Loads one image: from the disk cache or the network, decoded to the size of [key]. */
    class CacheLoadJob(private val key: CacheKey) {
        fun run(req: ImageBoxRequest): Response {
            try {
                val cache = requireCache()
                var headers: Headers? = null
                var contentType: String? = null
                var from: LoadSource = LoadSource.Disk
                var bytes: ByteArray? = if (req.useCache) cache.openStream(key.baseKey, -1)?.use { it.readBytes() } else null
                if (bytes == null) {
                    from = LoadSource.Network
                    execute(req).use { rsp ->
                        val body = rsp.body()!!
                        if (!rsp.isSuccessful) return Response(rsp.code(), rsp.headers(), rsp.message(), 0)
                        headers = rsp.headers()
                        contentType = body.contentType()?.let { it.type() + "/" + it.subtype() }
                        bytes = CachedResponseBody(body, if (req.cacheable) cache.openEditor(key.baseKey, -1) else null).bytes()
                    }
                }
                val data = bytes!!
                val opts = BitmapFactory.Options()
                LoaderUtils.readImageBounds(bytes = data, options = opts)
                var bmp: Bitmap? = if (LoaderUtils.isGifMimeType(opts.outMimeType) || LoaderUtils.isWebpMimeType(opts.outMimeType)) {
                    LoaderUtils.decodeAnimated(ByteArrayInputStream(data), key.width, key.height, req)
                } else {
                    val exif = LoaderUtils.readExif(ByteArrayInputStream(data))?.let { LoaderUtils.getExifInfo(it) }
                    val size = LoaderUtils.computeTargetSizeWithExif(opts, exif, key.width, key.height, req)
                    LoaderUtils.decodeImage(bytes = data, targetSize = size, requestMaker = req, options = opts,
                        contentType = contentType, exifInfo = exif)
                }
                (req.request as? ImageRequest)?.decoder?.let { bmp = it(req.url, bmp) }
                val bitmap = bmp ?: return Response(0, headers, "decode failed", 0).also { it.loadedFrom = from }
                if (!req.skipMemory) cache.putEntry(key.memoryKey, 0, CachedImage.of(bitmap))
                return Response(200, headers, null, 0).also {
                    it.loadedFrom = from
                    it.result = ImageRequest.ImageResult(req.url, headers, from, bitmap, null, null)
                }
            } catch (e: Exception) {
                return Response(0, null, e.toString(), 0)
            }
        }
    }

    /**
     * Schedules the stream load of an [ImageOptions] request (from the disk cache when useCache is
     * set, else the network). The stream is valid only while [listener] runs; it is closed after.
     */
    @JvmStatic
    fun enqueueRequest(request: BoxRequest, listener: Listener): Int {
        val req = transformed(request) ?: return 0
        return Busy.schedule(req.job.toBuilder().block {
            var rsp: okhttp3.Response? = null
            var stream: InputStream? = null
            val response = try {
                if (req !is ImageOptions) {
                    Response(0, null, "unsupported request " + req.javaClass.name, 0)
                } else {
                    stream = if (req.useCache) requireCache().openStream(req.url, -1) else null
                    var from: LoadSource = LoadSource.Disk
                    if (stream == null) {
                        from = LoadSource.Network
                        rsp = execute(req)
                        val body = rsp.body()!!
                        if (rsp.isSuccessful) {
                            stream = (if (req.useCache) CachedResponseBody(body, requireCache().openEditor(req.url, -1)) else body).byteStream()
                        }
                    }
                    if (stream == null) {
                        Response(rsp!!.code(), rsp!!.headers(), rsp!!.message(), 0).also { it.loadedFrom = from }
                    } else {
                        Response(rsp?.code() ?: 200, rsp?.headers(), null, 0).also {
                            it.loadedFrom = from
                            it.result = StreamCall.Result(req.url, rsp?.headers(), from, stream)
                        }
                    }
                }
            } catch (e: Exception) {
                Response(0, null, e.toString(), 0)
            }
            try {
                listener.onResponse(req, response)
            } finally {
                Util.closeQuietly(stream)
                Util.closeQuietly(rsp)
            }
        }.build())
    }
}
