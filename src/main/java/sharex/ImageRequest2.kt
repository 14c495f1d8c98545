package sharex

import android.graphics.Bitmap

/**
 * 图片请求
 */
open class ImageRequest2(baseBuilder: ImageRequest2.Builder?) : Request(baseBuilder!!) {

    /**
     * Copies every builder field. A null builder already throws at the super call's !!.
     */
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
        transform = baseBuilder.transform
        priority = baseBuilder.priority
    }

    /**
     * 构建者
     */
    class Builder : Request.Builder() {

        /**
         * 缩放类型
         */
        private var scaleType: Method2 = Method2.Get

        /**
         * 异步请求
         */
        private var target: Request2? = null

        // 标签
        internal var tag:String? = null

        // 可缓存 (使用box缓存和bitmap缓存)
        var cacheable = false

        // 宽度
        internal var width = 0

        // 高度
        internal var height = 0

        // 可以重设大小
        internal var resizeAllowed = false

        // Bitmap类型
        var bitmapConfig: Bitmap.Config? = null

        // 执行动画
        var fadeIn: Boolean = false

        // 使用缓存
        internal var useCache: Boolean = true

        // 跳过内存
        internal var skipMemory: Boolean = false

        // 占位图
        internal var placeholder: Any? = null

        // 转换
        internal var transform: ((Any?) -> Any?)? = null

        // 优先级
        internal var priority: Int = -1

        init {
            // Builders start at light priority.
            config.setPriority(Priority.LIGHT)
        }

        override fun getScaleType(): Method2 {
            return scaleType
        }

        override fun setTarget(aRequest: Request2?) {
            // Only ImageRequest targets are kept. Any other type clears the target to null.
            this.target = if (aRequest is ImageRequest) aRequest else null
        }

        override fun getTarget(): Request2? {
            return target
        }

        override fun build(): Request {
            // Built from this builder's fields as they stand at this call.
            return ImageRequest2(this)
        }
    }
}
