/*
 * Tests sharing through channels 3 and 4, where ShareMainActivity builds a Bundle for the package
 * TestHost.QQ and starts it for a result. The answer code is then turned into a toast, a listener
 * call recorded in host.calls and a broadcast carrying a result code, after which the activity
 * finishes. share builds the share info through TestHost and returns the activity it started. toQQ
 * takes the intent that activity launched and checks that the activity is still waiting.
 * broadcastResults collects the codes from the broadcasts sent.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.qh.mse.share.R;
import com.qihoo.browser.share.ShareApplication;
import com.qihoo.browser.share.ShareMainActivity;
import com.qihoo.browser.share.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** QQ (channel 3) and QZone (channel 4) through QQ's share screen and its answer. */
@RunWith(RobolectricTestRunner.class)
public class QQShareTest {

    /**
     * The broadcast action and its int extra use the same name.
     */
    private static final String QQ_RESULT = "com.qihoo.browser.qq_share_result";

    private TestHost host;

    @Before
    public void setUp() {
        host = new TestHost().grantStorage().listen();
    }

    private ShareMainActivity share(int type, String title, String content, String url, String img, int channel) {
        return host.share(TestHost.info(type, title, content, url, img), channel).get();
    }

    /** The bundle QQ got through the stand-in; the activity stays open for QQ's answer. */
    private static IntentForResult toQQ(Activity activity) {
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TestHost.QQ, sent.intent.getPackage());
        // A non-negative request code shows a start for a result; the text share below is started
        // with -1.
        assertTrue(sent.requestCode >= 0);
        assertFalse(activity.isFinishing());
        return sent;
    }

    private List<Integer> broadcastResults() {
        List<Integer> results = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (QQ_RESULT.equals(intent.getAction())) {
                // A broadcast without the extra counts as 0.
                results.add(intent.getIntExtra(QQ_RESULT, 0));
            }
        }
        return results;
    }

    @Test
    public void qqShareThroughStartShareReportsQQsAnswer() {
        host.install(TestHost.QQ);
        ShareMainActivity activity = share(1, "T", "C", "https://a.example/", "/sdcard/p.png", 3);
        IntentForResult sent = toQQ(activity);
        // Type 1 with a local image path gives req_type 5 and puts the path in imageLocalUrl.
        assertEquals(5, sent.intent.getIntExtra("req_type", 0));
        assertEquals("/sdcard/p.png", sent.intent.getStringExtra("imageLocalUrl"));

        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
        TestHost.idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // RESULT_OK gives the listener 100 with 1001 and the same text as the toast, and the
        // broadcast carries 100.
        assertEquals(Arrays.asList("onResult(100,1001,QQ分享成功)"), host.calls);
        assertEquals(Arrays.asList(100), broadcastResults());
        // The activity finishes only after the answer has been handled.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qqBundlesFollowTheShareType() {
        host.install(TestHost.QQ);
        // A link with a remote image: imageUrl; a summary equal to the title is blanked.
        Bundle link = toQQ(share(8, "Same", "Same", "https://a.example/", "https://img.example/i.png", 3)).intent.getExtras();
        assertEquals(1, link.getInt("req_type"));
        assertEquals("https://img.example/i.png", link.getString("imageUrl"));
        assertNull(link.getString("imageLocalUrl"));
        assertEquals("Same", link.getString("title"));
        assertEquals("", link.getString("summary"));
        assertEquals("https://a.example/", link.getString("targetUrl"));
        // A link with an image in the browser's files: imageLocalUrl; an empty title gets the app name.
        String local = "/data/data/com.qihoo.browser/files/a.png";
        link = toQQ(share(8, "", "Text", "https://a.example/", local, 3)).intent.getExtras();
        assertEquals(local, link.getString("imageLocalUrl"));
        // The empty title is replaced by the app name, here Browser, while the summary keeps its
        // text.
        assertEquals("Browser", link.getString("title"));
        assertEquals("Text", link.getString("summary"));
        // A local picture (16) is an image share.
        Bundle picture = toQQ(share(16, "T", "C", null, "/sdcard/cut.png", 3)).intent.getExtras();
        assertEquals(5, picture.getInt("req_type"));
        assertEquals("/sdcard/cut.png", picture.getString("imageLocalUrl"));
        // Text (4) is a SEND intent to QQ, not a share for a result; the activity finishes.
        ShareMainActivity activity = share(4, "T", "Just text", null, null, 3);
        // Robolectric records a plain start in the same list, with request code -1.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(-1, started.requestCode);
        Intent text = started.intent;
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(TestHost.QQ, text.getPackage());
        assertEquals("text/plain", text.getType());
        assertEquals("Just text", text.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qzoneSharesALinkWithDefaultsAndTheBanner() {
        host.install(TestHost.QQ);
        ShareMainActivity activity = share(8, "", "", "", null, 4);
        IntentForResult sent = toQQ(activity);
        // Channel 4 uses QZoneSharer.REQUEST_QZONE_SHARE as its request code, and share_to marks
        // the destination as qzone.
        assertEquals(QZoneSharer.REQUEST_QZONE_SHARE, sent.requestCode);
        Bundle bundle = sent.intent.getExtras();
        assertEquals("qzone", bundle.getString("share_to"));
        assertEquals(1, bundle.getInt("req_type"));
        // An empty title and url are replaced by defaults. The empty summary is left out of the
        // bundle rather than sent blank.
        assertEquals("Shared from the browser", bundle.getString("title"));
        assertEquals("http://browser.example", bundle.getString("targetUrl"));
        assertNull(bundle.getString("summary"));
        // The banner is saved in the app's private files as share_home_img.jpg, and its absolute
        // path is the one imageUrl entry. A non-empty file shows that the save succeeded.
        File banner = activity.getFileStreamPath("share_home_img.jpg");
        assertEquals(Arrays.asList(banner.getAbsolutePath()), bundle.getStringArrayList("imageUrl"));
        assertTrue(banner.length() > 0);
        // A local picture goes to QZone as an image share with cflag 1.
        Bundle picture = toQQ(share(16, "T", "C", null, "/sdcard/cut.png", 4)).intent.getExtras();
        assertEquals(5, picture.getInt("req_type"));
        assertEquals(1, picture.getInt("cflag"));
        assertEquals("/sdcard/cut.png", picture.getString("imageLocalUrl"));
    }

    @Test
    public void bannerSavedToAFullDiskIsReportedAsNotSaved() {
        // Every openFileOutput goes to /dev/full, where writes fail for lack of space, so
        // saveBitmap must report false instead of throwing.
        Context fullDisk = new ContextWrapper(host.app) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream("/dev/full");
            }
        };
        Bitmap banner = BitmapFactory.decodeResource(host.app.getResources(), R.mipmap.share_app_banner2);
        assertFalse(ImageUtils.saveBitmap(fullDisk, "share_home_img.jpg", banner));
    }

    @Test
    public void qqCancelAndErrorAnswers() {
        host.install(TestHost.QQ);
        ShareMainActivity activity = share(1, "T", "C", null, "/sdcard/p.png", 4);
        // A cancel gives 105, while an unknown code such as 7 gives 101. Each answer shows its own
        // toast and finishes the activity.
        shadowOf(activity).receiveResult(toQQ(activity).intent, Activity.RESULT_CANCELED, null);
        TestHost.idle();
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The listener is set up again before the second share; the next test shows it must be put
        // once for each share.
        host.listen();
        activity = share(1, "T", "C", null, "/sdcard/p.png", 3);
        shadowOf(activity).receiveResult(toQQ(activity).intent, 7, null);
        TestHost.idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("onResult(105,1001,QQ分享取消)", "onResult(101,1001,QQ分享失败)"), host.calls);
        assertEquals(Arrays.asList(105, 101), broadcastResults());
    }

    @Test
    public void listenerPutAgainUnderTheSameIntentHearsTheNextAnswer() {
        host.install(TestHost.QQ);
        Object listener = ShareIntentData.get(ShareApplication.shareIntent, ShareIntentData.listenerKey);
        for (int i = 0; i < 2; i++) {
            // The same listener object is stored again on the same shareIntent before each share,
            // so both answers reach it and two identical calls are recorded.
            ShareIntentData.put(ShareApplication.shareIntent, ShareIntentData.listenerKey, listener);
            ShareMainActivity activity = share(1, "T", "C", null, "/sdcard/p.png", 3);
            shadowOf(activity).receiveResult(toQQ(activity).intent, Activity.RESULT_OK, new Intent());
            TestHost.idle();
        }
        assertEquals(Arrays.asList("onResult(100,1001,QQ分享成功)", "onResult(100,1001,QQ分享成功)"), host.calls);
    }

    @Test
    public void qqMissingShowsNoInstallQQ() {
        // With TestHost.QQ not installed, both channels show the not-installed toast, start
        // nothing and finish. The listener hears nothing.
        for (int channel : new int[]{3, 4}) {
            ShareMainActivity activity = share(8, "T", "C", "https://a.example/", null, channel);
            assertEquals("QQ is not installed", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
        assertTrue(host.calls.isEmpty());
    }
}
