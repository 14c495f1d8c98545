/*
 * Holds the disk and memory cache sizes and the cache directory names, and reads a context through
 * a WeakHolder that is built around an ApplicationContextProvider when the object is constructed.
 */
package sharex

import android.content.Context

class CacheConfig private constructor() {

    /**
     * 磁盘缓存大小
     */
    internal var diskCacheSize: Long = 52428800L
    /**
     * 缓存目录
     */
    internal var boxDirectory: String = "/storage/emulated/0/box"
    /**
     * 子目录名称
     */
    internal var cacheSubdir = "/cache"
    internal var imageSubdir = "/image"
    /**
     * 内存缓存容量
     */
    internal var memCacheSize: Long = 52428800L

    private var initialized: Boolean = false

    private val contextHolder: WeakHolder<Context?>

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    val sContext: Context?
        get() = contextHolder.get()

    init {
        this.contextHolder = WeakHolder(ApplicationContextProvider())
    }

    /**
     * Only this secondary constructor sets initialized to true, and its Byte argument is never
     * read.
     */
    constructor(marker: Byte) : this() {
        initialized = true
    }

    companion object {
    }
}
