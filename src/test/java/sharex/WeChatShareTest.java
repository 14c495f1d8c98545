/*
 * Runs WeChat shares of text, images, web pages and mini programs, through ShareMainActivity or
 * through WeChatShareHelper directly. Each test decodes the SendMessageToWX.Req from the intent
 * the SDK starts for WeChat's entry activity. Channel 1 goes to the chat scene, channel 2 to
 * Moments, and channel 0 opens the popup, whose buttons pick the scene. Thumbnails are checked for
 * a byte limit, their pixel size and their approximate centre colour. For web pages whose image
 * path is a URL, thumbnails are fetched from a MockWebServer.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import com.qh.mse.share.R;
import com.qihoo.browser.share.ShareMainActivity;
import com.qihoo.browser.share.TestHost;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** WeChat share of every type through the WeChat SDK, read from the intent it starts for WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {

    /**
     * With this level installed the shares go through;
     * weChatMissingOrTooOldShowsAToastAndSendsNothing installs one less and expects a refusal.
     */
    private static final int API = 0x21020001;
    /**
     * Centre colour expected in the thumbnail when the web-page image gives a 404.
     */
    private static final int BANNER = Color.rgb(30, 90, 200);

    private TestHost host;
    /**
     * Started only in the loader test; tearDown shuts it down when it is set.
     */
    private MockWebServer server;

    @Before
    public void setUp() {
        host = new TestHost().grantStorage().listen();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.shutdown();
    }

    /**
     * The summary argument is written into mOriginalUrl; only the news mini-program case passes a
     * value.
     */
    private ShareMainActivity share(int type, String url, String img, String summary, int channel) {
        com.qihoo.browser.plugin.aidl.entity.ShareInfo info = TestHost.info(type, "Title", "Text", url, img);
        info.mOriginalUrl = summary;
        return host.share(info, channel).get();
    }

    /** The request the SDK handed to WeChat's entry activity. */
    private SendMessageToWX.Req sent() throws Exception {
        // Waits, with 10 as idleUntil's bound, for WeChat's activity to be started, then removes
        // it from the list so the next call sees the next share.
        TestHost.idleUntil(10, () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(TestHost.WECHAT, intent.getComponent().getPackageName());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.getComponent().getClassName());
        // The Req bundle constructor reads the request back from the intent extras.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    /**
     * Writes a 300x300 PNG named after its colour, so different colours don't overwrite each
     * other. With noise, every pixel gets a random opaque colour from a seed-1 Random, which makes
     * the file reproducible but hard to compress.
     */
    private File png(int color, boolean noise) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Random random = new Random(1);
        // The noise flag is part of the outer loop condition, so without it no pixel changes.
        for (int y = 0; noise && y < 300; y++) {
            // OR with 0xff000000 forces full alpha on each random colour.
            for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, 0xff000000 | random.nextInt());
        }
        File file = new File(host.app.getFilesDir(), "img" + color + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The thumbnail is at most 32 KB and width x height; returns its centre colour. */
    private static int thumbColor(SendMessageToWX.Req req, int width, int height) {
        byte[] thumb = req.message.thumbData;
        // Upper bound is 32 * 1024 = 32768 bytes.
        assertTrue(thumb.length > 0 && thumb.length <= 32 * 1024);
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // Centre pixel, e.g. (75, 75) for a 150x150 thumbnail.
        return bitmap.getPixel(width / 2, height / 2);
    }

    private static void assertColor(int expected, int actual) {
        // Each channel must be within 11 of the expected value, to allow for scaling and
        // compression; the failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void chatShareOfTextThroughStartShare() throws Exception {
        host.installWeChat(API);
        // Type 0 with no URL or image shares the content text, then the activity finishes.
        ShareMainActivity activity = share(0, null, null, null, 1);
        SendMessageToWX.Req req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Text", ((WXTextObject) req.message.mediaObject).text);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void momentsChannelAndPopupButtonsPickTheirScene() throws Exception {
        host.installWeChat(API);
        share(0, null, null, null, 2);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);
        int[] buttons = {R.id.share_weixin, R.id.share_pengyouquan};
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < 2; i++) {
            // Channel 0 opens the popup; the weixin button should give the chat scene and
            // pengyouquan should give Moments.
            share(0, null, null, null, 0);
            Dialog popup = ShadowDialog.getLatestDialog();
            popup.findViewById(buttons[i]).performClick();
            assertEquals(scenes[i], sent().scene);
        }
    }

    @Test
    public void imageShareSendsThePathAndAThumbnailOfAtMost32K() throws Exception {
        host.installWeChat(API);
        File file = png(Color.WHITE, true);
        share(1, null, file.getPath(), null, 2);
        SendMessageToWX.Req req = sent();
        // The image object keeps the original file path; the thumbnail is a separate copy, 150x150
        // and within 32 KB even for the noisy image.
        assertEquals(file.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        thumbColor(req, 150, 150);
    }

    @Test
    public void webPageShareWithALocalThumbnail() throws Exception {
        host.installWeChat(API);
        // Type 8 is a web page; a local PNG path serves as its thumbnail.
        share(8, "https://page.example/a", png(Color.GREEN, false).getPath(), null, 1);
        SendMessageToWX.Req req = sent();
        assertEquals("https://page.example/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("Text", req.message.description);
        assertColor(Color.GREEN, thumbColor(req, 150, 150));
    }

    @Test
    public void webPageShareGoesOnWhileAShareIsStillMarkedInProgress() throws Exception {
        host.installWeChat(API);
        ShareData data = new ShareData();
        data.type = 8;
        data.title = "Title";
        data.content = "Text";
        data.url = "https://page.example/a";
        data.imgPath = png(Color.GREEN, false).getPath();
        // With shareInProgress already true, the helper is called on a daemon thread. The 10 s
        // join and the isAlive check fail the test if the share blocks on that flag, and the
        // daemon flag keeps a stuck thread from holding the JVM open.
        ShareUtil.shareInProgress = true;
        Thread sharing = new Thread(() -> WeChatShareHelper.shareToWeChatFriend(host.app, data));
        sharing.setDaemon(true);
        sharing.start();
        sharing.join(10_000);
        assertFalse(sharing.isAlive());
        assertEquals("https://page.example/a", ((WXWebpageObject) sent().message.mediaObject).webpageUrl);
    }

    @Test
    public void webPageThumbnailComesFromTheLoaderOrIsTheBannerOn404() throws Exception {
        host.installWeChat(API);
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        Buffer body = new Buffer();
        body.write(java.nio.file.Files.readAllBytes(png(Color.RED, false).toPath()));
        // Responses go out in enqueue order: the red PNG first, then a 404.
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(body));
        server.enqueue(new MockResponse().setResponseCode(404));
        String base = "http://127.0.0.1:" + server.getPort();

        share(8, "https://page.example/a", base + "/thumb.png", null, 2);
        assertColor(Color.RED, thumbColor(sent(), 150, 150));
        // Confirms that the thumbnail URL's path was the one fetched.
        assertEquals("/thumb.png", server.takeRequest().getPath());

        share(8, "https://page.example/a", base + "/missing.png", null, 2);
        assertColor(BANNER, thumbColor(sent(), 150, 150));
    }

    @Test
    public void miniProgramsForNewsAndTheMapInChats() throws Exception {
        host.installWeChat(API);
        // Passed as the summary, this news link turns a type 8 chat share into a news mini
        // program.
        String news = "https://feeds-a.example/transcoding?id=1&360newsdetail=1";
        share(8, "https://page.example/n", null, news, 1);
        SendMessageToWX.Req req = sent();
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("https://page.example/n", mini.webpageUrl);
        assertTrue(mini.userName, mini.userName.startsWith("<NEWS_MINI_PROGRAM_ID>"));
        // mini.path is given an x: scheme so Uri can read its query; share holds the Base64 of
        // url= plus the URL-encoded news link.
        String shareValue = Uri.parse("x:" + mini.path).getQueryParameter("share");
        assertEquals("url=" + URLEncoder.encode(news, "UTF-8"), new String(Base64.decode(shareValue, Base64.DEFAULT)));
        // The picture is cut to 400x320 through a matrix; legacy bitmaps keep no pixels of that copy.
        thumbColor(req, 400, 320);

        String map = "https://share-map.example/map.html?from=feed";
        share(8, map, null, null, 1);
        req = sent();
        mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals(map, mini.webpageUrl);
        assertTrue(mini.userName, mini.userName.startsWith("<MAP_MINI_PROGRAM_ID>"));
        thumbColor(req, 400, 320);
        // The map mini-program share reports this event, whose from parameter matches the
        // from=feed in the map URL.
        EventTracker.Event event = EventTracker.getSentEvents().get(0);
        assertEquals("yiqingmap_share_wechatapp", event.key);
        assertEquals("feed", event.params.get("from"));
        // In Moments the map is a plain web page.
        share(8, map, null, null, 2);
        assertEquals(map, ((WXWebpageObject) sent().message.mediaObject).webpageUrl);
    }

    @Test
    public void weChatMissingOrTooOldShowsAToastAndSendsNothing() throws Exception {
        // WeChat is not installed at all: a toast appears and no activity starts.
        share(0, null, null, null, 1);
        assertEquals(host.app.getString(R.string.no_install_weixin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        host.installWeChat(API - 1);
        share(0, null, null, null, 2);
        assertEquals(host.app.getString(R.string.weixin_version_too_low), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
