package sharex

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Disk cache with one file per key in [directory]. An edit writes `<key>.tmp`, which commit renames
 * to `<key>`; an expiry set by [touch] is kept in `<key>.exp`. Keys must be safe file names
 * (ImageCache passes md5 hex). The least recently used entries are deleted once the total size
 * exceeds [maxSize].
 */
class DiskLruCache private constructor(private val directory: File, private val maxSize: Long) {
    private val editing = HashSet<String>()

    /** Returns the entry, or null when it is missing or expired (an expired entry is deleted). */
    @Synchronized
    fun get(key: String): Snapshot? {
        val file = File(directory, key)
        if (!file.isFile) return null
        val expiry = File(directory, "$key.exp")
        if (expiry.isFile && (expiry.readText().toLongOrNull() ?: Long.MAX_VALUE) < System.currentTimeMillis()) {
            remove(key)
            return null
        }
        file.setLastModified(System.currentTimeMillis())
        return Snapshot(file)
    }

    /** Returns null while [key] is already being edited. */
    @Synchronized
    fun edit(key: String): Editor? {
        if (!editing.add(key)) return null
        File(directory, "$key.exp").delete()
        return Editor(key)
    }

    /** Lets the entry live [millis] from now. */
    @Synchronized
    fun touch(key: String, millis: Long) {
        File(directory, "$key.exp").writeText((System.currentTimeMillis() + millis).toString())
    }

    /** Value 0 of the entry as UTF-8 text. */
    fun getString(key: String): String? {
        return get(key)?.getInputStream(0)?.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    @Synchronized
    fun remove(key: String): Boolean {
        File(directory, "$key.exp").delete()
        return File(directory, key).delete()
    }

    /** Deletes the least recently used entries until the cache fits [maxSize]. */
    @Synchronized
    fun flush() {
        val files = directory.listFiles { f -> f.isFile && !f.name.endsWith(".tmp") && !f.name.endsWith(".exp") }
            ?: return
        var size = files.sumOf { it.length() }
        for (file in files.sortedBy { it.lastModified() }) {
            if (size <= maxSize) break
            size -= file.length()
            remove(file.name)
        }
    }

    class Snapshot internal constructor(private val file: File) {
        /** Only index 0, the body, is ever written; other indexes give null. */
        fun getInputStream(index: Int): InputStream? = if (index == 0) FileInputStream(file) else null
    }

    inner class Editor internal constructor(private val key: String) {
        private val tmp = File(directory, "$key.tmp")

        fun newOutputStream(): OutputStream = tmp.outputStream()

        fun commit() {
            synchronized(this@DiskLruCache) {
                editing.remove(key)
                val file = File(directory, key)
                file.delete()
                if (!tmp.renameTo(file)) throw IOException("cannot commit $file")
                flush()
            }
        }

        fun abort() {
            synchronized(this@DiskLruCache) {
                editing.remove(key)
                tmp.delete()
            }
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun open(directory: File, maxSize: Long): DiskLruCache {
            if (!directory.isDirectory || !directory.canWrite()) throw IOException("not a writable directory: $directory")
            return DiskLruCache(directory, maxSize)
        }
    }
}
