/*
 * Tests the loading layer against a local MockWebServer. It covers image loads through ImageEngine
 * decoded to a requested size, repeat loads served from the cache, stream loads through
 * RequestHelper, and failures. It also covers callbacks for each call type, progress counting on
 * request bodies, and DiskLruCache and CacheWritingSource on their own. loadImage and loadStream
 * wire up a task and then let TestHost.idleUntil run until the task reports a result or a failure.
 * Each test gets a fresh server and a temporary folder for disk caches.
 */
package sharex

import android.graphics.Bitmap
import com.qihoo.browser.share.TestHost
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.util.Random
import javax.imageio.ImageIO
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.Okio
import okio.Source
import okio.Timeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoaderTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = MockWebServer()

    /**
     * Binds to the loopback address on port 0, so the system picks a free port for each test.
     */
    @Before fun startServer() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After fun stopServer() = server.shutdown()

    /**
     * Encodes a blank RGB image of the given size as PNG with ImageIO, so the decoded bitmap's
     * size can be compared with the size requested.
     */
    private fun png(width: Int, height: Int): Buffer {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out)
        return Buffer().write(out.toByteArray())
    }

    /**
     * Seeding Random with the size makes the bytes repeat for a given length, so bodies of
     * different sizes differ.
     */
    private fun bytes(size: Int) = ByteArray(size).also { Random(size.toLong()).nextBytes(it) }

    /**
     * The fields are volatile because the callbacks may run on a thread other than the one that
     * checks done.
     */
    private class Image : BitmapTask() {
        @Volatile var bitmap: Bitmap? = null
        @Volatile var failed = false
        @Volatile var onMain = false
        val done get() = bitmap != null || failed

        override fun deliver(result: Bitmap?) {
            // Records whether the result arrived on the main thread, which the size and failure
            // tests assert.
            onMain = Busy.isMainThread
            bitmap = result
        }

        override fun onFailure() {
            onMain = Busy.isMainThread
            failed = true
        }
    }

    /** Loads [url] as WeChatShareHelper.loadImageAndShare does, at [width] x [height]. */
    @Suppress("UNCHECKED_CAST")
    private fun loadImage(url: String, width: Int, height: Int): Image {
        val task = Image()
        val builder = LoadRequest.ImageBuilder().setTag(url)
        // The unchecked casts let the callback and decoder objects fit the function types that
        // ImageRequest takes.
        val call = ImageRequest(BitmapTaskCallback(builder, task, task.fetcher) as ImageRequest.ImageResult.() -> Unit)
        call.decoder = PassThroughDecoder(builder, task) as (String, Bitmap?) -> Bitmap?
        builder.load(task, call)
        val request = LoadRequest.SimpleRequest(builder, 0.toByte()).request as ImageBoxRequest
        // The cache key carries the requested size, the url and two derived keys; for a 60 by 30
        // request these are url_originalSize and url_60*30.
        ImageEngine.enqueue(request, ImageEngine.CacheLoadJob(ImageEngine.CacheKey(width, height, url, url + "_originalSize", url + "_$width*$height")))
        // Fails the test if idleUntil gives up before the task reports a bitmap or a failure.
        assertTrue(TestHost.idleUntil { task.done })
        return task
    }

    private class Stream : StreamTask() {
        @Volatile var body: ByteArray? = null
        @Volatile var failed = false

        override fun deliver(result: InputStream) {
            body = result.readBytes()
        }

        override fun onFailure() {
            failed = true
        }
    }

    /** Streams [url] as WeiboShareHelper.shareToWeibo does. */
    private fun loadStream(url: String): Stream {
        val task = Stream()
        // Caching is disabled for streams, so every stream load reaches the server.
        RequestHelper.execute(LoadRequest.StreamBuilder().setTag(url).disableAnimation().setInputStream(task).disableCache().build())
        assertTrue(TestHost.idleUntil { task.body != null || task.failed })
        return task
    }

    @Test
    fun imageIsFetchedDecodedAtTheRequestedSizeAndDeliveredOnMain() {
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(png(200, 100)))

        val image = loadImage(server.url("/a.png").toString(), 60, 30)

        // A 200 by 100 PNG requested at 60 by 30 must come back exactly 60 by 30.
        assertEquals(60, image.bitmap!!.width)
        assertEquals(30, image.bitmap!!.height)
        assertTrue(image.onMain)
        assertEquals("/a.png", server.takeRequest().path)
    }

    @Test
    fun secondLoadOfTheSameUrlComesFromTheCache() {
        server.enqueue(MockResponse().setBody(png(40, 40)))
        val url = server.url("/cached.png").toString()

        assertNotNull(loadImage(url, 20, 20).bitmap)
        val again = loadImage(url, 20, 20)

        assertEquals(20, again.bitmap!!.width)
        // Only one request reached the server, so the second bitmap came from the cache.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun streamReachesTheStreamTaskWithTheBodysBytes() {
        val body = bytes(20000)
        server.enqueue(MockResponse().setBody(Buffer().write(body)))

        assertArrayEquals(body, loadStream(server.url("/file").toString()).body)
    }

    @Test
    fun notFoundAndRefusedConnectionReachOnFailure() {
        // Two 404 responses are queued because the image load and the stream load each make one
        // request.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(404))
        val image = loadImage(server.url("/missing.png").toString(), 10, 10)
        assertTrue(image.failed && image.onMain)
        assertTrue(loadStream(server.url("/missing").toString()).failed)

        val refused = server.url("/gone").toString()
        // Once the server is shut down nothing listens on that port, so both loads meet a refused
        // connection.
        server.shutdown()
        assertTrue(loadImage(refused, 10, 10).failed)
        assertTrue(loadStream(refused).failed)
    }

    @Test
    fun everyCallTypeHandsItsResultToTheCallbackItIsMadeWith() {
        val got = ArrayList<Any>()
        val results = listOf(BitmapCall.Result("u", null, null, null, null), BytesRequest.BytesResult("u", null, null, null),
            ContentCall.Result("u", null, null, "text"), JsonRequest.JsonResult("u", null, null, 1),
            MultiImageRequest.MultiImageResult(), NetworkCall.Result("u", null, null, null), ProgressCall.Result(50, 10))
        val calls = listOf(BitmapCall { got.add(it) }, BytesRequest { got.add(this) }, ContentCall { got.add(it) },
            JsonRequest<Int> { got.add(this) }, MultiImageRequest { got.add(this) }, NetworkCall { got.add(it) },
            ProgressCall { got.add(it) })

        // Each call is paired by position with a result of its own type. got must then equal
        // results in the same order, so every callback received exactly the result it was run
        // with.
        calls.zip(results).forEach { (call, result) -> call.executeSync(result) }

        assertEquals(results, got)
    }

    @Test
    fun progressBodyWrittenAgainWritesToTheNewSinkAndCountsAfresh() {
        val progress = ArrayList<ProgressCall.Result>()
        // A 100-byte body is wrapped once and written twice, each time into a new Buffer.
        val body = ProgressRequestBody(RequestBody.create(null, bytes(100)), ProgressCall { progress.add(it) })
        repeat(2) {
            val sink = Buffer()
            body.writeTo(sink)
            assertEquals(100L, sink.size())
            // The last report is 100 of 100 after both writes. If counting carried over, the
            // second write would report past 100.
            assertEquals(ProgressCall.Result(100, 100), progress.last())
        }
    }

    @Test
    fun disableAnimationTurnsOffTheFadeInAndKeepsTheCache() {
        val builder = LoadRequest.ImageBuilder().setTag("http://127.0.0.1/a.png").disableAnimation()
        val request = LoadRequest.SimpleRequest(builder, 0.toByte()).request as ImageBoxRequest

        // disableAnimation clears fadeIn but leaves cacheable set.
        assertFalse(request.fadeIn)
        assertTrue(request.cacheable)
    }

    @Test
    fun diskCacheCommitsAbortsAndExpires() {
        val cache = DiskLruCache.open(folder.root, 1000)
        fun read(key: String) = cache.get(key)?.getInputStream(0)?.use { String(it.readBytes()) }

        val editor = cache.edit("a")!!
        // A key that is already open for editing gives no second editor.
        assertNull(cache.edit("a"))
        editor.newOutputStream().use { it.write("one".toByteArray()) }
        // Written bytes stay invisible to readers until commit.
        assertNull(read("a"))
        editor.commit()
        assertEquals("one", read("a"))

        val aborted = cache.edit("a")!!
        aborted.newOutputStream().use { it.write("two".toByteArray()) }
        // Abort drops the second write and frees the key, so the committed value remains and a new
        // edit can open.
        aborted.abort()
        assertEquals("one", read("a"))
        assertNotNull(cache.edit("a"))

        // touch gives the entry a 500 ms lifetime. After a 600 ms sleep the read is null and the
        // file named by the key is gone from the folder.
        cache.touch("a", 500)
        assertEquals("one", read("a"))
        Thread.sleep(600)
        assertNull(read("a"))
        assertFalse(File(folder.root, "a").exists())
    }

    @Test
    fun diskCacheTrimsToItsSizeOldestFirst() {
        val cache = DiskLruCache.open(folder.root, 10)
        for (key in listOf("old", "new")) {
            val editor = cache.edit(key)!!
            editor.newOutputStream().use { it.write(ByteArray(6)) }
            editor.commit()
            // The sleep keeps the two entries over a second apart. Two 6-byte entries exceed the
            // 10-byte limit, so the older one is dropped and 6 bytes remain on disk.
            Thread.sleep(1100)
        }

        assertNull(cache.get("old"))
        assertNotNull(cache.get("new"))
        assertEquals(6L, folder.root.listFiles()!!.sumOf { it.length() })
    }

    @Test
    fun cacheWritingSourceWritesExactlyTheBodyItPassesOn() {
        val cache = DiskLruCache.open(folder.root, 1 shl 20)
        val body = bytes(30000)
        val source = Okio.buffer(CacheWritingSource(Buffer().write(body), cache.edit("body")!!))
        val passed = Buffer()
        // Reads in three shapes: 7 bytes, then 9000, then the rest. Both the passed bytes and the
        // cached bytes must equal the body whatever the read sizes.
        source.read(passed, 7)
        passed.write(source.readByteArray(9000))
        passed.writeAll(source)
        source.close()

        assertArrayEquals(body, passed.readByteArray())
        assertArrayEquals(body, cache.get("body")!!.getInputStream(0)!!.readBytes())

        // A failing body aborts the entry.
        val failing = object : Source {
            var calls = 0
            // The first read yields 100 bytes and every later read throws.
            override fun read(sink: Buffer, byteCount: Long): Long =
                if (calls++ == 0) { sink.write(body, 0, 100); 100 } else throw IOException("reset")
            override fun timeout() = Timeout.NONE
            override fun close() {}
        }
        val broken = Okio.buffer(CacheWritingSource(failing, cache.edit("broken")!!))
        try {
            broken.readByteArray()
            fail()
        } catch (expected: IOException) {
        }
        // After the failure the entry is absent and its key is free for a new edit.
        assertNull(cache.get("broken"))
        assertNotNull(cache.edit("broken"))
    }
}
