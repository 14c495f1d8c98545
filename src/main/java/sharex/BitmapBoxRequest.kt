/*
 * Holds the settings of one bitmap load. The Builder gathers the name, cache flags and pattern,
 * and build() copies them into a BitmapBoxRequest through the private constructor, so these
 * requests can only be made through the Builder.
 */
package sharex

import java.util.regex.Pattern

class BitmapBoxRequest private constructor(builder: Builder) : BoxRequest(builder) {
    val name: String?
    val diskCacheEnabled: Boolean
    val memoryCacheEnabled: Boolean

    init {
        name = builder.name
        diskCacheEnabled = builder.diskCacheEnabled
        pattern = builder.pattern
        memoryCacheEnabled = builder.memoryCacheEnabled
    }


    class Builder : BoxRequest.Builder() {
        private var strategy: LoadMode = LoadMode.Get
        private var transformation: Request? = null
        var name: String? = null
        @JvmField var diskCacheEnabled: Boolean = false
        var memoryCacheEnabled: Boolean = false
        var pattern: Pattern? = null

        init {
            // Runs when the Builder is created, before any setter, so every bitmap builder starts
            // at MEDIUM job priority.
            jobBuilder.priority(Job.Priority.MEDIUM)
        }

        override fun method(): LoadMode {
            // Always LoadMode.Get, because strategy is private and never reassigned here.
            return strategy
        }

        override fun setRequest(request: Request?) {
            // Drops any request that is not a BitmapCall, null included, so getRequest() yields
            // either a BitmapCall or null.
            transformation = if(request !is BitmapCall) null else request
        }

        override fun getRequest(): Request? {
            return transformation
        }

        override fun build(): BoxRequest {
            return BitmapBoxRequest(this)
        }
    }
}
