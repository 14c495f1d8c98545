package sharex

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 缓存写入数据源 (从 responseBody 中读取数据，同时把数据写入 snapshot 中)
 */
class CacheWritingSource internal constructor(
    private val source: InputSource, // 源
    private val snapshot: DiskCache.Editor // 缓存写入器
) : InputSource {

    // 是否已经关闭
    private var closed: Boolean = false

    /**
     * 缓存写入目标
     */
    private val cacheSink: BufferedOutput

    init {
        this.cacheSink = IoStreams.bufferedSink(IoStreams.sinkFor(snapshot.newOutputStream()))
    }
    
    /**
     * @throws IOException
     */
    override fun read(sink: DataBuffer, byteCount: Long): Long {
        // On a read error the cache entry is aborted at most once, then the error is rethrown.
        val bytesRead: Long = try {
            source.read(sink, byteCount)
        } catch (e: IOException) {
            if (!closed) {
                closed = true
                snapshot.abort()
            }
            throw e
        }

        // At end of stream the sink is flushed and closed before commit, so the entry holds every
        // byte. The closed flag prevents a second commit.
        if (bytesRead == -1L) {
            if (!closed) {
                closed = true
                cacheSink.flush()
                cacheSink.close()
                snapshot.commit()
            }

            return -1
        }

        // 写入缓存
        sink.copyTo(cacheSink.outputBuffer(), 
            sink.size() - bytesRead, 
            bytesRead)

        // The copy above takes the last bytesRead bytes of sink. For example, size 100 after
        // reading 30 copies offsets 70..99. Emitting pushes them to the cache file without waiting
        // for close.
        cacheSink.emitSegments()
        return bytesRead
    }

    override fun timeout(): IoTimeout {
        return source.timeout()
    }

    /**
     * @throws IOException
     */
    override fun close() {
        // If closed early and discard returns false, the partial entry is aborted. The underlying
        // source is closed in every case.
        if (!closed && !HttpUtils.discard(this, TimeUnit.MILLISECONDS)) {
            if (!closed) {
                closed = true
                snapshot.abort()
            }
        }

        source.close()
    }
}
