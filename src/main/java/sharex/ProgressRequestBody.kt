/*
 * Wraps an OkHttp RequestBody so that writing it reports upload progress. writeTo puts a
 * CountingSink in front of the real sink, lets the wrapped body write into it and flushes, and
 * after each write the counter reports a percentage and the running byte count. Length and type
 * come from the wrapped body.
 */
package sharex

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class ProgressRequestBody(val requestBody: RequestBody, val progressListener: ProgressCall) : RequestBody() {
        private var bufferedSink: BufferedSink? = null

        override fun contentLength(): Long = requestBody.contentLength()

        /**
         * A null sink writes nothing. The counting wrapper is built anew on each call, so a body
         * written again goes to the new sink and counts from 0.
         */
        override fun writeTo(sink: BufferedSink?) {
            if (sink != null) {
                bufferedSink = Okio.buffer(CountingSink(sink))
                this.bufferedSink?.let {
                    requestBody.writeTo(it)
                    it.flush()
                }
            }
        }
        override fun contentType(): MediaType? {
            return requestBody.contentType()
        }
        private inner class CountingSink(delegate: Sink?) : ForwardingSink(delegate) {
            private var bytesWritten: Long = 0
            /**
             * -2 means not fetched yet, so contentLength() is asked once, on the first write. A
             * total of -1 or 0 stops all reports.
             */
            private var totalLength: Long = -2

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                if(totalLength==-2L)
                    totalLength = requestBody.contentLength()
                bytesWritten += byteCount
                if (totalLength > 0)
                    // Divides as integers before rounding, so 1999 of 4000 bytes gives 49, and the
                    // result is clamped to 0..100.
                    progressListener.reportProgress(Math.max(0, Math.min(100,
                        Math.round((bytesWritten * 100 / totalLength).toFloat()))), bytesWritten)
            }
        }
    }
