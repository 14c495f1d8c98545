/*
 * Tees a response stream into a disk cache entry. Every read pulls bytes from the upstream source
 * into the caller's buffer and also copies them into a buffered sink over the editor's output
 * stream. The closed flag makes sure the entry is finished exactly once. A clean end of stream
 * flushes and commits the entry, and a failed read aborts it. close() first tries to drain the
 * rest of the stream so that the entry can still be committed.
 */
package sharex

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.internal.Util
import okhttp3.internal.http.ExchangeCodec
import okio.Buffer
import okio.BufferedSink
import okio.Okio
import okio.Source
import okio.Timeout

/**
 * 缓存写入数据源 (从 responseBody 中读取数据，同时把数据写入 snapshot 中)
 */
class CacheWritingSource internal constructor(
    private val source: Source, // 源
    private val snapshot: DiskLruCache.Editor // 缓存写入器
) : Source {

    // 是否已经关闭
    private var closed: Boolean = false

    /**
     * 缓存写入目标
     */
    private val cacheSink: BufferedSink

    init {
        this.cacheSink = Okio.buffer(Okio.sink(snapshot.newOutputStream()))
    }
    
    /**
     * @throws IOException
     */
    override fun read(sink: Buffer, byteCount: Long): Long {
        // Any IOException aborts the entry before it is rethrown, so a partly read body is never
        // committed.
        val bytesRead: Long = try {
            source.read(sink, byteCount)
        } catch (e: IOException) {
            if (!closed) {
                closed = true
                snapshot.abort()
            }
            throw e
        }

        // At end of stream the sink is flushed and closed before commit, so the buffered tail
        // reaches the file. Later reads still return -1 without committing a second time.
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
        sink.copyTo(cacheSink.buffer(), 
            sink.size() - bytesRead, 
            bytesRead)

        // The copy above takes only the bytes just appended to the tail of sink. For example, with
        // 100 bytes before and 30 read, the size is 130, so offsets 100 to 129 are copied. Only
        // complete segments are written out here, and a partial segment waits for the next read or
        // the final flush.
        cacheSink.emitCompleteSegments()
        return bytesRead
    }

    override fun timeout(): Timeout {
        return source.timeout()
    }

    /**
     * @throws IOException
     */
    override fun close() {
        // Util.discard drains the remaining bytes through read() above, so reaching the end
        // commits the entry. The entry is aborted only when the stream cannot be exhausted within
        // the discard timeout.
        if (!closed && !Util.discard(this, ExchangeCodec.DISCARD_STREAM_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            if (!closed) {
                closed = true
                snapshot.abort()
            }
        }

        // The upstream source is closed on every path, whether the entry was committed, aborted or
        // already finished.
        source.close()
    }
}
