/*
 * An image load request made through a Builder. The Builder sets the job priority to LIGHT and the
 * method to Get by default. The cache key, cache flag and target size are copied from the builder
 * into read-only fields when the request is built, so later changes to the builder do not reach
 * it.
 */
package sharex

class ImageOptions private constructor(builder: Builder) : BoxRequest(builder) {

    class Builder: BoxRequest.Builder(){

        init {
            jobBuilder.priority(Job.Priority.LIGHT)
        }

        override fun method() = loadMode
        private var loadMode: LoadMode = LoadMode.Get

        /**
         * Only the listed request types are kept; any other type, or null, clears the call.
         */
        override fun setRequest(request: Request?) {
            this.call = when(request) {
                is ContentCall, is JsonRequest<*>, is BytesRequest, is StreamCall, is NetworkCall -> {
                    request
                }
                else -> {
                    null
                }
            }
        }

        override fun getRequest() = call
        private var call: Request? = null

        override fun build() = ImageOptions(this)

        var cacheKey: String? = null
        @JvmField var useCache: Boolean = false
        /**
         * Both target dimensions start at -1 until they are assigned, and the built ImageOptions
         * copies them without change.
         */
        var targetWidth: Int = -1
        var targetHeight: Int = -1

    }

    val cacheKey = builder.cacheKey
    val useCache = builder.useCache
    val targetWidth = builder.targetWidth
    val targetHeight = builder.targetHeight
}
