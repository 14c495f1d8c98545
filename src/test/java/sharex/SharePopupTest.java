/*
 * Drives ShareMainActivity through TestHost under Robolectric and checks the share popup it shows.
 * The tests cover the storage-permission gate, which app buttons stay visible, cancel reporting,
 * night-mode colours, and the copy-link, message and more actions. Each test gets a fresh TestHost
 * from setUp, so host.calls holds only that test's callbacks. The helpers read the latest dialog
 * from ShadowDialog, so after startPopup every click and visibility check acts on the popup just
 * shown. A second startPopup in the same test moves them to the newer popup.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.mse.share.R;
import com.qihoo.browser.host.HostServices;
import com.qihoo.browser.plugin.aidl.entity.ShareInfo;
import com.qihoo.browser.share.ShareMainActivity;
import com.qihoo.browser.share.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Start, the share popup, copy link, message and more. */
@RunWith(RobolectricTestRunner.class)
public class SharePopupTest {

    /**
     * Package of an app installed next to WeChat in the more test. WeChat has its own button, so
     * this app is expected to be the single entry in the more list.
     */
    private static final String NOTES = "com.example.notes";
    /**
     * Link shared in most tests, expected verbatim on the clipboard and inside message bodies.
     */
    private static final String URL = "https://a.example/page";

    /**
     * Rebuilt before every test; closingWithoutClickReportsCancel compares its calls list with the
     * one result expected.
     */
    private TestHost host;

    @Before
    public void setUp() {
        host = new TestHost().listen();
    }

    @Test
    public void withoutStoragePermissionStopsWithToast() {
        // Storage is not granted here, unlike in startPopup, so the activity must stop before any
        // popup: a toast, finishing, and no dialog.
        ActivityController<ShareMainActivity> activity = host.share(TestHost.info(0, "T", "C", URL, null), 0);

        assertEquals(host.app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.get().isFinishing());
        // Not even a hidden dialog may have been created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void popupHidesMissingAndTaggedApps() {
        // WEIBO is installed but also passed in the list given to share, so its button must be
        // hidden like those of apps that are absent. WhatsApp is installed and not listed, so it
        // stays visible.
        host.grantStorage().install(TestHost.WECHAT, TestHost.WEIBO, TestHost.WHATSAPP);
        host.share(TestHost.info(0, "T", "C", URL, null),
                new ArrayList<>(Collections.singletonList(TestHost.WEIBO)), 0, false, null);

        assertEquals(View.VISIBLE, visibility(R.id.share_whatsapp));
        assertEquals(View.GONE, visibility(R.id.share_sina_weibo));
        assertEquals(View.GONE, visibility(R.id.share_qq_friends));
        assertEquals(View.GONE, visibility(R.id.share_qq_zone));
        // No SMS app is installed here, so the message button is hidden; messageSendsTextToSmsApp
        // shows the opposite case.
        assertEquals(View.GONE, visibility(R.id.share_message));
    }

