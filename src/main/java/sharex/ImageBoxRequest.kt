/*
 * Describes one image load as a fixed set of settings copied from its Builder when the request is
 * constructed. The Builder starts with defaults, and callers change its fields before calling
 * build(). build() creates the request, which snapshots the values, so later changes to the
 * builder do not reach a request that already exists. Some values, such as tag, bitmapConfig and
 * converter, go into properties declared on BoxRequest.
 */
package sharex

import android.graphics.Bitmap

/**
 * 图片请求
 */
open class ImageBoxRequest(baseBuilder: ImageBoxRequest.Builder?) : BoxRequest(baseBuilder!!) {
    /**
     * The builder must be non-null, because the !! in the superclass call and in init throws
     * NullPointerException otherwise.
     */
    val cacheable: Boolean
    val width: Int
    val height: Int
    val resizeAllowed: Boolean
    val fadeIn: Boolean
    val useCache: Boolean
    val skipMemory: Boolean
    val placeholder: Any?
    val priority: Int

    init {
        tag = baseBuilder!!.tag
        cacheable = baseBuilder.cacheable
        width = baseBuilder.width
        height = baseBuilder.height
        resizeAllowed = baseBuilder.resizeAllowed
        bitmapConfig = baseBuilder.bitmapConfig
        fadeIn = baseBuilder.fadeIn
        useCache = baseBuilder.useCache
        skipMemory = baseBuilder.skipMemory
        placeholder = baseBuilder.placeholder
        converter = baseBuilder.converter
        priority = baseBuilder.priority
    }

    /**
     * 构建者
     */
    class Builder : BoxRequest.Builder() {

        /**
         * 请求方法
         */
        private var loadMode: LoadMode = LoadMode.Get

        /**
         * 异步请求
         */
        private var target: Request? = null

        // 标签
        internal var tag:String? = null

        // 可缓存 (使用box缓存和bitmap缓存)
        @JvmField var cacheable = false

        // 宽度
        internal var width = 0

        // 高度
        internal var height = 0

        // 可以重设大小
        internal var resizeAllowed = false

        // Bitmap类型
        var bitmapConfig: Bitmap.Config? = null

        // 执行动画
        @JvmField var fadeIn: Boolean = false

        // 使用缓存
        internal var useCache: Boolean = true

        // 跳过内存
        internal var skipMemory: Boolean = false

        // 占位图
        internal var placeholder: Any? = null

        // 转换
        internal var converter: ((Any?) -> Any?)? = null

        // 优先级
        internal var priority: Int = -1

        /**
         * Each new builder sets its job to LIGHT priority through the jobBuilder it inherits.
         */
        init {
            jobBuilder.priority(Job.Priority.LIGHT)
        }

        /**
         * loadMode is only ever the Get it is initialised with, because nothing in the builder
         * assigns it again.
         */
        override fun method(): LoadMode {
            return loadMode
        }

        /**
         * Only an ImageRequest is kept, and any other request, including null, clears the target.
         */
        override fun setRequest(request: Request?) {
            this.target = if (request is ImageRequest) request else null
        }

        override fun getRequest(): Request? {
            return target
        }

        /**
         * Each call returns a new request holding the builder's current values.
         */
        override fun build(): BoxRequest {
            return ImageBoxRequest(this)
        }
    }
}
