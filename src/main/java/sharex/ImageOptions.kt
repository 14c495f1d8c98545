package sharex

class ImageOptions private constructor(builder: Builder) : BoxRequest(builder) {

    class Builder: BoxRequest.Builder(){

        init {
            CacheConfig2.setPriority(Job.Priority.LIGHT)
        }

        override fun getScaleType() = scaleType
        private var scaleType: LoadMode = LoadMode.Get

        /**
         * Only the listed request types are kept; any other type, or null, clears the transform.
         */
        override fun setTransform(transform: Request?) {
            this.transform = when(transform) {
                is ContentCall, is JsonRequest, is BytesRequest, is StreamCall, is NetworkCall -> {
                    transform
                }
                else -> {
                    null
                }
            }
        }

        override fun getTransform() = transform
        private var transform: Request? = null

        override fun build() = ImageOptions(this)

        var cacheKey: String? = null
        var useCache: Boolean = false
        /**
         * Stays -1 until set.
         */
        var targetWidth: Int = -1
        var targetHeight: Int = -1

    }

    /**
     * Copied from the builder when built, so later builder changes do not affect this instance.
     */
    val cacheKey = builder.cacheKey
    val useCache = builder.useCache
    val targetWidth = builder.targetWidth
    val targetHeight = builder.targetHeight
}
