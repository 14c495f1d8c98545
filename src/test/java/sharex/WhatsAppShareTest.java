/*
 * Tests WhatsApp sharing (channel 6) through TestHost. When WhatsApp is installed, a share sends a
 * plain-text SEND intent to its ShareActivity, records one result and finishes the share activity.
 * When WhatsApp is missing, a toast is shown and nothing starts. When it is installed but has no
 * SEND activity, nothing happens at all.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.qihoo.browser.share.ShareMainActivity;
import com.qihoo.browser.share.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** WhatsApp (channel 6). */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppShareTest {

    private TestHost host;

    @Before
    public void setUp() {
        host = new TestHost().grantStorage().listen();
    }

    @Test
    public void whatsAppShareThroughStartShareSendsToItsActivity() {
        host.install(TestHost.WHATSAPP);
        // The first get() returns the ShareMainActivity created for this share; the test later
        // checks that it is finishing.
        ShareMainActivity main = host.share(TestHost.info(8, "Title", "Text", "https://a.example/", null), 6).get();
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName(TestHost.WHATSAPP, TestHost.WHATSAPP + ".ShareActivity"), sent.getComponent());
        assertEquals("text/plain", sent.getType());
        // The expected text is the title, the browser tag and the URL; the "Text" argument does
        // not appear in it.
        assertEquals("Title#示例浏览器# https://a.example/", sent.getStringExtra(Intent.EXTRA_TEXT));
        // host.calls must hold exactly this one result call, with no further callbacks.
        assertEquals(Arrays.asList("onResult(100,6,whatsApp)"), host.calls);
        assertTrue(main.isFinishing());
    }

    @Test
    public void whatsAppMissingOrWithoutSendActivityStartsNothing() {
        host.share(TestHost.info(8, "Title", "Text", "https://a.example/", null), 6);
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Installed, but no activity takes SEND: no toast, nothing starts, no result.
        PackageInfo bare = new PackageInfo();
        bare.packageName = TestHost.WHATSAPP;
        // A PackageInfo without activities makes the package count as installed while no activity
        // can take SEND.
        shadowOf(host.app.getPackageManager()).installPackage(bare);
        // The reset clears the earlier "not installed" toast so the null check sees only this
        // share.
        ShadowToast.reset();
        host.share(TestHost.info(8, "Title", "Text", "https://a.example/", null), 6);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.calls.isEmpty());
    }
}
