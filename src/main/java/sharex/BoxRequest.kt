/*
 * BoxRequest holds the settings for one load, copied from a Builder when the request is built. A
 * concrete Builder subclass fills its fields and supplies method(), getRequest() and build().
 * build() then reaches this constructor, which copies each value, builds the Job, and adds the new
 * request to its parent's children. Per-load flags such as retry counts, caching switches and
 * status codes stay mutable after construction. The nested sealed classes list HTTP methods, cache
 * strategies and load sources, and UriScheme sorts URI strings by their prefix.
 */
package sharex

import android.graphics.Bitmap
import java.io.File
import java.net.Proxy
import java.util.Locale
import java.util.regex.Pattern
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody

open class BoxRequest internal constructor(builder: BoxRequest.Builder) {
	val method: LoadMode
	val url: String
	val headers: Headers
	val retryOnConnectionFailure: Boolean
	val cacheStrategy: CacheStrategy
	val connectTimeout: Int
	val readTimeout: Int
	val writeTimeout: Int
	val proxy: Proxy?
	val sslSocketFactory: SSLSocketFactory?
	val trustManager: X509TrustManager?
	val hostnameVerifier: HostnameVerifier?
	val verifyHosts: Boolean
	val job: Job
	val body: RequestBody?
	var skipCache = false
	var ignoreErrors = false
	var bitmapConfig: Bitmap.Config? = null
	var useMemoryCache = false
	var extras: MutableMap<String, *>? = null
	val tags: RequestTags?
	val cacheControl: CacheControl
	val transform: ((BoxRequest) -> BoxRequest?)?
	val callback: ((String, BoxRequest.LoadSource, Headers?) -> Unit)?
	val children: MutableList<BoxRequest>
	var headerMap: Map<String?, String?>? = null
	var interceptors: MutableList<Interceptor?>? = null
	var files: MutableList<File?>? = null
	var names: MutableList<String?>? = null
	var pattern: Pattern? = null
	var tagValue: Any? = null
	var converter: ((Any?) -> Any?)? = null
	var options: CallOptions? = null
	var attempt = 0
	var tag: String? = null
	var forceCache = false
	var maxRetries = 0
	var retryDelay = 0
	var lastStatus = -1
	var lastErrorCode = -1
	var enabled = true
	var requestId = -1
	/**
	 * Kotlin runs property initializers and init blocks in source order, so getRequest() and
	 * failure are read before the init block below runs.
	 */
	val request: Request? = builder.getRequest()
	val failure: FailedRequest? = builder.failure

	init {
		method = builder.method()
		// A Builder whose url is still null makes this throw a NullPointerException, and no
		// request is created.
		url = builder.url!!
		headers = builder.headers
		retryOnConnectionFailure = builder.retryOnConnectionFailure
		cacheStrategy = builder.cacheStrategy
		connectTimeout = builder.connectTimeout
		readTimeout = builder.readTimeout
		writeTimeout = builder.writeTimeout
		proxy = builder.proxy
		sslSocketFactory = builder.sslSocketFactory
		trustManager = builder.trustManager
		hostnameVerifier = builder.hostnameVerifier
		verifyHosts = builder.verifyHosts
		// The Job is built once here, so later edits to the builder's jobBuilder do not reach this
		// request.
		job = builder.jobBuilder.build()
		body = builder.body
		tags = builder.tags
		cacheControl = builder.cacheControl
		transform = builder.transform
		callback = builder.callback
		children = mutableListOf<BoxRequest>()
		// The request adds itself to its parent while still being constructed, so the parent must
		// already exist. Its own children list starts empty.
		builder.parent?.children?.add(this)
	}

	/**
	 * True for CacheFirst or Default, or whenever forceCache is set. For example, NetworkOnly with
	 * forceCache = true gives true, while NetworkFirst or CacheOnly without forceCache gives
	 * false.
	 */
	val isCacheable: Boolean
		get() = cacheStrategy == CacheStrategy.CacheFirst || cacheStrategy == CacheStrategy.Default || forceCache

	/**
	 * The base class returns false, and subclasses may override it.
	 */
	open fun getCenterCrop(): Boolean = false

	fun getPreferredConfig() = bitmapConfig

	/**
	 * methodName holds the HTTP verb text for each object.
	 */
	sealed class LoadMode constructor(val methodName: String) {

