/*
 * Caches images in two tiers keyed by LoaderUtils.md5Hex of the caller's key: lists of CachedImage
 * in memory, and entries on disk in a DiskLruCache. The memory tier is an LruCache whose evicted
 * single-image lists move to a map of weak references, and lookups try the LRU first and then the
 * weak map. putEntry and getBitmap run under one companion lock, and LruCache eviction happens
 * inside put, so the weak map is only written under that lock. The disk methods return null or
 * false when the disk cache failed to open, and they pass a non-negative maxAge to touch in
 * milliseconds.
 */
package sharex

import android.graphics.Bitmap
import android.util.LruCache
import android.util.SparseArray
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.internal.Util
import okio.BufferedSource
import okio.Okio

class ImageCache(saveDir: File, diskSize: Long) {
    private val weakMemoryCache = HashMap<String, WeakReference<CachedImage>>()
    private val mLruCache: LruCache<String, List<CachedImage>> by lazy {
        // Capacity is in KiB to match sizeOf: a 256 MiB heap gives 262144 KiB, and a tenth of that
        // is 26214.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        object : LruCache<String, List<CachedImage>>(maxMemory / 10) {
            // evicted is false for an explicit remove or a replacement, so lookupEntries dropping
            // a recycled list does not put it back in the weak map. Lists of more than one image
            // are dropped outright.
            override fun entryRemoved(evicted: Boolean, key: String, oldValues: List<CachedImage>, newValues: List<CachedImage>?) {
                // An evicted single entry stays reachable through a weak reference
                if (evicted && oldValues != null && oldValues.size == 1 && !oldValues[0].isBitmapRecycled()) {
                    weakMemoryCache[key] = WeakReference(oldValues[0])
                }
            }

            override fun sizeOf(key: String, value: List<CachedImage>): Int {
                // Sums getSize() over the whole list, then converts to KiB by integer division, so
                // images of 3000 and 2000 bytes count as 4, and a list under 1024 bytes counts as
                // 0.
                var num = 0
                val iterator = value.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    num += entry.getSize()
                }
                return num / 1024
            }
        }
    }
    /**
     * Maps a non-zero group id to the hashed keys stored under it. Group id 0 is never recorded.
     */
    private val groupKeys = SparseArray<MutableList<String>>()

    /**
     * Stays null if creating the directory or opening the cache failed.
     */
    private var diskCache: DiskLruCache? = null

    init {
        try {
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // A failed open is only logged, so the constructor does not throw IOException and the
            // memory tier still works.
            diskCache = DiskLruCache.open(saveDir, diskSize)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun putEntries(key: String, groupId: Int, vararg entries: CachedImage) {
        synchronized(lock) {
            // Inserts only when the key is absent, so a second put keeps the first list. A key put
            // again after eviction is appended to its group list once more.
            if (this.mLruCache[key] == null) {
                this.mLruCache.put(key, entries.toList())
                if (groupId != 0) {
                    var keyList = this.groupKeys.get(groupId)
                    if (keyList == null) {
                        keyList = ArrayList()
                        this.groupKeys.put(groupId, keyList)
                    }

                    keyList.add(key)
                }
            }
        }
    }

    /**
     * Compresses at quality 100 into one disk entry, or removes the entry when bitmap is null.
     * Returns true after a commit or a removal, and false when there is no disk cache, when edit
     * gives no editor, or when any step throws.
     */
    private fun writeBitmap(key: String, bitmap: Bitmap?, compressFormat: Bitmap.CompressFormat): Boolean {
        val diskCache = diskCache ?: return false
        var out: BufferedOutputStream? = null
        var editor: DiskLruCache.Editor? = null
        var ret = false
        try {
            val diskKey = toKey(key)
            // A null bitmap removes the disk entry
            if (bitmap == null) {
                diskCache.remove(diskKey)
                ret = true
            } else {
                editor = diskCache.edit(diskKey)
                if (editor != null) {
                    val stream = BufferedOutputStream(editor.newOutputStream())
                    // Assigned at once so that the finally block closes the stream if compress,
                    // flush or commit throws.
                    out = stream
                    bitmap.compress(compressFormat, 100, stream)
                    stream.flush()
                    editor.commit()
                    diskCache.flush()
                    ret = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Frees the key for later edits of it.
            editor?.abort()
        } finally {
            Util.closeQuietly(out)
        }
        return ret
    }

    /**
     * Its one caller holds lock. An empty list counts as a miss, and a list with any recycled
     * bitmap is removed from the LRU whole and falls through to the weak map.
     */
    private fun lookupEntries(key: String): List<CachedImage>? {
        var entries = this.mLruCache[key]
        if (entries != null) {
            if (entries.isEmpty()) {
                entries = null
            }

            if (entries != null) {
                val iterator = entries.iterator()

                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.isBitmapRecycled()) {
                        this.mLruCache.remove(key)
                        entries = null
                        break
                    }
                }
            }
        }
        if (entries != null) {
            // Returns a copy, so callers cannot change the list held by the LRU.
            return ArrayList(entries)
        } else {
            val weakRef = this.weakMemoryCache[key]
            if (weakRef != null) {
                var entry = weakRef.get()
                if (entry != null) {
                    if (entry.isBitmapRecycled()) {
                        entry = null
                    }
                    if (entry != null) {
                        return arrayListOf<CachedImage>(entry)
                    }
                }
            }
            // Reached for an absent, cleared or recycled weak entry, so stale references leave the
            // map.
            this.weakMemoryCache.remove(key)
            return null
        }
    }

    private fun toKey(key: String): String {
        return LoaderUtils.md5Hex(key)
    }

    fun getBitmap(key: String): CachedImage? {
        // Under the lock that eviction holds while it writes the weak map.
        val result = synchronized(lock) { lookupEntries(toKey(key)) }
        // Only the first image of a list is returned; the other images of a multi-image entry are
        // not reachable here.
        return if (result != null && result.isNotEmpty()) result[0] else null
    }

    /**
     * Reads stream 0 of the disk entry; maxAge 60 passes 60000 to touch. The returned stream is
     * not closed here, and any error is logged and gives null.
     */
    fun openStream(key: String, maxAge: Int): InputStream? {
        var ins: InputStream? = null
        val diskCache = diskCache
        if (diskCache != null) {
            try {
                val diskKey = toKey(key)
                val snapshot = diskCache.get(diskKey)
                if (snapshot != null) {
                    if (maxAge >= 0) {
                        diskCache.touch(diskKey, TimeUnit.SECONDS.toMillis(maxAge.toLong()))
                    }
                    ins = snapshot.getInputStream(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ins
    }

    fun putEntry(key: String, groupId: Int, entry: CachedImage) {
        this.putEntries(toKey(key), groupId, entry)
    }

    fun getString(key: String): String? {
        val diskCache = diskCache ?: return null
        var result: String? = null
        try {
            result = diskCache.getString(toKey(key))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Reads stream 1 whole, unlike openStream, which reads stream 0. maxAge*1000 gives the same
     * milliseconds as the TimeUnit conversion elsewhere, and closing buffer in finally also closes
     * the snapshot stream.
     */
    fun getBytes(key: String, maxAge: Int): ByteArray? {
        val diskCache = diskCache ?: return null
        var buffer: BufferedSource? = null
        var result: ByteArray? = null
        try {
            val diskKey = toKey(key)
            val snapshot = diskCache.get(diskKey)
            if (snapshot != null) {
                if (maxAge >= 0) {
                    diskCache.touch(diskKey, maxAge.toLong() * 1000L)
                }
                val stream = snapshot.getInputStream(1)
                if (stream != null) {
                    val source = Okio.buffer(Okio.source(stream))
                    buffer = source
                    result = source.readByteArray()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            Util.closeQuietly(buffer)
        }
        return result
    }

    /**
     * touch runs only once edit has returned an editor. The caller writes through the editor and
     * then commits or aborts it.
     */
    fun openEditor(key: String, maxAge: Int): DiskLruCache.Editor? {
        val diskCache = diskCache ?: return null
        var editor: DiskLruCache.Editor? = null
        try {
            val diskKey = toKey(key)
            val newEditor = diskCache.edit(diskKey)
            if (newEditor != null) {
                if (maxAge >= 0) {
                    diskCache.touch(diskKey, TimeUnit.SECONDS.toMillis(maxAge.toLong()))
                }
                editor = newEditor
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return editor
    }

    companion object {
        /**
         * Kept in the companion, so one lock is shared by every ImageCache instance, although each
         * instance has its own maps.
         */
        private val lock: Any = Object()
    }
}
