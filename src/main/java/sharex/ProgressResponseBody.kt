/*
 * Wraps an OkHttp ResponseBody so that reading it reports download progress. The constructor's
 * contentLength is added both to the bytes read and to the body's length. source() wraps the
 * body's source once and caches it, so every read goes through one counter.
 */
package sharex

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody(private val responseBody: ResponseBody, private val progressListener: ProgressCall,private val contentLength: Long) : ResponseBody() {

        private var bufferedSource: BufferedSource? = null

        override fun contentType(): MediaType? = responseBody.contentType()


        /**
         * Reports the wrapped body's length, not the constructor's contentLength.
         */
        override fun contentLength(): Long = responseBody.contentLength()

        override fun source(): BufferedSource {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(ProgressSource(responseBody.source()))
            }
            return bufferedSource!!
        }

        private inner class ProgressSource(delegate: Source?) : ForwardingSource(delegate) {
            private var totalBytesRead = 0L

            override fun read(sink: Buffer, bytes: Long): Long {
                /**
                 * read(Buffer sink, long byteCount) ：Removes at least 1, and up to byteCount bytes from this and appends them to sink. Returns the number of bytes read, or -1 if this source is exhausted.
                 */
                val bytesRead: Long = super.read(sink, bytes)
                // End of source (-1) adds nothing, but progress is still reported once more for
                // that call.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0

                if (contentLength()>0)
                    // With an offset of 1000, a body of 3000 and 1500 bytes read, (2500*100)/4000
                    // = 62 by integer division; the reported byte count also includes the offset.
                    progressListener.reportProgress(Math.max(0, Math.min(100, Math.round(((totalBytesRead+this@ProgressResponseBody.contentLength) * 100/
                    (contentLength()+this@ProgressResponseBody.contentLength)).toFloat()))),totalBytesRead+this@ProgressResponseBody.contentLength)
                return bytesRead
            }
        }
    }