    @Test
    public void closingWithoutClickReportsCancel() {
        ActivityController<ShareMainActivity> activity = startPopup(TestHost.info(0, "T", "C", URL, null));

        // Cancels the dialog directly instead of clicking a button; idle lets the posted result
        // run before the checks.
        popup().cancel();
        TestHost.idle();

        // Exactly one onResult with code 102 and the popup-cancel message, so a second callback
        // would fail the list comparison.
        assertEquals(Collections.singletonList("onResult(102,0,弹窗取消)"), host.calls);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void nightModeFromHostThemeGivesNightColours() {
        HostServices.ThemeService theme = new HostServices.ThemeService();
        theme.nightMode = true;
        // A ThemeService with nightMode set is registered before the popup starts, and that is
        // what selects the night colours.
        HostServices.register(theme, new HostServices.HostManagerService());
        host.install(TestHost.WECHAT);
        startPopup(TestHost.info(0, "T", "C", URL, null));

        TextView weixin = popup().findViewById(R.id.share_weixin);
        TextView copy = popup().findViewById(R.id.share_copy_link);
        // In night mode the app button uses the day divider colour at 0.4 alpha, while copy link
        // uses g2_n; the colours are compared through their resource ids.
        assertEquals(color(R.color.home_bottom_menu_div_color_day), weixin.getCurrentTextColor());
        assertEquals(0.4f, weixin.getAlpha(), 0f);
        assertEquals(color(R.color.g2_n), copy.getCurrentTextColor());
    }

    @Test
    public void copyLinkPutsUrlOnClipboard() {
        startPopup(TestHost.info(0, "T", "C", URL, null));
        click(R.id.share_copy_link);

        // With no mOriginalUrl set, the shown URL is copied unchanged.
        assertEquals(URL, clipboardText());
        assertEquals(host.app.getString(R.string.copy_link_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLinkMarksNewsUrlsAndSwapsBrowserLink() {
        ShareInfo news = TestHost.info(0, "T", "C", "https://news.example/a", null);
        // For this news link the clipboard gets mOriginalUrl, not the shown URL, with
        // act=share&to=copy_link appended.
        news.mOriginalUrl = "https://news.example/a?id=1&sign=s&uid=2";
        startPopup(news);
        click(R.id.share_copy_link);
        assertEquals(news.mOriginalUrl + "&act=share&to=copy_link", clipboardText());

        // Second popup in the same test, which popup() now returns. This browser URL is replaced
        // on the clipboard by the installer link.
        startPopup(TestHost.info(0, "T", "C", "http://browser.example", null));
        click(R.id.share_copy_link);
        assertEquals("http://download.example/browser/browser_setup.apk", clipboardText());
    }

    @Test
    public void copyLinkWithoutLinkCopiesNothing() {
        // Type 16 with a local image path has no link, so a toast explains this and nothing is
        // copied.
        startPopup(TestHost.info(16, "T", "C", URL, "/sdcard/a.png"));
        click(R.id.share_copy_link);
        assertEquals(host.app.getString(R.string.local_img_no_link), ShadowToast.getTextOfLatestToast());

        // An empty URL on a type 0 share gives the text-no-link toast instead.
        startPopup(TestHost.info(0, "T", "C", "", null));
        click(R.id.share_copy_link);
        assertEquals(host.app.getString(R.string.text_no_link), ShadowToast.getTextOfLatestToast());
        // Checked after both clicks, so neither case wrote a clip.
        assertFalse(clipboard().hasPrimaryClip());
    }

    @Test
    public void messageSendsTextToSmsApp() throws Exception {
        host.install(TestHost.SMS);
        startPopup(TestHost.info(0, "T", "C", URL, null));
        assertEquals(View.VISIBLE, visibility(R.id.share_message));
        click(R.id.share_message);

        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(TestHost.SMS, sent.getComponent().getPackageName());
        // The body is the title, a tag between # signs, then the URL with no space before it; the
        // more test's EXTRA_TEXT has a space there.
        assertEquals("T#示例浏览器#" + URL, sent.getStringExtra("sms_body"));
        assertEquals("text/plain", sent.getType());
    }

    @Test
    public void messageSendsImageAsContentUri() throws Exception {
        host.install(TestHost.SMS);
        // The file sits under share-files in the files dir; the expected URI shows the
        // FileProvider serving that folder under the files segment.
        File image = new File(host.app.getFilesDir(), "share-files/pic.png");
        image.getParentFile().mkdirs();
        image.createNewFile();
        startPopup(TestHost.info(1, "T", "C", URL, image.getPath()));
        click(R.id.share_message);

        Intent sent = shadowOf(host.app).getNextStartedActivity();
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.qh.mse.share.FileProvider/files/pic.png", String.valueOf(stream));
        assertEquals("image/*", sent.getType());
    }

    @Test
    public void moreListsOtherAppsAndStartsTheChosenOne() throws Exception {
        host.install(TestHost.WECHAT).install(NOTES);
        ActivityController<ShareMainActivity> activity = startPopup(TestHost.info(0, "T", "C", URL, null));
        click(R.id.share_more);
        // The more popup appears after posted work, so the main looper is idled until it is the
        // latest dialog.
        TestHost.idleUntil(50, () -> ShadowDialog.getLatestDialog() instanceof ShareMorePopup);
        Dialog more = popup();
        assertTrue(more instanceof ShareMorePopup);
        assertTrue(more.isShowing());

        LinearLayout list = more.findViewById(R.id.share_more_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        // Advances 500 ms of main-looper time so that delayed work after the click, starting the
        // app and closing the popup, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(NOTES, started.getComponent().getPackageName());
        // Here a space separates the tag from the URL, unlike the sms_body of the message share.
        assertEquals("T#示例浏览器# " + URL, started.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(more.isShowing());
        assertTrue(activity.get().isFinishing());
    }

    /**
     * Grants storage first so the activity gets past the permission check; channel 0 opens the
     * popup instead of sharing straight away.
     */
    private ActivityController<ShareMainActivity> startPopup(ShareInfo info) {
        return host.grantStorage().share(info, 0);
    }

    /**
     * Latest dialog shown in the whole test, so the helpers follow whichever popup was opened most
     * recently.
     */
    private static Dialog popup() {
        return ShadowDialog.getLatestDialog();
    }

    private static int visibility(int id) {
        return popup().findViewById(id).getVisibility();
    }

    /**
     * Idles the main looper after the click so that toasts, clipboard writes and started
     * activities are ready for the assertions.
     */
    private static void click(int id) {
        popup().findViewById(id).performClick();
        TestHost.idle();
    }

    private int color(int id) {
        return host.app.getResources().getColor(id);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Fails with a NullPointerException if no clip is set; copyLinkWithoutLinkCopiesNothing uses
     * hasPrimaryClip for that case.
     */
    private String clipboardText() {
        return String.valueOf(clipboard().getPrimaryClip().getItemAt(0).getText());
    }
}
