/*
 * Checks Weibo shares on channel 5 in two stages. First, the share flow starts WBShareActivity
 * with an imgPath extra. The test then builds that activity itself from the captured intent and
 * reads the ACTION_SEND it starts for result towards the Weibo package. Images travel as a content
 * URI and are read back through the ContentResolver to compare bytes. Feeding RESULT_OK or
 * RESULT_CANCELED back into WBShareActivity drives the host callback, the toast and the event that
 * follow.
 */
package sharex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.browser.share.ShareMainActivity;
import com.qihoo.browser.share.TestHost;
import com.qihoo.browser.share.sinaweibo.WBShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.Okio;

/** Weibo (channel 5) through WBShareActivity and the Weibo app. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {

    /**
     * Only compared byte for byte after the round trip, never decoded as an image.
     */
    private static final byte[] IMAGE = {1, 2, 3, 4, 5, 6, 7, 8};

    private TestHost host;
    private MockWebServer server;
    /**
     * Download folder from AppEnvironment, created in setUp if it is missing; downloaded and local
     * images are placed here.
     */
    private File download;

    @Before
    public void setUp() throws Exception {
        host = new TestHost().grantStorage().listen();
        // The browser host owns the download folder.
        download = new File(AppEnvironment.getDownloadPath());
        assertTrue(download.isDirectory() || download.mkdirs());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    /** Waits for the WBShareActivity the share starts (downloads start it from a pool thread). */
    private Intent nextWeiboScreen() {
        // peek leaves the intent in place until the wait succeeds; get then removes it.
        if (!TestHost.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null)) {
            throw new AssertionError("WBShareActivity not started");
        }
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WBShareActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** What WBShareActivity hands to the Weibo app; clears the started list for the next share. */
    private IntentForResult toWeibo(WBShareActivity activity) {
        // Needs the activity already set up, since its start for result happens during setup.
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(host.app).clearNextStartedActivities();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals(TestHost.WEIBO, sent.intent.getPackage());
        return sent;
    }

    private byte[] streamed(Intent intent) throws Exception {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image must arrive as a content URI; the stream is then read in full through the
        // app's ContentResolver.
        assertEquals("content", uri.getScheme());
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return Okio.buffer(Okio.source(in)).readByteArray();
        }
    }

    @Test
    public void weiboShareThroughStartShareReportsWeibosAnswer() throws Exception {
        host.install(TestHost.WEIBO);
        File image = new File(download, "local.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(IMAGE);
        }
        // A local image in the download folder is passed on unchanged as imgPath.
        ShareMainActivity main = host.share(TestHost.info(1, "Title", "Text", "https://a.example/", image.getPath()), 5).get();
        Intent screen = nextWeiboScreen();
        assertEquals(image.getPath(), screen.getStringExtra("imgPath"));
        WBShareActivity weibo = Robolectric.buildActivity(WBShareActivity.class, screen).setup().get();
        IntentForResult sent = toWeibo(weibo);
        // Title, a space, then the URL.
        assertEquals("Title https://a.example/", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", sent.intent.getType());
        assertArrayEquals(IMAGE, streamed(sent.intent));

        // With iconSharing set before the result, the expected event is Share_Icon_Success with
        // from=weibo.
        ShareUtil.iconSharing = true;
        shadowOf(weibo).receiveResult(sent.intent, Activity.RESULT_OK, null);
        TestHost.idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // One onResult with codes 100 and 1002 plus the success message.
        assertEquals(Arrays.asList("onResult(100,1002,微博分享成功)"), host.calls);
        assertEquals("Share_Icon_Success", EventTracker.getSentEvents().get(0).key);
        assertEquals("weibo", EventTracker.getSentEvents().get(0).params.get("from"));
        assertTrue(weibo.isFinishing());
        // Both the Weibo screen and the original ShareMainActivity finish.
        assertTrue(main.isFinishing());
    }

    @Test
    public void httpImageIsDownloadedFirstAndAServerErrorSharesWithoutIt() throws Exception {
        host.install(TestHost.WEIBO);
        server = new MockWebServer();
        // Served in order: IMAGE for the first request, a 500 for the second.
        server.enqueue(new MockResponse().setBody(new Buffer().write(IMAGE)));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

        // Empty title and URL leave only the content text.
        host.share(TestHost.info(1, "", "Text", "", server.url("/i.jpg").toString()), 5);
        Intent screen = nextWeiboScreen();
        File file = new File(screen.getStringExtra("imgPath"));
        // Canonical paths are compared so that links or relative parts in either path don't
        // matter.
        assertEquals(download.getCanonicalPath(), file.getParentFile().getCanonicalPath());
        IntentForResult sent = toWeibo(Robolectric.buildActivity(WBShareActivity.class, screen).setup().get());
        assertEquals("Text", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(IMAGE, streamed(sent.intent));

        host.share(TestHost.info(1, "Title", "Text", "https://a.example/", server.url("/j.jpg").toString()), 5);
        screen = nextWeiboScreen();
        // After the 500, imgPath is empty, and WBShareActivity falls back to text/plain with no
        // stream.
        assertEquals("", screen.getStringExtra("imgPath"));
        sent = toWeibo(Robolectric.buildActivity(WBShareActivity.class, screen).setup().get());
        assertEquals("text/plain", sent.intent.getType());
        assertNull(sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Both images were requested, in share order.
        assertEquals("/i.jpg", server.takeRequest().getPath());
        assertEquals("/j.jpg", server.takeRequest().getPath());
    }

    @Test
    public void weiboCancelReports105AndWeiboMissingStartsNothing() throws Exception {
        // Weibo is not installed: no activity, no toast, and the main activity just finishes.
        ShareMainActivity main = host.share(TestHost.info(4, "Title", "Text", "https://a.example/", null), 5).get();
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(main.isFinishing());

        host.install(TestHost.WEIBO);
        // With a null URL the text is just the title.
        host.share(TestHost.info(4, "Title", "Text", null, null), 5);
        WBShareActivity weibo = Robolectric.buildActivity(WBShareActivity.class, nextWeiboScreen()).setup().get();
        IntentForResult sent = toWeibo(weibo);
        assertEquals("Title", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        ShareUtil.iconSharing = true;
        // A cancel gives the cancel toast, one onResult with code 105, and no event.
        shadowOf(weibo).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        TestHost.idle();
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onResult(105,1002,微博分享取消)"), host.calls);
        assertTrue(EventTracker.getSentEvents().isEmpty());
        assertTrue(weibo.isFinishing());
    }
}
