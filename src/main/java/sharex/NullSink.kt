/*
 * An Okio Sink that throws away every write, does nothing on flush or close, and has no timeout.
 */
package sharex

import okio.Buffer
import okio.Sink
import okio.Timeout

internal class NullSink: Sink {
    override fun close() {
    }

    override fun flush() {
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }

    override fun write(source: Buffer, byteCount: Long) {
    }

}