		object Get : LoadMode("GET")
		object Head : LoadMode("HEAD")
		object Put : LoadMode("PUT")
		object Delete : LoadMode("DELETE")
		object Post : LoadMode("POST")
		object Patch : LoadMode("PATCH")
	}

	sealed class CacheStrategy private constructor() {
		object NetworkOnly : CacheStrategy()
		object CacheOnly : CacheStrategy()
		object NetworkFirst : CacheStrategy()
		object CacheFirst : CacheStrategy()
		object Default : CacheStrategy()
	}

	sealed class LoadSource private constructor() {
		object Memory : LoadSource()
		object Disk : LoadSource()
		object Network : LoadSource()
	}

	/**
	 * Defaults are NetworkOnly caching, zero timeouts, no proxy or TLS overrides, and an empty
	 * CacheControl.
	 */
	abstract class Builder {
		var transform: ((BoxRequest) -> BoxRequest?)? = null
		@JvmField var failure: FailedRequest? = null
		abstract fun getRequest(): Request?
		abstract fun setRequest(request: Request?)
		var tags: RequestTags? = null
		open var callback: ((String, LoadSource, Headers?) -> Unit)? = null
		var parent: BoxRequest? = null
		open var cacheControl: CacheControl = CacheControl.Builder().build()
		var headers: Headers
		var jobBuilder: Job.Builder
		var cacheStrategy: CacheStrategy = CacheStrategy.NetworkOnly
		abstract fun method(): LoadMode
		open var url: String? = null

		open var retryOnConnectionFailure: Boolean = false
		open var connectTimeout = 0
		open var readTimeout = 0
		open var writeTimeout = 0
		open var proxy: Proxy? = null
		open var sslSocketFactory: SSLSocketFactory? = null
		open var trustManager: X509TrustManager? = null
		open var hostnameVerifier: HostnameVerifier? = null
		open var verifyHosts = false

		open var body: RequestBody? = null
		abstract fun build(): BoxRequest

		init {
			// Every builder starts with a User-Agent header. Assigning a new Headers object to
			// headers replaces it.
			headers = Headers.Builder().set("User-Agent", LoaderUtils.userAgent).build()
			jobBuilder = Job.Builder()
		}
	}

	sealed class UriScheme private constructor(private val scheme: String) {

		val prefix = "$scheme://"

		fun matches(uri: String): Boolean {
			return uri.lowercase(Locale.US).startsWith(prefix)
		}

		fun stripScheme(uri: String): String {
			if (!matches(uri)) {
				// This throws IllegalArgumentException when the prefix is absent.
				throw IllegalArgumentException(String.format("URI [%1\$s] doesn't have expected scheme [%2\$s]", uri, scheme))
			}
			return uri.substring(prefix.length)
		}

		internal open class Scheme(scheme: String) : UriScheme(scheme)

		internal object Http : Scheme("http")
		internal object Https : Scheme("https")
		internal object FileScheme : Scheme("file")
		internal object Content : Scheme("content")
		internal object Assets : Scheme("assets")
		internal object Make : Scheme("make")

		internal object Res : UriScheme("res")
		/**
		 * Its prefix is just "://", and parse() never tests it. It is only the fallback result.
		 */
		internal object Empty : UriScheme("")

		companion object {

			/** Identify the scheme of `uri`.  */
			fun parse(uri: String?): UriScheme {
				return uri?.let {
					when {
						Http.matches(it) -> Http
						Https.matches(it) -> Https
						FileScheme.matches(it) -> FileScheme
						Content.matches(it) -> Content
						Assets.matches(it) -> Assets
						Make.matches(it) -> Make
						Res.matches(it) -> Res
						else -> Empty
					}
				} ?: Empty
			}
		}
	}

	companion object {
		private val formMediaType: MediaType = MediaType.get("application/x-www-form-urlencoded") // HTML会把数据转换成键/值对,然后再进行url编码,因此最后的结果有些类似于查询字符串
		private val jsonMediaType: MediaType = MediaType.get("application/json; charset=utf-8")
		private val markdownMediaType: MediaType = MediaType.get("text/x-markdown; charset=utf-8")
		/**
		 * Any code can read this value, but only BoxRequest itself can assign it.
		 */
		var contentUri: String = "content://com.android.contacts/"
			private set
}}
