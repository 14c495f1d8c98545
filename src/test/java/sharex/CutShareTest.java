/*
 * Tests the screenshot share, started on channel 7 or by the share popup's cut button. It checks
 * the cut popup's preview and buttons, the picture handed to WeChat and the event sent. It also
 * checks the toast when no image is given and how ShareCacheDir picks its temp folder. Helpers
 * write a red PNG, wait on the idling looper for the cut popup or for an activity started in
 * WeChat, and check the composed picture's size.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.qh.mse.share.R;
import com.qihoo.browser.share.TestHost;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The screenshot share (channel 7 and the popup's cut button) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CutShareTest {

    private TestHost host;

    @Before
    public void setUp() {
        // WeChat is not installed here; each test that shares installs it itself.
        host = new TestHost().grantStorage().listen();
    }

    @Test
    public void channelSevenComposesScreenshotAndSharesItToWeChat() throws Exception {
        host.installWeChat(0x21020001);
        host.share(TestHost.info(0, "Title", "Text", "https://news.example/a", redPng(160, 240).getPath()), 7);
        Dialog popup = awaitCutPopup();

        // The preview keeps the screenshot's own 160×240 size, so its centre pixel (80, 120) is
        // red.
        Bitmap preview = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.screenshot_webview)).getDrawable()).getBitmap();
        assertEquals(160, preview.getWidth());
        assertEquals(240, preview.getHeight());
        assertEquals(Color.RED, preview.getPixel(80, 120));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.share_weixin).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.share_pengyouquan).getVisibility());
        // With only WeChat installed, the popup hides the buttons of the other apps.
        assertEquals(View.GONE, popup.findViewById(R.id.share_qq_friends).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.share_qq_zone).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.share_sina_weibo).getVisibility());

        popup.findViewById(R.id.share_weixin).performClick();
        SendMessageToWX.Req req = awaitWeChatRequest();
        // The WeChat button sends to a chat session, not to Moments.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // Type 16 makes the text share (type 0) an image share of the composed file.
        File composed = new File(((WXImageObject) req.message.mediaObject).imagePath);
        // Canonical paths are compared so the folder matches however the two paths happen to be
        // spelled.
        assertEquals(new File(ShareCacheDir.getTempDir()).getCanonicalFile(), composed.getParentFile().getCanonicalFile());
        assertBandBelowScreenshot(composed, 160, 240);

        // The events' text is the failure message, so a miss shows every event sent.
        assertTrue(EventTracker.getSentEvents().toString(), EventTracker.getSentEvents().stream().anyMatch(event ->
                "ScreenShot_share".equals(event.key) && Collections.singletonMap("from", "WeChat").equals(event.params)));
    }

    /** A screenshot wider than the screen is not scaled up; it is shrunk whole into the picture. */
    @Test
    public void wideScreenshotIsComposedWhole() throws Exception {
        host.installWeChat(0x21020001);
        // Type 1 with a 640×480 image: the expected height is 480 × (screen − 22dp) / 640, the
        // whole width shrunk to fit.
        host.share(TestHost.info(1, "Title", "Text", null, redPng(640, 480).getPath()), 7);
        awaitCutPopup().findViewById(R.id.share_weixin).performClick();
        assertBandBelowScreenshot(new File(((WXImageObject) awaitWeChatRequest().message.mediaObject).imagePath), 640, 480);
    }

    @Test
    public void channelSevenWithoutImageShowsCutFail() {
        host.installWeChat(0x21020001);
        // Without imgPath the share stops at the cut-fail toast; the latest dialog, if any, is not
        // the cut popup.
        host.share(TestHost.info(1, "Title", "Text", null, null), 7);
        assertEquals(host.app.getString(R.string.share_cut_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CutSharePopup);
    }

    @Test
    public void popupCutButtonOpensScreenshotPopup() throws Exception {
        host.installWeChat(0x21020001);
        host.share(TestHost.info(1, "Title", "Text", null, redPng(160, 240).getPath()), null, 0, true, null);
        final View cut = ShadowDialog.getLatestDialog().findViewById(R.id.share_cut);
        // The cut button turns visible only later, so the test waits, moving the clock 20 ms per
        // try, before clicking.
        assertTrue(TestHost.idleUntil(20, () -> cut.getVisibility() == View.VISIBLE));
        cut.performClick();
        Dialog popup = awaitCutPopup();
        assertEquals(240, ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.screenshot_webview)).getDrawable())
                .getBitmap().getHeight());
    }

    /** The temp folder: a stored folder wins; an unusable default falls back to Downloads. */
    @Test
    public void tempDirUsesStoredFolderElseFallsBack() throws Exception {
        File stored = new File(host.app.getCacheDir(), "stored/shots");
        // commit writes at once, so getTempDir reads the stored folder.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("default_temp_dir", stored.getPath()).commit();
        assertEquals(stored.getPath(), ShareCacheDir.getTempDir());
        assertTrue(stored.isDirectory());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();
        // A plain file where the default folder's parent should be stops mkdirs.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "360Browser").createNewFile());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(downloads.getAbsolutePath(), ShareCacheDir.getTempDir());
        assertTrue(downloads.isDirectory());
    }

    /**
     * The picture is the screenshot, shown at the screen width less 22dp of side margins, over a
     * band of 74dp. Legacy graphics draw no views, so only its size is checked, not its pixels.
     */
    private void assertBandBelowScreenshot(File composed, int shotWidth, int shotHeight) {
        Bitmap png = BitmapFactory.decodeFile(composed.getPath());
        int screen = host.app.getResources().getDisplayMetrics().widthPixels;
        // Rows scale the shot to screen width less 22dp: for 160×240 on a 320 px screen at density
        // 1, round(240 × 298 / 160) = 447 rows, before the 74dp band.
        int screenshotRows = Math.round(shotHeight * (screen - DensityUtils.dpToPx(host.app, 22)) / (float) shotWidth);
        int band = DensityUtils.dpToPx(host.app, 74);
        assertEquals(screen, png.getWidth());
        assertEquals(screenshotRows + band, png.getHeight());
    }

    private File redPng(int width, int height) throws Exception {
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // Each call writes the same shot.png in the files folder, replacing an earlier one.
        File png = new File(host.app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality value, so the pixels stay pure red.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static Dialog awaitCutPopup() throws Exception {
        // Waits until the cut popup is the latest dialog and showing, moving the clock 20 ms per
        // try; the idle after lets its setup posts finish.
        assertTrue(TestHost.idleUntil(20, () -> ShadowDialog.getLatestDialog() instanceof CutSharePopup && ShadowDialog.getLatestDialog().isShowing()));
        TestHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The request the WeChat SDK hands to WeChat's entry activity, read back as WeChat reads it. */
    private SendMessageToWX.Req awaitWeChatRequest() throws Exception {
        final Intent[] sent = new Intent[1];
        assertTrue(TestHost.idleUntil(20, () -> {
            Intent next = shadowOf(host.app).getNextStartedActivity();
            // getNextStartedActivity takes each started intent off the list, so starts aimed
            // elsewhere are passed over and the first aimed at WeChat's package is kept.
            if (next != null && next.getComponent() != null && TestHost.WECHAT.equals(next.getComponent().getPackageName())) {
                sent[0] = next;
            }
            return sent[0] != null;
        }));
        return new SendMessageToWX.Req(sent[0].getExtras());
    }
}
